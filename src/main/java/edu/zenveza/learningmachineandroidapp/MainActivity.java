/*
 * Runs the app's main home screen. On create it either forwards the word-only build to its own
 * home or inflates the subject tab row, the ViewPager2 of subject fragments, the page dots and the
 * general-function grid, then loads the stored user. Tab taps, dot taps, pager swipes and the back
 * key all pass through changeTab, which keeps mSelectPosition, the background, the pager page and
 * the header in step, while SubjectTabAdapter keeps its own selectedPosition. Resume work waits
 * for the first frame and is gated by privacy consent; it covers the version check, the word-plan
 * query and a background scan of whitelisted installed apps. APK-ready events arrive on an
 * EventBus thread and reach installApk through MainHandler on the main looper.
 */
package edu.zenveza.learningmachineandroidapp;

import com.bumptech.glide.Glide;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.ralvirix.common.CommonData.Discipline;
import com.ralvirix.common.User.HeadImageView;
import com.ralvirix.common.bean.ComAppInfo;
import com.ralvirix.common.bean.ComUserInfo;
import com.ralvirix.common.bean.WordPlanInfo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.cache.FullScreenDialog;
import app.ui.loading.LoadingDialog;
import app.download.AssetReader;
import app.prefs.UserSession;
import app.util.AppUtils;
import app.net.v3.V3ApiClient;
import app.net.config.TokenStore;
import app.util.Logger;

import edu.zenveza.learningmachineandroidapp.activity.NewGuideStudySelectActivity;
import edu.zenveza.learningmachineandroidapp.activity.SelectGradeActivity;
import edu.zenveza.learningmachineandroidapp.hybrid.HybridPageContainer;
import edu.zenveza.learningmachineandroidapp.subjectFragment.ChemistryFragment;
import edu.zenveza.learningmachineandroidapp.subjectFragment.ChineseFragment;
import edu.zenveza.learningmachineandroidapp.subjectFragment.EnglishFragment;
import edu.zenveza.learningmachineandroidapp.subjectFragment.FragAdapter;
import edu.zenveza.learningmachineandroidapp.subjectFragment.ZalveLinFragment;
import edu.zenveza.learningmachineandroidapp.subjectFragment.MathFragment;
import edu.zenveza.learningmachineandroidapp.subjectFragment.OtherFragment;
import edu.zenveza.learningmachineandroidapp.subjectFragment.PhysicsFragment;
import edu.zenveza.learningmachineandroidapp.word.R;
import edu.zenveza.learningmachineandroidapp.wordhome.WordHomeActivity;
import edu.zenveza.shared.bean.TextbookBean;
import edu.zenveza.shared.bean.TextbookNodeBean;

import app.permission.PermissionManager;
import receiver.ScreenOffReceiver;
import touch.TouchAreaHelper;
import app.executor.ThreadPools;
import app.update.AndroidUpdateDialog;
import app.update.ApkReadyEvent;
import app.update.util.event.LoginEvent;
import app.update.TextbookManager;
import app.update.ActivityNavigator;
import app.update.ServerConfig;
import app.update.UpdateManager;
import app.feedback.FloatMenu;
import app.update.bean.WhiteListBean;
import app.update.bean.AppItem;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles its own header clicks through onClick, and hosts inner adapters that reach back into its
 * views and into changeTab.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private ConstraintLayout mClRootView;

    private ConstraintLayout mClUserInfo;
    private HeadImageView mIvUserThumb;
    private TextView mTvUserRoleType;

    private ConstraintLayout mClSubjectInfo;
    private TextView mTvSubjectInfo;
    private RecyclerView mRvSubjects;
    private ViewPager2 mSubjectViewPager;
    private RecyclerView mRvWhitePoints;

    private ImageView mIvGeneralFunctionBg;
    private RecyclerView mRvGeneralFunctions;

    private ImageView mIvProblemFeedback;

    private TextView mTvServerSettings; // 服务器切换入口（隐藏）
    /**
     * Registered in initOfflineBanner and unregistered in onDestroy; it stays null when the banner
     * view is absent or registration fails.
     */
    private android.net.ConnectivityManager.NetworkCallback mNetworkCallback;
    private TextView mTvOfflineBanner;

    private FullScreenDialog mUserPrivacyDialog;
    private FullScreenDialog mServerSettingsDialog;

    private AndroidUpdateDialog mUpdateDialog;

    /**
     * Stored user JSON from UserSession, refreshed by initUser; null means nobody is logged in,
     * which hides the role label and skips the word-plan query on resume.
     */
    private JSONObject mUserInfo;
    /**
     * Cache of the whitelisted installed apps; it is written from a background executor thread by
     * onResumeAfterFirstFrame and refreshOtherApps.
     */
    private List<AppItem> mOtherApps;
    private SubjectTabAdapter mSubjectAdapter;
    private WhitePointAdapter mWhitePointAdapter;
    private GeneralFunctionAdapter mGeneralFunctionAdapter;
    private List<GeneralFunctionInfo> mGeneralFunctionInfoList;

    /**
     * Stage string that the tabs were last built for. updateFragment rebuilds tabs and dots only
     * when Discipline.getStage() differs from it, so the empty initial value forces the first
     * build.
     */
    private String mLastVersion;
    private int mSelectPosition; //当前显示的fragment位置
    private OtherFragment mOtherFragment;
    /**
     * Created in initData and nulled in onDestroy, after which no install message can be
     * delivered.
     */
    private MainHandler mHandler;
    // 背诵计划获取状态：onFailure / V3 报错视为失败，须弹窗提示，不得当作「空计划」直接进单词课。
    private boolean mWordPlanLoadFailed;
    /**
     * Error code reported by the server when an HTTP answer arrived but the request failed; it
     * stays 0 for success and for network failures. gotoAiWords treats any nonzero value as a
     * failure, and 401 or 403 selects the re-login message.
     */
    private int mWordPlanLoadErrorCode;
    /** 用户主动点「重试」后等待背诵接口返回，成功时显示已连接。 */
    private boolean mWordPlanRetryPending;
    /** 已发起背诵计划查询，尚未返回 success/failure，避免重复请求或误判空计划。 */
    private boolean mWordPlanQueryInFlight;
    /** 用户点击 AI学单词 时发起了查询，返回后继续进入（失败时弹窗提示）。 */
    private boolean mWordPlanNavigateAfterQuery;

    private static final String TAG = "MainActivity";
    /**
     * 60 000 ms. The timestamp beside it is static, so a recreated activity does not restart the
     * throttle.
     */
    private static final long VERSION_CHECK_INTERVAL_MS = 60000L;
    private static long sLastVersionCheckMs = 0L;
    /**
     * Static and volatile: the warm-up runs at most once per process, whichever instance resumes
     * first.
     */
    private static volatile boolean sWarmUpDone = false;

    // 证书提醒：证书到期时间；提前 14 天开始提醒。
    private static final long CERT_EXPIRY_AT = 1977724799000L;
    /**
     * 14 days in milliseconds: 14 × 24 × 60 × 60 × 1000 = 1 209 600 000.
     */
    private static final long CERT_REMIND_WINDOW = 14L * 24L * 60L * 60L * 1000L;

    /**
     * Time of the last back press that only showed the exit hint; onKeyDown compares against it.
     */
    private long mLastBackTime = 0;
    private ScreenOffReceiver mScreenReceiver;
    /**
     * Null until a word-plan query succeeds. Once it is non-null, a null or empty data list means
     * the account has no plans, which is different from the plans not being loaded yet.
     */
    private WordPlanInfo.WordPlanCollections mWordPlanCollections;

    /**
     * Ids carried by GeneralFunctionInfo.id; the adapter passes them to the click listener built
     * in updateTitle, whose switch picks the screen to open.
     */
    private static final int GENERAL_FUNCTION_TYPE_AI_INTEL_TEST = 101;
    private static final int GENERAL_FUNCTION_TYPE_AI_ERROR_BOOK = 102;
    private static final int GENERAL_FUNCTION_TYPE_QUALITY_DEVELOP = 103;
    private static final int GENERAL_FUNCTION_TYPE_AI_LEARN_GUIDE = 105;
    private static final int GENERAL_FUNCTION_TYPE_JUST_VOCABULARY = 106;

    /**
     * Defaults for a fresh instance. mSelectPosition starts at 2 only until loadSubjects computes
     * the real starting page.
     */
    public MainActivity() {
        mLastVersion = "";
        mOtherApps = new ArrayList<>();
        mWordPlanLoadFailed = false;
        mWordPlanLoadErrorCode = 0;
        mWordPlanRetryPending = false;
        mWordPlanQueryInFlight = false;
        mWordPlanNavigateAfterQuery = false;
        mSelectPosition = 2;
    }

    /**
     * Handler bound to the main looper, so messages sent from EventBus's async thread are handled
     * on the UI thread. It holds the activity only weakly so that queued messages do not keep it
     * alive, and it ignores a message once the activity has been collected.
     */
    public static class MainHandler extends Handler {
        public final WeakReference<MainActivity> activityRef;

        public MainHandler(MainActivity activity) {
            super(activity.getMainLooper());
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MainActivity activity = activityRef.get();
            if (activity == null) return;

            // The message codes are 1 to hide the subject header, 2 to log a failure cause and
            // hide it, 3 to install the APK at the path in obj (sent by onMessageEvent), and 4 to
            // build a LoadingDialog.
            switch (msg.what) {
                case 1:
                    activity.mClSubjectInfo.setVisibility(View.GONE);
                    break;
                case 2:
                    // obj must be a JSONObject with a "cause" key. A wrong type or a missing key
                    // is caught and logged, and the header is hidden either way.
                    try {
                        Log.e(TAG, "handleMessage: "
                                + ((JSONObject) msg.obj).getString("cause"));
                    } catch (Exception e) {
                        Log.e("AxsEdu", "exception", e);
                    }
                    activity.mClSubjectInfo.setVisibility(View.GONE);
                    break;
                case 3:
                    // 下载APK完成
                    activity.installApk((String) msg.obj);
                    break;
                case 4:
                    new LoadingDialog(activity);
                default:
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The word-only check runs before setContentView, so that build never inflates the main
        // layout, and the return skips every later setup step.
        super.onCreate(savedInstanceState);
        // 仅单词版：直接进入单词首页
        if (getResources().getBoolean(R.bool.is_wordonly_app)) {
            startActivity(new Intent(this, WordHomeActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        AppUtils.setupWindow(getWindow());
        // initView must run before initListener and initData, because both use the views it looks
        // up.
        initView();
        initListener();
        initOfflineBanner();
        initData();
        // Posted 1.5 s after creation on the content view, so the reminder dialog appears after
        // the first layout rather than during onCreate.
        findViewById(android.R.id.content).postDelayed(this::maybeRemindCertExpiry, 1500L);
    }

    private void initData() {
        // The handler exists before the EventBus registration below, because an ApkReadyEvent
        // delivered right after registering calls mHandler.sendMessage.
        mHandler = new MainHandler(this);

        // EventBus 订阅
        EventBus.getDefault().register(this);

        // 初始学科配置
        Discipline.applyConfig(this, TextbookManager.getInitialConfig(this));

        // 用户登录状态获取
        initUser();

        // 刷新课本
        TextbookManager.refreshTextbook(Discipline.getSubject(),
                TextbookManager.getTextbookName(this, Discipline.getSubject()));

        // 初始化更新对话框
        mUpdateDialog = new AndroidUpdateDialog(this);

        // 设置用户年级
        try {
            if (mUserInfo != null && mUserInfo.has("grade")) {
                TextbookManager.setGrade(
                        this,
                        mUserInfo.getString("grade"));
            }
        } catch (JSONException e) {
            Log.e("AxsEdu", "exception", e);
        }
        // 初始化主页面
        updateFragment();

        // updateFragment already stores the stage when it rebuilds; this assignment records it
        // even when no rebuild happened.
        mLastVersion = Discipline.getStage();

        // 初始化 receiver
        registerScreenReceiver();

        // 跳到登录界面
        if (getIntent().hasExtra("login")) {
            Bundle b = null;
            if (!"login".equals(getIntent().getStringExtra("login"))) {
                b = new Bundle();
                b.putString("forgot_password", "forgot");
            }
            ActivityNavigator.open(this,
                    "edu.zenveza.learningmachineandroidapp.user.LoginActivity", b);
        }
    }

    /**
     * Can return null; every caller checks for that before using the manager.
     */
    private ConnectivityManager systemService() {
        return (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Screen on/off broadcasts go to ScreenOffReceiver for as long as the activity lives;
     * onDestroy unregisters it.
     */
    private void registerScreenReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        mScreenReceiver = new ScreenOffReceiver();
        registerReceiver(mScreenReceiver, filter);
    }

    private void initView() {
        mClRootView = findViewById(R.id.activity_main_cl_root);

        mClUserInfo = findViewById(R.id.activity_main_cl_user_info);
        mIvUserThumb = findViewById(R.id.activity_main_iv_user_thumb);
        mTvUserRoleType = findViewById(R.id.activity_main_tv_user_role_type);

        mClSubjectInfo = findViewById(R.id.activity_main_cl_subject_info);
        mTvSubjectInfo = findViewById(R.id.activity_main_tv_subject_info);
        mRvSubjects = findViewById(R.id.activity_main_rv_subjects);
        mSubjectViewPager = findViewById(R.id.activity_main_view_pager_subject);
        mRvWhitePoints = findViewById(R.id.activity_main_rv_white_point);

        mIvGeneralFunctionBg = findViewById(R.id.activity_main_iv_general_function_bg);
        mRvGeneralFunctions = findViewById(R.id.activity_main_rv_general_functions);

        mIvProblemFeedback = findViewById(R.id.activity_main_iv_problem_feedback);

        mTvServerSettings = findViewById(R.id.activity_main_v_server_settings);
        // 服务器切换入口隐藏
        if (mTvServerSettings != null) {
            mTvServerSettings.setVisibility(View.GONE);
        }
    }

    /**
     * Requires initView to have run, since every view used here is dereferenced without a null
     * check.
     */
    private void initListener() {
        mClUserInfo.setOnClickListener(this);
        mClSubjectInfo.setOnClickListener(this);
        mTvServerSettings.setOnClickListener(this);
        mIvProblemFeedback.setOnClickListener(this);
    }

    /**
     * Builds a new list on every resume; updateTitle then either creates the adapter with it or
     * swaps it in. On tablets the grid gets one column per entry, which puts all three entries in
     * a single row.
     */
    private void initGeneralFunctionData() {
        mGeneralFunctionInfoList = new ArrayList<>();
        mGeneralFunctionInfoList.add(new GeneralFunctionInfo(GENERAL_FUNCTION_TYPE_AI_INTEL_TEST, "AI智能测", R.mipmap.ic_ai_intel_test));
        mGeneralFunctionInfoList.add(new GeneralFunctionInfo(GENERAL_FUNCTION_TYPE_AI_ERROR_BOOK, "AI错题本", R.mipmap.ic_ai_error_book));
        mGeneralFunctionInfoList.add(new GeneralFunctionInfo(GENERAL_FUNCTION_TYPE_QUALITY_DEVELOP, "素质拓展", R.mipmap.ic_quality_develop));
    }

    /**
     * Wire the offline banner + listen for network transitions.
     *
     * The banner is hidden while the active network has internet capability.
     * ConnectivityManager.NetworkCallback fires on connect/disconnect events;
     * we update the banner from there.
     */
    private void initOfflineBanner() {
        mTvOfflineBanner = findViewById(R.id.tv_offline_banner);
        if (mTvOfflineBanner == null) return;
        // Initial state — paint correct visibility before any callback fires.
        updateOfflineBanner();
        // Subscribe to default-network changes so the banner tracks online/offline.
        try {
            ConnectivityManager cm = systemService();
            if (cm == null) return;
            // Network callbacks arrive off the main thread, so each one posts updateOfflineBanner
            // to the UI thread instead of touching the view directly.
            mNetworkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    runOnUiThread(MainActivity.this::updateOfflineBanner);
                }
                @Override
                public void onLost(Network network) {
                    runOnUiThread(MainActivity.this::updateOfflineBanner);
                }
            };
            cm.registerDefaultNetworkCallback(mNetworkCallback);
        } catch (Exception e) {
            // Banner just stays at its current visibility.
            Log.w(TAG, "registerDefaultNetworkCallback failed: " + e);
        }
    }

    /**
     * Checks the current default network again rather than trusting the Network object from the
     * callback, so the banner reflects the state when it is repainted.
     */
    private void updateOfflineBanner() {
        if (mTvOfflineBanner == null) return;
        boolean online = isNetworkAvailable();
        mTvOfflineBanner.setVisibility(online ? View.GONE : View.VISIBLE);
    }

    /** Returns true when the device has a connection without paying for a connect attempt. */
    private boolean isNetworkAvailable() {
        try {
            ConnectivityManager cm = systemService();
            if (cm == null) return true;
            Network active = cm.getActiveNetwork();
            if (active == null) return false;
            NetworkCapabilities caps = cm.getNetworkCapabilities(active);
            return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Exception e) {
            return true;  // permission/SecurityException: don't show false-positive offline banner
        }
    }

    /**
     * Copies the stored user into app.util.UserSession's static flags and user object, then fills
     * the avatar. A JSONException, such as an empty userStatus array or a missing headPortrait
     * key, is caught at the bottom and skips the remaining steps, leaving any flags already set as
     * they are.
     */
    private void initUser() {
        try {
            mUserInfo = UserSession.getUserInfo(this);
            if (mUserInfo != null) {
                app.util.UserSession.loggedIn = true;
                app.util.UserSession.initialized = true; // the subject pages' login gate reads this flag
                app.util.UserSession.currentUser = new Gson().fromJson(mUserInfo.toString(),
                        ComUserInfo.class);
                if (mUserInfo.has("userStatus")) {
                    // The login status is the "status" of the first element of userStatus; without
                    // that key it becomes 0, and it is also copied into currentUser.charactar
                    // below.
                    app.util.UserSession.loginStatus = mUserInfo.getJSONArray("userStatus")
                            .getJSONObject(0)
                            .getInt("status");
                } else {
                    app.util.UserSession.loginStatus = 0;
                }
                if (mUserInfo.has("roleName") && !"null".equals(mUserInfo.getString("roleName"))) {
                    mTvUserRoleType.setText(mUserInfo.getString("roleName"));
                    mTvUserRoleType.setVisibility(View.GONE);
                } else {
                    mTvUserRoleType.setVisibility(View.GONE);
                }
                app.util.UserSession.currentUser.charactar = app.util.UserSession.loginStatus;
                // The literal text "null" or an empty string means there is no portrait and the
                // bundled default image is loaded. Otherwise the URL is loaded with that image as
                // the placeholder.
                if ("null".equals(mUserInfo.getString("headPortrait")) || "".equals(mUserInfo.getString("headPortrait"))) {
                    Glide.with(this)
                            .load(edu.zenveza.learningmachineandroidapp.mine.R.drawable.img_touxiang)
                            .into(mIvUserThumb);
                } else {
                    Glide.with(this)
                            .load(mUserInfo.getString("headPortrait"))
                            .placeholder(edu.zenveza.learningmachineandroidapp.mine.R.drawable.img_touxiang)
                            .into(mIvUserThumb);
                }
            } else {
                mTvUserRoleType.setVisibility(View.GONE);
                Glide.with(this)
                        .load(edu.zenveza.learningmachineandroidapp.mine.R.drawable.img_touxiang)
                        .into(mIvUserThumb);
            }
        } catch (JSONException e) {
            Log.e("AxsEdu", "exception", e);
        }
    }

    /**
     * 用户隐私条约显示
     */
    private void showUserPrivacyDialog() {
        runOnUiThread(() -> {
            if (mUserPrivacyDialog != null) {
                if (mUserPrivacyDialog.isShowing()) {
                    mUserPrivacyDialog.dismiss();
                }
                mUserPrivacyDialog = null;
            }
            mUserPrivacyDialog = new FullScreenDialog(this, R.style.mydialog);
            mUserPrivacyDialog.setCancelable(false);
            mUserPrivacyDialog.setContentView(R.layout.dialog_user_privacy);

            TextView tv_dialog_user_privacy_content = mUserPrivacyDialog.findViewById(R.id.dialog_user_privacy_content);
            // The second argument is the same sentence with each link label wrapped in '#';
            // setTextView uses it only to find which labels become links.
            tv_dialog_user_privacy_content.setText(setTextView("阅读完整的《用户服务协议》《儿童隐私政策》及《隐私政策》了解详细内容。", "阅读完整的#《用户服务协议》#、#《儿童隐私政策》#及#《隐私政策》#了解详细内容。", tv_dialog_user_privacy_content));
            tv_dialog_user_privacy_content.setHighlightColor(android.graphics.Color.TRANSPARENT);

            View.OnClickListener onClickListener = v -> {
                if (v.getId() == R.id.dialog_user_privacy_no_agree) {
                    // 点击了 不同意
                    UserSession.setPrivacyAgreed(this, false);
                    mUserPrivacyDialog.dismiss();
                } else if (v.getId() == R.id.dialog_user_privacy_agree) {
                    // 点击了 同意
                    UserSession.setPrivacyAgreed(this, true);
                    mUserPrivacyDialog.dismiss();
                }
            };
            mUserPrivacyDialog.findViewById(R.id.dialog_user_privacy_no_agree)
                    .setOnClickListener(onClickListener);
            mUserPrivacyDialog.findViewById(R.id.dialog_user_privacy_agree)
                    .setOnClickListener(onClickListener);
            mUserPrivacyDialog.show();
            UserSession.setPrivacyShown(this, true);//标记已经弹过隐私条款了
        });
    }

    /**
     * Finds every '#…#' segment of setSource, where the inner text may contain neither '#' nor
     * '|', and places a colour span and a click span over the first occurrence of that text in
     * source. Precondition: each marked text must appear verbatim in source, otherwise indexOf
     * gives -1 and setSpan throws. Example: "#《隐私政策》#" yields the group "《隐私政策》", which is located
     * in source and spans its own length.
     */
    private CharSequence setTextView(String source, String setSource, TextView textView) {
        Pattern pattern = Pattern.compile("#([^\\#|]+)#");
        SpannableString spannableString = new SpannableString(source);
        //匹配包含链接内容的字符串
        Matcher matcher = pattern.matcher(setSource);
        // LinkMovementMethod is installed only when at least one link exists. The reset then
        // rewinds the matcher so the loop below sees that first match again.
        if (matcher.find()) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            matcher.reset();
        }
        while (matcher.find()) {
            String group = matcher.group(1);
            //得到包含#匹配内容的下标
            int start = source.indexOf(group);
            int end = start + group.length();
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.BLUE);
            spannableString.setSpan(colorSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    // The switch works on the matched label text, so a label changed in the marked
                    // string must also change here; each branch is debounced with isFastClick.
                    switch (group) {
                        case "《用户服务协议》":
                            // 用户服务协议
                            if (AppUtils.isFastClick()) return;
                            ActivityNavigator.open(MainActivity.this, "edu.zenveza.learningmachineandroidapp.user.UserServiceAgreementActivity", null);
                            break;
                        case "《儿童隐私政策》":
                            // 跳转到儿童隐私政策
                            if (AppUtils.isFastClick()) return;
                            ActivityNavigator.open(MainActivity.this, "edu.zenveza.learningmachineandroidapp.user.ChildPrivacyPolicyActivity", null);
                            break;
                        case "《隐私政策》":
                            // 跳转到隐私政策
                            if (AppUtils.isFastClick()) return;
                            ActivityNavigator.open(MainActivity.this, "edu.zenveza.learningmachineandroidapp.user.PrivacyPolicyActivity", null);
                            break;
                    }
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    ds.setColor(getColor(edu.zenveza.learningmachineandroidapp.mine.R.color.textblue));
                    ds.setUnderlineText(false);
                }
            };
            spannableString.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannableString;
    }

    /**
     * Rebuilds only when the stage differs from mLastVersion, so a resume with an unchanged stage
     * keeps the existing pages. Both adapters are created once and reused, and loadSubjects then
     * replaces the pager adapter and tab list for the new subject set.
     */
    private void updateFragment() {
        if (!mLastVersion.equals(Discipline.getStage())) {
            //初始化adapter
            if (mSubjectAdapter == null) {
                mSubjectAdapter = new SubjectTabAdapter(this);
                mRvSubjects.setAdapter(mSubjectAdapter);
            }

            //初始化wp adapter
            if (mWhitePointAdapter == null) {
                mWhitePointAdapter = new WhitePointAdapter();
                mRvWhitePoints.setAdapter(mWhitePointAdapter);
            }

            //更新adapter数据
            mSubjectAdapter.loadSubjects();
            mWhitePointAdapter.refreshCount();

            //刷新学期信息
            mLastVersion = Discipline.getStage();
        }
    }

    // 根据选择的学科更新title
    private void updateTitle() {

        if (Discipline.getSubject().equals("companion")) {//AI伴学模块
            mClUserInfo.setVisibility(View.VISIBLE);
            mClSubjectInfo.setVisibility(View.VISIBLE);
            mRvSubjects.setVisibility(View.VISIBLE);
            mTvUserRoleType.setVisibility(View.GONE);

            mRvGeneralFunctions.setVisibility(View.VISIBLE);
            mIvGeneralFunctionBg.setVisibility(View.VISIBLE);
            mIvProblemFeedback.setVisibility(View.VISIBLE);
            mTvSubjectInfo.setText("AI伴学");
        } else if (Discipline.getSubject().equals("other") || Discipline.getSubject().equals("zalveLin")) {//其他学科应用和学习规划模块
            mClUserInfo.setVisibility(View.GONE);
            mClSubjectInfo.setVisibility(View.GONE);

            mTvUserRoleType.setVisibility(View.GONE);
            // zalveLin also hides the subject tab row. other keeps it so the user can switch
            // back.
            if (Discipline.getSubject().equals("zalveLin")) mRvSubjects.setVisibility(View.GONE);
            mRvGeneralFunctions.setVisibility(View.GONE);
            mIvGeneralFunctionBg.setVisibility(View.GONE);
            mIvProblemFeedback.setVisibility(View.GONE);
        } else {//正常学习模块
            mClUserInfo.setVisibility(View.VISIBLE);
            mClSubjectInfo.setVisibility(View.VISIBLE);
            mRvSubjects.setVisibility(View.VISIBLE);
            mTvUserRoleType.setVisibility(View.GONE);

            mRvGeneralFunctions.setVisibility(View.VISIBLE);
            mIvGeneralFunctionBg.setVisibility(View.VISIBLE);
            mIvProblemFeedback.setVisibility(View.VISIBLE);
            try {
                String sn = TextbookManager.getTextbookName(this, Discipline.getSubject());
                String sg = TextbookManager
                        .getSubjectGrades(this)
                        .getJSONObject(Discipline.getSubject())
                        .getString("grade");
                // 课本名过长时截断
                if (null != sn && sn.length() > 6) {
                    sn = sn.substring(0, 6) + "... ";
                }
                mTvSubjectInfo.setText(sn + sg);
            } catch (JSONException e) {
                Log.e("AxsEdu", "exception", e);
            }
        }

        // Tablets use one column per function entry, which gives a single row; other devices use
        // one column.
        if (mRvGeneralFunctions.getVisibility() == View.VISIBLE) {
            int spanCount;
            if (getResources().getBoolean(edu.zenveza.learningmachineandroidapp.mine.R.bool.is_tablet)) {
                spanCount = mGeneralFunctionInfoList.size();
            } else {
                spanCount = 1;
            }

            mRvGeneralFunctions.setLayoutManager(new GridLayoutManager(this, spanCount));

            // The adapter and its listener are created once; later calls only hand over the list
            // that initGeneralFunctionData rebuilds on each resume.
            if (mGeneralFunctionAdapter == null) {
                mGeneralFunctionAdapter = new GeneralFunctionAdapter(this, mGeneralFunctionInfoList, generalFunctionType -> {
                    if (AppUtils.isFastClick()) return;
                    // Every function first requires a logged-in user. After that, checkAndRequest
                    // with the feature key decides, and a false result stops navigation.
                    if (!app.util.UserSession.loggedIn) {
                        // 跳转登入页面
                        ActivityNavigator.open(MainActivity.this, "edu.zenveza.learningmachineandroidapp.user.LoginActivity", null);
                        return;
                    }

                    switch (generalFunctionType) {
                        case GENERAL_FUNCTION_TYPE_AI_INTEL_TEST:
                            if (!PermissionManager.checkAndRequest("exam", MainActivity.this))
                                return;
                            startExamActivity("edu.zenveza.learningmachineandroidapp.test.CourseSelectActivity", null);
                            break;
                        case GENERAL_FUNCTION_TYPE_AI_ERROR_BOOK:
                            if (!PermissionManager.checkAndRequest("wrongbook", MainActivity.this))
                                return;
                            ActivityNavigator.open(MainActivity.this, "edu.zenveza.learningmachineandroidapp.activity.ErrorBookActivity", null);
                            break;
                        case GENERAL_FUNCTION_TYPE_QUALITY_DEVELOP:
                            if (!PermissionManager.checkAndRequest("course", MainActivity.this))
                                return;
                            ActivityNavigator.open(MainActivity.this, "edu.zenveza.learningmachineandroidapp.activity.QualityExpandActivity", null);
                            break;
                        case GENERAL_FUNCTION_TYPE_AI_LEARN_GUIDE:
                            startActivity(new Intent(MainActivity.this, NewGuideStudySelectActivity.class));
                            break;
                    }
                });

                mRvGeneralFunctions.setAdapter(mGeneralFunctionAdapter);
            } else {
                mGeneralFunctionAdapter.updateData(mGeneralFunctionInfoList);
            }
        }

        if (mUserInfo == null)
            mTvUserRoleType.setVisibility(View.GONE);
    }

    // 学科item适配器
    public class SubjectTabAdapter extends RecyclerView.Adapter<TabViewHolder> {
        public Context context;
        public List<String> subjects;
        /**
         * Index of the highlighted tab. It is kept apart from the activity's mSelectPosition and
         * is reset by loadSubjects.
         */
        public int selectedPosition;
        public int tabWidth;


        public SubjectTabAdapter(Context context) {
            this.context = context;
            this.subjects = new ArrayList<>();
            this.selectedPosition = 2;
            this.tabWidth = 0;
        }

        @Override
        public int getItemCount() {
            return subjects.size();
        }

        @SuppressLint("UseCompatLoadingForDrawables")
        @Override
        public void onBindViewHolder(@NonNull TabViewHolder holder, @SuppressLint("RecyclerView") final int position) {
            // Tabs share the row width equally, using the row's current width. Example: 1000 px
            // and 5 subjects give 200 px per tab. A row not yet laid out has width 0, and the
            // rebind in onWindowFocusChanged recomputes the widths later.
            tabWidth = mRvSubjects.getWidth();
            holder.itemView.setLayoutParams(new RelativeLayout.LayoutParams(tabWidth / subjects.size(), ViewGroup.LayoutParams.MATCH_PARENT));
            holder.itemView.setOnClickListener(v -> {
                // 考虑考试学科权限
                String subject = subjects.get(position);
                // zalveLin, other and companion open without the "kg" permission and keep the
                // current subject config.
                boolean onlyCompAubject = "other".equals(subject) || "zalveLin".equals(subject) || "companion".equals(subject);
                // Real subjects need the "kg" permission; zalveLin, other and companion do not.
                // When checkAndRequest returns false the tab stays where it was.
                if (!onlyCompAubject && !PermissionManager.checkAndRequest("kg", MainActivity.this)) {
                    return;
                }

                if (selectedPosition != position) {
                    // Both the old and the new tab are rebound so the highlight moves.
                    notifyItemChanged(selectedPosition);
                    notifyItemChanged(position);

                    Discipline.setSubject(subjects.get(position));

                    if (!Discipline.getSubject().equals("other")
                            && !Discipline.getSubject().equals("zalveLin")
                            && !Discipline.getSubject().equals("companion"))
                        Discipline.applyConfig(context, TextbookManager.getCurrentConfig(context));

                    // 切换 Fragment
                    changeTab(position, Math.abs(selectedPosition - position) <= 1);
                    selectedPosition = position;
                }
            });

            holder.nameView.setText(Discipline.subjectName(subjects.get(position)));
            // The selected tab is bold, uses the larger dimension, has full opacity and shows the
            // indicator; other tabs are normal weight, smaller, 70% opaque and show no indicator.
            if (position == selectedPosition) {
                holder.nameView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(edu.zenveza.learningmachineandroidapp.mine.R.dimen.dp_subject_tab_selected));
                holder.nameView.setAlpha(1);
                holder.selectView.setVisibility(View.VISIBLE);
            } else {
                holder.nameView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(edu.zenveza.learningmachineandroidapp.mine.R.dimen.dp_subject_tab_unselected));
                holder.nameView.setAlpha(0.7f);
                holder.selectView.setVisibility(View.GONE);
            }
        }

        @NonNull
        @Override
        public TabViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View base = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_subject, parent, false);
            TabViewHolder viewHolder = new TabViewHolder(base);
            return viewHolder;
        }

        public void loadSubjects() {
            // Tab order is zalveLin, then the stored subjects, then other. With math, english
            // and chinese that gives 5 tabs at positions 0 to 4.
            subjects = new ArrayList<>(TextbookManager.getSubjects());
            subjects.add(0, "zalveLin");
            subjects.add("other");

            // Fragments are added in a fixed order that does not follow the stored subject order,
            // with zalveLin first and other last.
            List<Fragment> fragments = new ArrayList<>();

            // 首页
            fragments.add(ZalveLinFragment.newInstance());

            // 数学
            if (subjects.contains("math")) {
                fragments.add(MathFragment.newInstance());
            }
            // 英语
            if (subjects.contains("english")) {
                fragments.add(EnglishFragment.newInstance());
            }
            // 语文
            if (subjects.contains("chinese")) {
                fragments.add(ChineseFragment.newInstance());
            }
            // 物理
            if (subjects.contains("physics")) {
                fragments.add(PhysicsFragment.newInstance());
            }
            // 化学
            if (subjects.contains("chemistry")) {
                fragments.add(ChemistryFragment.newInstance());
            }

            // 其他应用
            mOtherFragment = OtherFragment.newInstance();
            fragments.add(mOtherFragment);

            // Fragment ViewPager
            FragAdapter adapter = new FragAdapter(getSupportFragmentManager(), getLifecycle(), fragments);
            mSubjectViewPager.setAdapter(adapter);
            // The most pages possible is 7: zalveLin, five subjects and other. A limit of 6
            // keeps every page alive from any position.
            mSubjectViewPager.setOffscreenPageLimit(6);
            // The pager starts on the current subject's page (math when it has none), and tab
            // highlight and dots start there too, so they agree before any selection event.
            selectedPosition = mSelectPosition = Math.max(1, subjects.indexOf(Discipline.getSubject()));
            mSubjectViewPager.setCurrentItem(selectedPosition, false);
            mSubjectViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageScrollStateChanged(int state) {
                    super.onPageScrollStateChanged(state);
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }

                @Override
                public void onPageSelected(int position) {
                    super.onPageSelected(position);
                    // Only a change of page is acted on, so snapping back to selectedPosition
                    // below does not trigger this logic again.
                    if (position != selectedPosition) {
                        // 考虑考试学科权限
                        String subject = subjects.get(position);
                        boolean onlyCompAubject = "other".equals(subject) || "zalveLin".equals(subject) || "companion".equals(subject);
                        // A swipe onto a restricted subject asks for the permission and jumps back
                        // without animation, and selectedPosition keeps the old page.
                        if (!onlyCompAubject && !PermissionManager.hasPermission("kg")) {
                            PermissionManager.checkAndRequest("kg", MainActivity.this);
                            mSubjectViewPager.setCurrentItem(selectedPosition, false);
                            return;
                        }

                        Discipline.setSubject(subjects.get(position));

                        if (!Discipline.getSubject().equals("other")
                                && !Discipline.getSubject().equals("zalveLin")
                                && !Discipline.getSubject().equals("companion"))
                            Discipline.applyConfig(context, TextbookManager.getCurrentConfig(context));

                        // 切换 Fragment
                        changeTab(position, true);
                        notifyItemChanged(selectedPosition);
                        notifyItemChanged(position);
                        // 保存最近选科
                        if (!"companion".equals(subjects.get(position))) { //过滤掉AI伴学
                            UserSession.saveRecentSubject(MainActivity.this, subjects.get(position));
                        }

                    }
                    selectedPosition = position;
                }
            });

            // 强制更新数据
            notifyDataSetChanged();
        }
    }

    /**
     * Used both for subject tabs and for dots; the dots adapter only touches itemView.
     */
    public class TabViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public ImageView selectView;

        public TabViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.subject_name);
            selectView = (ImageView) itemView.findViewById(R.id.subject_select);
        }
    }

    // 白点item适配器
    public class WhitePointAdapter extends RecyclerView.Adapter<TabViewHolder> {
        public int count;

        @Override
        public void onBindViewHolder(@NonNull TabViewHolder holder, @SuppressLint("RecyclerView") int position) {
            // The current page's dot is fully opaque and every other dot is at 10% opacity.
            holder.itemView.setAlpha((mSelectPosition == position ? 1f : 0.1f));
            holder.itemView.setOnClickListener(view -> {
                if (mSelectPosition != position) {
                    changeTab(position, Math.abs(mSelectPosition - position) <= 1);
                    mSelectPosition = position;
                }
            });
        }

        @NonNull
        @Override
        public TabViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View base = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_point, parent, false);
            return new TabViewHolder(base);
        }

        @Override
        public int getItemCount() {
            return count;
        }

        public void refreshCount() {
            // One dot per pager page: the stored subjects plus zalveLin and other. Five
            // subjects give 7 dots.
            count = TextbookManager.getSubjects().size() + 2; //个数等于学科数加个1，然后加个一
            notifyDataSetChanged();
        }
    }

    /**
     * A single grid entry: id is one of the GENERAL_FUNCTION_TYPE_* values, name is the label
     * shown, and iconRes is a mipmap resource id.
     */
    public static class GeneralFunctionInfo {
        public int id;
        public String name;
        public int iconRes;

        public GeneralFunctionInfo(int id, String name, int mipmapRes) {
            this.id = id;
            this.name = name;
            this.iconRes = mipmapRes;
        }

    }

    /**
     * Static, so it holds no reference to the activity beyond the context passed in. It keeps the
     * list reference it receives, and clicks report the entry's type id to the listener rather
     * than its position.
     */
    public static class GeneralFunctionAdapter extends RecyclerView.Adapter<GeneralFunctionViewHolder> {
        public Context context;
        public List<GeneralFunctionInfo> items;
        public OnItemClickListener listener;

        public GeneralFunctionAdapter(Context context, List<GeneralFunctionInfo> items, OnItemClickListener listener) {
            this.context = context;
            this.items = items;
            this.listener = listener;
        }

        @NonNull
        @Override
        public GeneralFunctionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recyclerview_general_function, parent, false);
            return new GeneralFunctionViewHolder(view);
        }

        @SuppressLint({"ResourceType", "UseCompatLoadingForDrawables"})
        @Override
        public void onBindViewHolder(@NonNull GeneralFunctionViewHolder holder, int position) {
            // The click reads items.get(position) when it fires, so it resolves against whatever
            // list is current at that moment.
            holder.icon.setImageDrawable(context.getDrawable(items.get(position).iconRes));
            holder.name.setText(items.get(position).name);

            holder.itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onItemClick(items.get(position).id);
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @SuppressLint("NotifyDataSetChanged")
        public void updateData(List<GeneralFunctionInfo> generalFunctionInfoList) {
            items = generalFunctionInfoList;
            notifyDataSetChanged();
        }
    }

    public static class GeneralFunctionViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView name;

        public GeneralFunctionViewHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.rv_general_function_iv_icon);
            name = itemView.findViewById(R.id.rv_general_function_tv_name);
        }
    }

    /**
     * Receives a GENERAL_FUNCTION_TYPE_* id, not an adapter position.
     */
    public interface OnItemClickListener {
        void onItemClick(int type);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        if (AppUtils.isFastClick()) return;

        if (!app.util.UserSession.loggedIn) {
            // 跳转登入页面
            ActivityNavigator.open(MainActivity.this, "edu.zenveza.learningmachineandroidapp.user.LoginActivity", null);
            return;
        }

        switch (v.getId()) {
            case R.id.activity_main_cl_subject_info: {
                // 跳转到选择年级
                startActivity(new Intent(this, SelectGradeActivity.class));
                break;
            }
            case R.id.activity_main_cl_user_info: {
                // 跳转到我的页面
                startActivity(new Intent(this, MineActivity.class));
                break;
            }
            case R.id.activity_main_iv_problem_feedback: {
                // 跳转到问题反馈
                FloatMenu floatMenu = new FloatMenu(this);
                floatMenu.showFeedbackDialog();
                break;
            }
        }
    }

    /**
     * Reads the package whitelist from the app_white_list.json asset and returns an empty list if
     * the asset parses to nothing or lists no packages. It walks installed packages
     * (MATCH_UNINSTALLED_PACKAGES includes ones removed but with data kept), builds an AppItem for
     * each, relabels the two launcher packages and settings, and keeps only whitelisted packages.
     * Callers run it on a background executor.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    public List<AppItem> getAllAppInfoList() {
        List<AppItem> appList = new ArrayList<>();

        PackageManager packageManager = getPackageManager();
        String config = AssetReader.readAsset(this, "app_white_list.json");
        WhiteListBean appWhiteList = new Gson().fromJson(config, WhiteListBean.class);
        if (appWhiteList == null || appWhiteList.whiteList == null || appWhiteList.whiteList.isEmpty())
            return appList;

        List<PackageInfo> packageInfoList = packageManager.getInstalledPackages(PackageManager.MATCH_UNINSTALLED_PACKAGES);

        if (packageInfoList.isEmpty())
            return appList;

        packageInfoList.forEach(packageInfo -> {
            try {
                String packageName = packageInfo.packageName;
                String appName = packageInfo.applicationInfo.loadLabel(packageManager).toString();
                Drawable icon = packageInfo.applicationInfo.loadIcon(packageManager);
                long lastUpdateTime = packageInfo.lastUpdateTime;

                AppItem appInfo = new AppItem(icon, appName, packageName, lastUpdateTime);

                // 安卓桌面 || 其他厂商机型桌面
                if (TextUtils.equals(packageName, "com.android.launcher3")
                        || TextUtils.equals(packageName, "com.huawei.android.launcher")) {
                    appInfo.name = "安卓桌面";
                    appInfo.icon = getDrawable(R.mipmap.ic_android_launcher);
                }
                // 设置
                if (TextUtils.equals(packageName, "com.android.settings")) {
                    appInfo.name = "设置";
                }

                if (appWhiteList.whiteList.contains(packageName)) {
                    appList.add(appInfo);
                }

            } catch (Exception e) {
                Log.e("AxsEdu", "exception", e);
            }
        });
        // Ascending by AppItem.size.
        appList.sort((info1, info2) -> Long.compare(info1.size, info2.size));

        return appList;
    }

    /**
     * Page 0 always uses the img_math_bg drawable. Other pages look up "img_<subject>_bg" by name:
     * "physics" gives img_physics_bg, and if no such drawable exists getIdentifier returns 0 and
     * the background stays unchanged. The method then updates mSelectPosition, rebinds the dots,
     * moves the pager and relayouts the header, so callers must set Discipline's subject first.
     */
    private void changeTab(int position, boolean smooth) {
        Log.d("zyh", "changeTab: position" + position);
        if (position == 0) {
            mClRootView.setBackgroundResource(getResources().getIdentifier("img_math_bg", "drawable", getPackageName()));
        } else {
            if ((getResources().getIdentifier("img_"+Discipline.getSubject()+"_bg", "drawable", getPackageName())) != 0) {
                mClRootView.setBackgroundResource(getResources().getIdentifier("img_"+Discipline.getSubject()+"_bg", "drawable", getPackageName()));
            }
        }
        mSelectPosition = position;
        mWhitePointAdapter.notifyDataSetChanged();
        mSubjectViewPager.setCurrentItem(position, smooth);
        updateTitle();
    }

    /**
     * Builds a fresh dialog each time, dropping any earlier one. The current server type
     * highlights its button (1, 0, 2 and 4 map to zero, four, six and cloud). Picking any preset
     * saves that type, clears the stored user and tokens, refreshes the header, closes the dialog
     * and opens login with NEW_TASK|CLEAR_TOP.
     */
    private void showServerSettingsDialog() {
        if (mServerSettingsDialog != null) {
            if (mServerSettingsDialog.isShowing()) {
                mServerSettingsDialog.dismiss();
            }
            mServerSettingsDialog = null;
        }

        getWindow().getAttributes().systemUiVisibility = 0x00000A02;
        mServerSettingsDialog = new FullScreenDialog(this, R.style.mydialog);
        mServerSettingsDialog.setCancelable(true);
        mServerSettingsDialog.setContentView(R.layout.dialog_test);

        TextView btnZero = mServerSettingsDialog.findViewById(R.id.text_zero);
        TextView btnFour = mServerSettingsDialog.findViewById(R.id.text_four);
        TextView btnSix = mServerSettingsDialog.findViewById(R.id.text_six);
        TextView btnCloud = mServerSettingsDialog.findViewById(R.id.text_cloud);

        // 根据当前模式高亮
        int currentType = ServerConfig.getServerType(this);
        switch (currentType) {
            case 1:
                btnZero.setTextColor(getColor(edu.zenveza.learningmachineandroidapp.mine.R.color.textblue));
                break;
            case 2:
                btnSix.setTextColor(getColor(edu.zenveza.learningmachineandroidapp.mine.R.color.textblue));
                break;
            case 0:
                btnFour.setTextColor(getColor(edu.zenveza.learningmachineandroidapp.mine.R.color.textblue));
                break;
            case 4:
                btnCloud.setTextColor(getColor(edu.zenveza.learningmachineandroidapp.mine.R.color.textblue));
                break;
        }

        View.OnClickListener btnOnClickListener = v -> {
            if (v.getId() == R.id.btn_zero) {
                ServerConfig.saveServerConfig(this, 1, null);
                btnZero.setTextColor(getColor(edu.zenveza.learningmachineandroidapp.mine.R.color.textblue));
                btnFour.setTextColor(getColor(edu.zenveza.learningmachineandroidapp.mine.R.color.textblack));
                btnSix.setTextColor(getColor(edu.zenveza.learningmachineandroidapp.mine.R.color.textblack));
                btnCloud.setTextColor(getColor(edu.zenveza.learningmachineandroidapp.mine.R.color.textblack));
            } else if (v.getId() == R.id.btn_four) {
                ServerConfig.saveServerConfig(this, 0, null);
                btnZero.setTextColor(getColor(edu.zenveza.learningmachineandroidapp.mine.R.color.textblack));
                btnFour.setTextColor(getColor(edu.zenveza.learningmachineandroidapp.mine.R.color.textblue));
                btnSix.setTextColor(getColor(edu.zenveza.learningmachineandroidapp.mine.R.color.textblack));
                btnCloud.setTextColor(getColor(edu.zenveza.learningmachineandroidapp.mine.R.color.textblack));
            } else if (v.getId() == R.id.btn_six) {
                ServerConfig.saveServerConfig(this, 2, null);
                btnZero.setTextColor(getColor(edu.zenveza.learningmachineandroidapp.mine.R.color.textblack));
                btnFour.setTextColor(getColor(edu.zenveza.learningmachineandroidapp.mine.R.color.textblack));
                btnSix.setTextColor(getColor(edu.zenveza.learningmachineandroidapp.mine.R.color.textblue));
                btnCloud.setTextColor(getColor(edu.zenveza.learningmachineandroidapp.mine.R.color.textblack));
            } else if (v.getId() == R.id.btn_cloud) {
                ServerConfig.saveServerConfig(this, 4, null);
                btnZero.setTextColor(getColor(edu.zenveza.learningmachineandroidapp.mine.R.color.textblack));
                btnFour.setTextColor(getColor(edu.zenveza.learningmachineandroidapp.mine.R.color.textblack));
                btnSix.setTextColor(getColor(edu.zenveza.learningmachineandroidapp.mine.R.color.textblack));
                btnCloud.setTextColor(getColor(edu.zenveza.learningmachineandroidapp.mine.R.color.textblue));
            }

            // 公共：清除登录状态，跳转登录页
            UserSession.clearUserInfo(this);
            TokenStore.clear(this);
            initUser();
            mServerSettingsDialog.dismiss();
            ActivityNavigator.openWithFlags(this, "edu.zenveza.learningmachineandroidapp.user.LoginActivity", null, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        };

        mServerSettingsDialog.findViewById(R.id.btn_zero).setOnClickListener(btnOnClickListener);
        mServerSettingsDialog.findViewById(R.id.btn_four).setOnClickListener(btnOnClickListener);
        mServerSettingsDialog.findViewById(R.id.btn_six).setOnClickListener(btnOnClickListener);
        mServerSettingsDialog.findViewById(R.id.btn_cloud).setOnClickListener(btnOnClickListener);

        // 自定义服务器
        EditText etCustomServer = mServerSettingsDialog.findViewById(R.id.et_custom_server);
        TextView btnCustomServer = mServerSettingsDialog.findViewById(R.id.btn_custom_server);
        btnCustomServer.setOnClickListener(v -> {
            String serverUrl = etCustomServer.getText().toString().trim();
            if (TextUtils.isEmpty(serverUrl)) {
                Toast.makeText(this, "请输入服务器地址", Toast.LENGTH_SHORT).show();
                return;
            }
            // 自动补全协议
            if (!serverUrl.startsWith("http://") && !serverUrl.startsWith("https://")) {
                serverUrl = "http://" + serverUrl;
            }
            // 去掉末尾斜杠
            serverUrl = serverUrl.replaceAll("/+$", "");
            String finalUrl = serverUrl;
            checkServerReachable(finalUrl, () -> {
                ServerConfig.saveServerConfig(this, 3, finalUrl);
                UserSession.clearUserInfo(this);
                TokenStore.clear(this);
                initUser();
                mServerSettingsDialog.dismiss();
                ActivityNavigator.openWithFlags(this, "edu.zenveza.learningmachineandroidapp.user.LoginActivity", null, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            });
        });

        // H5 首页测试按钮
        mServerSettingsDialog.findViewById(R.id.btn_h5_home).setOnClickListener(v -> {
            mServerSettingsDialog.dismiss();
            Intent intent = new Intent(this, HybridPageContainer.class);
            intent.putExtra("page", "index");
            startActivity(intent);
        });

        mServerSettingsDialog.show();
    }

    private void checkServerReachable(String serverUrl, Runnable onSuccess) {
        ThreadPools.getExecutor().execute(() -> {
            boolean reachable = false;
            try {
                java.net.URL url = new java.net.URL(serverUrl);
                String host = url.getHost();
                int port = url.getPort() > 0 ? url.getPort() : (url.getProtocol().equals("https") ? 443 : 80);
                java.net.Socket socket = new java.net.Socket();
                socket.connect(new java.net.InetSocketAddress(host, port), 5000);
                socket.close();
                reachable = true;
            } catch (Exception ignored) {
            }

            boolean finalReachable = reachable;
            runOnUiThread(() -> {
                if (finalReachable) {
                    onSuccess.run();
                } else {
                    Toast.makeText(this, "服务器不可达，请检查地址", Toast.LENGTH_LONG).show();
                }
            });
        });
    }

    /**
     * Acts only when a user is stored: it clears that user and the tokens, refreshes the header
     * and asks for a fresh login.
     */
    private void switchServersClearUser() {
        if (UserSession.getUserInfo(this) != null) {
            UserSession.clearUserInfo(this);
            TokenStore.clear(this);
            initUser();
            AppUtils.showToast(this, "切换服务器后请重新登录");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Undoes the registrations from initData and initOfflineBanner. The receiver unregister
        // tolerates IllegalArgumentException, which is thrown when it was never registered.
        EventBus.getDefault().unregister(this);

        if (mScreenReceiver != null) {
            try {
                unregisterReceiver(mScreenReceiver);
            } catch (IllegalArgumentException ignored) {
            }
            mScreenReceiver = null;
        }

        if (mHandler != null) {
            // Drops queued messages, such as a pending install, so none run against a destroyed
            // activity.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }

        // Drop the network callback so we don't leak activity context.
        if (mNetworkCallback != null) {
            try {
                ConnectivityManager cm = systemService();
                if (cm != null) cm.unregisterNetworkCallback(mNetworkCallback);
            } catch (Exception ignored) {}
            mNetworkCallback = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In other or zalveLin, back returns to page 1. Elsewhere, back must be pressed twice
        // within 2000 ms to exit: a press at t=0 shows the hint, a press at t=1500 finishes, and
        // one at t=2500 shows the hint again and restarts the window. Returning true stops the
        // default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            String dis = Discipline.getSubject();
            // Back from other or zalveLin returns to tab 1 instead of starting the exit
            // countdown.
            if ("other".equals(dis) || "zalveLin".equals(dis)) {
                //当前处于"其他应用"或"学习计划"，切换回默认学科
                changeTab(1, true);
            } else {
                long now = System.currentTimeMillis();
                if (now - mLastBackTime > 2000) {
                    mLastBackTime = now;
                    AppUtils.showToast(this, "再按一次返回键退出");
                } else {
                    finish();
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Dialogs are closed and released when leaving the foreground, so no window outlives the
        // activity; onResumeAfterFirstFrame shows consent again while it is still missing.
        if (mUserPrivacyDialog != null) {
            if (mUserPrivacyDialog.isShowing()) {
                mUserPrivacyDialog.dismiss();
            }
            mUserPrivacyDialog = null;
        }

        if (mServerSettingsDialog != null) {
            if (mServerSettingsDialog.isShowing()) {
                mServerSettingsDialog.dismiss();
            }
            mServerSettingsDialog = null;
        }
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        super.onPointerCaptureChanged(hasCapture);
    }

    @Override
    public void onRestart() {
        // After returning from another screen, such as grade selection, the user is reloaded, and
        // the tabs are rebuilt only if the stage changed.
        super.onRestart();

        initUser();

        updateFragment();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("check update", "onActivityResult: ======>" + requestCode);
        // 333 is the request code installApk uses for the unknown-sources settings screen. The
        // path it saved is read back and installation is retried when the path is non-empty.
        if (resultCode == Activity.RESULT_OK && requestCode == 333) {
            SharedPreferences sharedPreferences = getSharedPreferences("update_control", Context.MODE_PRIVATE);
            String apkPath = sharedPreferences.getString("apkPath", "");
            Log.e("check update", "onActivityResult: ======>" + apkPath);
            if (apkPath.length() > 0)
                installApk(apkPath);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // 推迟到首帧绘制之后再执行
        getWindow().getDecorView().post(() -> {
            if (isFinishing() || isDestroyed()) return;
            onResumeAfterFirstFrame();
        });
    }

    /**
     * Order matters: the user is loaded before the header is laid out, and initGeneralFunctionData
     * must precede updateTitle, which reads the list. Privacy consent gates the rest. Without
     * agreement, or with agreement but the dialog never shown, only the consent dialog appears.
     * With both, the device id, the version check, the word-plan query and pending update (for a
     * user id that is neither empty nor "-1") and the app scan follow.
     */
    private void onResumeAfterFirstFrame() {
        warmUpFrequentPages();
        // 加宽全局触控区域
        TouchAreaHelper.expandTouchArea(getWindow().getDecorView(), 44f);

        initUser();
        // 刷新通用功能
        initGeneralFunctionData();
        updateTitle();

        if (!PermissionManager.isLoaded()) {
            PermissionManager.load(this);
        }

        boolean aggredPrivacy = UserSession.isPrivacyAgreed(this);
        if (aggredPrivacy) {
            boolean privacyShown = UserSession.isPrivacyShown(this);
            if (!privacyShown) {
                showUserPrivacyDialog();
            } else {
                ComAppInfo.sn = getAndroidId();

                maybeCheckVersionOnResume();

                if (mUserInfo != null) {
                    String userId = UserSession.getUserId(this);
                    if (!TextUtils.isEmpty(userId) && !TextUtils.equals("-1", userId)) {
                        queryWorPlanList(userId);
                        showPendingOptionalUpdate();
                    }
                }

                // The package scan runs off the main thread and posts its result back. Nothing is
                // pushed when the tabs, and so mOtherFragment, were never built.
                ThreadPools.getExecutor().execute(() -> {
                    List<AppItem> otherApps = getAllAppInfoList();
                    mOtherApps = otherApps; // 缓存一份完整数据
                    if (mOtherFragment != null) {
                        runOnUiThread(() -> mOtherFragment.setApps(otherApps));
                    }
                });
            }
        } else {
            showUserPrivacyDialog();
        }
    }

    // 在后台预先加载常用页面的类和布局，减少首次进入时的卡顿。
    private void warmUpFrequentPages() {
        // The flag is set before scheduling, so a second resume never queues another warm-up even
        // while the first one is still running.
        if (sWarmUpDone) return;
        sWarmUpDone = true;
        try {
            ThreadPools.getExecutor().execute(() -> {
                String[] activities = {
                        "edu.zenveza.learningmachineandroidapp.wordbook.TodayPlanActivity",
                        "edu.zenveza.learningmachineandroidapp.activity.QualityClassActivity",
                        "edu.zenveza.learningmachineandroidapp.test.OldExamTestActivity",
                        "edu.zenveza.learningmachineandroidapp.activity.StudyCaseActivity",
                };
                for (String className : activities) {
                    // Class.forName loads and initialises each class; a class that is absent or
                    // fails to initialise is ignored.
                    try { Class.forName(className); } catch (Throwable ignore) {}
                }
                String[] layoutNames = {
                        "activity_today_plan",
                        "activity_start_challenge",
                        "activity_quality_class",
                        "activity_old_exam_test",
                        "activity_study_case",
                };
                for (String layoutName : layoutNames) {
                    try {
                        int resId = getResources().getIdentifier(
                                layoutName, "layout", getPackageName());
                        if (resId != 0) {
                            // inflate 到 null parent，触发 Resources/LayoutInflater 内部缓存
                            LayoutInflater.from(this).inflate(resId, null);
                        }
                    } catch (Throwable t) {
                        Log.w("AxsEdu", "warmUp " + layoutName + " failed", t);
                    }
                }
            });
        } catch (Throwable e) {
            // Catches failures to submit the task, such as a rejected execution.
            Log.w("AxsEdu", "warmUpFrequentPages failed", e);
        }
    }

    /**
     * 拉取背诵计划列表。
     */
    private void queryWorPlanList(String userId) {
        mWordPlanLoadFailed = false;
        mWordPlanLoadErrorCode = 0;
        mWordPlanQueryInFlight = true;
        V3ApiClient.getAsync(this, "/uni/v3/edu/word-learning-plans", new V3ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(Object data) {
                Log.i(TAG, "queryWorPlanList_v3_onSuccess");
                mWordPlanLoadFailed = false;
                mWordPlanLoadErrorCode = 0;
                mWordPlanCollections = new WordPlanInfo.WordPlanCollections();
                // Anything other than a JSON array leaves data null, which gotoAiWords treats as
                // having no plans.
                if (data instanceof JSONArray) {
                    mWordPlanCollections.data = new Gson().fromJson(
                            data.toString(), new TypeToken<List<WordPlanInfo>>() {}.getType());
                }
                // Only a non-empty list is handed to PlanInfoManager; an empty result leaves
                // whatever it already held.
                if (mWordPlanCollections.data != null && !mWordPlanCollections.data.isEmpty()) {
                    setWordPlanInfoList(mWordPlanCollections.data);
                }
                mWordPlanQueryInFlight = false;
                notifyWordPlanRetryResult(true, HttpURLConnection.HTTP_OK);
                // Continues a tap on the word feature that started this query, now that the plans
                // are known.
                if (mWordPlanNavigateAfterQuery) {
                    mWordPlanNavigateAfterQuery = false;
                    runOnUiThread(() -> gotoAiWords());
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                Log.i(TAG, "queryWorPlanList_v3_onFailure code=" + code + " msg=" + msg);
                // Marks a network-level failure and ends the in-flight state; unlike
                // onFailureDetailed, it shows no toast and no dialog.
                mWordPlanLoadFailed = true;
                mWordPlanQueryInFlight = false;
            }

            @Override
            public void onFailureDetailed(int errorCode, String msg, Object data, boolean httpReceived) {
                Log.i(TAG, "queryWorPlanList_v3_onFailure code=" + errorCode
                        + " httpReceived=" + httpReceived + " msg=" + msg);
                mWordPlanQueryInFlight = false;
                // httpReceived means the server answered with an error, so the code is kept for
                // the login or server message; without an answer it is a network failure with code
                // 0.
                if (httpReceived) {
                    mWordPlanLoadFailed = false;
                    mWordPlanLoadErrorCode = errorCode;
                } else {
                    mWordPlanLoadFailed = true;
                    mWordPlanLoadErrorCode = 0;
                }
                notifyWordPlanRetryResult(false, errorCode);
                if (mWordPlanNavigateAfterQuery) {
                    mWordPlanNavigateAfterQuery = false;
                    final boolean networkFailure = mWordPlanLoadFailed;
                    runOnUiThread(() -> showWordPlanLoadFailed(networkFailure));
                }
            }
        });
    }

    /**
     * Acts only after a user-started retry and clears the pending flag, so each retry produces one
     * toast. On success it tells apart an account with no plans from updated plans; on failure
     * mWordPlanLoadFailed selects the no-network wording or the server-unavailable wording.
     */
    private void notifyWordPlanRetryResult(boolean success, int errorCode) {
        if (!mWordPlanRetryPending) return;
        mWordPlanRetryPending = false;
        String msg;
        if (success) {
            boolean empty = mWordPlanCollections == null
                    || mWordPlanCollections.data == null
                    || mWordPlanCollections.data.isEmpty();
            msg = empty ? "已连接服务器：该账号还没有背诵计划" : "背诵计划已更新";
        } else {
            msg = mWordPlanLoadFailed
                    ? "仍取不到：当前无网络，请检查网络后重试"
                    : "仍取不到：服务器暂时不可用，请稍后重试";
        }
        runOnUiThread(() -> Toast.makeText(this, msg, Toast.LENGTH_SHORT).show());
    }

    /**
     * Picks the message in three cases: network failure first, then 401 or 403 as an expired
     * login, then any other server error. The dialog cannot be cancelled, and its retry button
     * starts a new query through retryWordPlan.
     */
    private void showWordPlanLoadFailed(boolean networkFailure) {
        if (isFinishing()) return;
        String title;
        String message;
        if (networkFailure) {
            title = "取不到背诵计划";
            message = "当前无网络，取不到背诵计划，请检查网络后重试";
        } else if (mWordPlanLoadErrorCode == 401 || mWordPlanLoadErrorCode == 403) {
            title = "暂时取不到背诵计划";
            message = "登录状态已失效，请重新登录后再试";
        } else {
            title = "暂时取不到背诵计划";
            message = "服务器暂时取不到背诵计划，请稍后重试";
        }
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("重试", (dialog, which) -> retryWordPlan())
                .setNegativeButton("知道了", null)
                .show();
    }

    /**
     * A retry needs a user id that is neither empty nor "-1". It sets the pending flag so that the
     * next query result is reported by toast.
     */
    private void retryWordPlan() {
        String userId = UserSession.getUserId(this);
        if (TextUtils.isEmpty(userId) || TextUtils.equals("-1", userId)) {
            Toast.makeText(this, "请先登录后再重试", Toast.LENGTH_SHORT).show();
            return;
        }
        mWordPlanRetryPending = true;
        Toast.makeText(this, "正在重试…", Toast.LENGTH_SHORT).show();
        queryWorPlanList(userId);
    }

    @SuppressLint("HardwareIds")
    private String getAndroidId() {
        return Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Delivered on an EventBus background thread, so the path is forwarded as message 3 to
     * MainHandler, which installs it on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessageEvent(ApkReadyEvent wsd) {
        String apkPath = wsd.getApkPath();
        Message msg = new Message();
        msg.what = 3;
        msg.obj = apkPath;
        Log.i(TAG, "接收apk下载完成的消息：" + apkPath);
        mHandler.sendMessage(msg);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessageEvent(LoginEvent wsd) {
        Log.i(TAG, "接收登录成功的消息：" + wsd.getInfo());
    }

    private void startExamActivity(String activityName, Bundle b) {
        ActivityNavigator.open(this, activityName, b);
    }

    private void startWordActivity(String activityName, Bundle b) {
        ActivityNavigator.open(this, activityName, b);
    }

    // AI学单词（进入单词课）
    public void gotoAiWords() {
        // 先判断背诵计划是否获取失败
        if (mWordPlanLoadFailed) {
            showWordPlanLoadFailed(true);
            return;
        }
        if (mWordPlanLoadErrorCode != 0) {
            showWordPlanLoadFailed(false);
            return;
        }
        if (mWordPlanCollections == null) {
            if (mWordPlanQueryInFlight) {
                Toast.makeText(this, "正在获取背诵计划，请稍候", Toast.LENGTH_SHORT).show();
                return;
            }
            String userId = UserSession.getUserId(this);
            if (!TextUtils.isEmpty(userId) && !TextUtils.equals("-1", userId)) {
                mWordPlanNavigateAfterQuery = true;
                Toast.makeText(this, "正在获取背诵计划…", Toast.LENGTH_SHORT).show();
                queryWorPlanList(userId);
                return;
            }
            Toast.makeText(this, "请先登录后再试", Toast.LENGTH_SHORT).show();
            return;
        }
        if (mWordPlanCollections == null || mWordPlanCollections.data == null || mWordPlanCollections.data.isEmpty()) {
            //没有背诵计划，跳转到选择新的背诵方案
            startWordActivity("edu.zenveza.learningmachineandroidapp.wordbook.StartChallengeActivity", null);
        } else {
            // 有背诵计划，查看当前正在进行的背诵计划
            WordPlanInfo wordPlanInfo = null;
            for (WordPlanInfo item : mWordPlanCollections.data) {
                if (item.active) {
                    wordPlanInfo = item;
                    break;
                }
            }
            if (wordPlanInfo != null) {
                //有在进行中的背诵计划，跳转到背诵详情
                Bundle b = new Bundle();
                b.putString("plan_id", wordPlanInfo.id);
                startWordActivity("edu.zenveza.learningmachineandroidapp.wordbook.TodayPlanActivity", b);
            } else {
                //没有进行中的背诵计划，跳转到全部背诵计划
                startWordActivity("edu.zenveza.learningmachineandroidapp.wordbook.AllPlansActivity", null);
            }
        }
    }

    // 查看历史考试
    public void gotoOldExamTestPage() {
        // Passes the current subject and stage, so the exam list opens filtered to them.
        Bundle b = new Bundle();
        b.putString("exams_selected_subject", Discipline.getSubject());
        b.putString("exams_selected_period", Discipline.getStage());
        startExamActivity("edu.zenveza.learningmachineandroidapp.test.OldExamTestActivity", b);
    }

    /**
     * Calls PlanInfoManager.setPlanInfoList by reflection as a static method, since invoke gets a
     * null target. If the class or method is absent, or the call throws, the failure is logged and
     * ignored.
     */
    private void setWordPlanInfoList(List<WordPlanInfo> data) {
        try {
            Class<?> cls = Class.forName("edu.zenveza.learningmachineandroidapp.wordbook.PlanInfoManager");
            Method setPlanInfoList = cls.getMethod("setPlanInfoList", List.class);
            setPlanInfoList.invoke(null, data);
        } catch (Exception e) {
            Log.w("AxsEdu", "swallowed Exception", e);
        }
    }

    /**
     * Returns the cover of the textbook node whose name matches the current grade, with the
     * character "册" removed from both sides: grade "三年级上册" becomes "三年级上" and matches a node named
     * "三年级上册". The result is "" for other and companion, when there is no textbook or no nodes,
     * when no node matches, or on a JSONException.
     */
    public String getCoverUrl() {

        if (Discipline.getSubject().equals("other")
                || Discipline.getSubject().equals("companion")) { //其他应用和AI伴学无课本封面
            return "";
        }

        try {
            // 拿到年级
            JSONObject subjects = TextbookManager.getSubjectGrades(this);
            String grade = subjects.getJSONObject(Discipline.getSubject()).getString("grade")
                    .replaceAll("册", "");

            // 拿到课本
            TextbookBean dto = TextbookManager.getTextbook(this, TextbookManager.getTextbookId(this, Discipline.getSubject()));
            if (null == dto || null == dto.nodes || dto.nodes.isEmpty())
                return "";

            // 拿到课本封面
            List<TextbookNodeBean> nodes = dto.nodes;
            for (int i = 0; i < nodes.size(); i++) {
                TextbookNodeBean node = nodes.get(i);
                if (TextUtils.equals(node.name.replaceAll("册", ""), grade)) {
                    return node.cover;
                }
            }
        } catch (JSONException e) {
            Log.e("AxsEdu", "exception", e);
        }

        return "";
    }

    private void installApk(String apkPath) {
        // Without permission to install packages, the path is stored in the "update_control"
        // preferences and this app's unknown-sources settings screen opens with request code 333;
        // onActivityResult then calls this method again. With permission, the file is shared
        // through the "<package>.fileProvider" authority with a read grant and opened as a package
        // archive.
        if (!getPackageManager().canRequestPackageInstalls()) {
            SharedPreferences preferences = getSharedPreferences("update_control", MODE_PRIVATE);
            preferences.edit().putString("apkPath", apkPath).apply();
            Uri packageURI = Uri.parse("package:" + getPackageName());
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
            startActivityForResult(intent, 333);
        } else {
            Logger.info("new app local path: " + apkPath);
            File apkFile = null;

            Intent intent = new Intent(Intent.ACTION_VIEW);
            try {
                apkFile = new File(apkPath);
            } catch (Exception e) {
                Log.e("AxsEdu", "exception", e);
                Logger.error("install new app error: " + e.getLocalizedMessage());
            }
            String packageName = getApplication().getPackageName();
            Uri apkUri = FileProvider.getUriForFile(this, packageName + ".fileProvider", apkFile);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            startActivity(intent);
        }
    }

    // 前台恢复时的版本检查，间隔不足 VERSION_CHECK_INTERVAL_MS 时跳过。
    private void maybeCheckVersionOnResume() {
        long now = System.currentTimeMillis();
        // Example: resumes at t and at t + 30 s skip the second check, while one at t + 61 s runs
        // it. The timestamp is stored before the call, so a failed check still waits the full
        // interval, and the result callback is ignored.
        if (now - sLastVersionCheckMs < VERSION_CHECK_INTERVAL_MS) return;
        sLastVersionCheckMs = now;
        try {
            UpdateManager.checkForUpdate(this, false, code -> {
                // no-op
            });
        } catch (Exception e) {
            // 不阻塞主页恢复
            Log.w("AxsEdu", "onResume version check failed (fail-open)", e);
        }
    }

    // 证书提醒：当前时间落在 [CERT_EXPIRY_AT - CERT_REMIND_WINDOW, CERT_EXPIRY_AT] 区间内、
    // 且当前版本尚未弹过时，弹一个一次性提示告知用户证书即将到期、请升级。
    //  - 弹过后写 SharedPreferences key shown_{versionCode}
    //  - 同一版本下次启动不再弹
    //  - 升级到下个版本会再弹一次
    private void maybeRemindCertExpiry() {
        // Runs from the delayed post in onCreate, so it first checks that the activity is still
        // alive. Both window ends are inclusive.
        if (isFinishing() || isDestroyed()) return;
        long now = System.currentTimeMillis();
        if (now < CERT_EXPIRY_AT - CERT_REMIND_WINDOW) return;
        if (now > CERT_EXPIRY_AT) return;
        final String prefKey = "shown_" + ComAppInfo.versionCode;
        SharedPreferences sp = getSharedPreferences("app_cert_reminder", MODE_PRIVATE);
        if (sp.getBoolean(prefKey, false)) return;
        // The flag is written before the dialog is built, so closing it, or the dialog failing to
        // show, still counts as shown for this version code.
        sp.edit().putBoolean(prefKey, true).apply();

        // 把过期时间渲染成日期
        java.text.SimpleDateFormat fmt = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.CHINA);
        String expireDate = fmt.format(new java.util.Date(CERT_EXPIRY_AT));

        new android.app.AlertDialog.Builder(this)
                .setTitle("证书即将到期")
                .setMessage("服务证书将于 " + expireDate + " 到期。请升级到最新版本，以免影响正常使用。")
                .setPositiveButton("去升级", (d, w) -> checkUpdateForCertReminder())
                .setNegativeButton("稍后", null)
                .show();
    }

    /** 证书提醒弹窗「去升级」触发的检查更新。 */
    private void checkUpdateForCertReminder() {
        try {
            // Only result 0 is handled here, with a toast on the UI thread; the callback may
            // arrive on another thread.
            UpdateManager.checkForUpdate(this, false, result -> runOnUiThread(() -> {
                if (result == 0) {
                    Toast.makeText(this, "当前已是最新版本，请稍后再试", Toast.LENGTH_SHORT).show();
                }
            }));
        } catch (Exception e) {
            Log.w(TAG, "cert reminder update check failed", e);
        }
    }

    // 展示已保存的待更新信息（需带有下载地址和校验摘要）。
    private void showPendingOptionalUpdate() {
        // The pending update is cleared as soon as it is loaded, so it is offered at most once
        // whether or not it is valid. It is shown only with a download URL and at least one
        // digest.
        UpdateManager.UpdateInfo pending = UpdateManager.loadPendingUpdate(this);
        if (pending == null) return;
        UpdateManager.clearPendingUpdate(this);
        if (TextUtils.isEmpty(pending.apkUrl) || !UpdateManager.hasDigest(pending.apkMd5, pending.apkSha256))
            return;
        mUpdateDialog.showUpdateDialogFull(pending.versionName, pending.content, pending.apkUrl,
                pending.apkMd5, pending.apkSha256, 0);
    }

    @Override
    @SuppressLint("NotifyDataSetChanged")
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // A full rebind recomputes tab widths from the row's real width and repaints the highlight
        // each time the window regains focus.
        if (hasFocus && mSubjectAdapter != null) { //窗口获得焦点时刷新一下数据
            mSubjectAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 刷新其他应用列表
     */
    public void refreshOtherApps() {
        // Same scan as the resume path. The fragment is checked on the UI thread just before the
        // list is handed over.
        ThreadPools.getExecutor().execute(() -> {
            List<AppItem> otherApps = getAllAppInfoList();
            mOtherApps = otherApps; // 更新缓存
            runOnUiThread(() -> {
                if (mOtherFragment != null) {
                    mOtherFragment.setApps(otherApps);
                }
            });
        });
    }
}
