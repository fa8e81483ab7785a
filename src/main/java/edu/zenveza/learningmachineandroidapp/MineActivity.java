/*
 * Runs the account page: a header with avatar, name, ID and a badge line; five tab buttons over a
 * six-page ViewPager2 whose fragments are created by class name; and an avatar chooser that opens
 * a camera screen, or the system picker and then a crop screen. onCreate creates MineHandler,
 * loads the stored user JSON, finds the views, sets the control tab's visibility by role, builds
 * the fragments with the handler, fills the header and registers on EventBus, in that order.
 * MineHandler runs on the main looper and receives numeric codes from Glide listeners, the
 * EventBus subscriber and any code holding the handler, which is passed to four fragments and
 * registered with HandlerHolder. Many of those codes are forwarded to fragment methods by name
 * through invokeMethod. Header data is reread from UserSession on each refresh, while badges come
 * from the userInfo SharedPreferences file.
 */
package edu.zenveza.learningmachineandroidapp;

import androidx.core.content.ContextCompat;
import androidx.loader.content.CursorLoader;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.request.RequestListener;
import org.greenrobot.eventbus.EventBus;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.ralvirix.common.User.HeadImageView;
import com.ralvirix.common.bean.ComUserInfo;
import com.google.gson.Gson;

import app.cache.FullScreenDialog;
import app.ui.loading.LoadingDialog;
import app.prefs.UserSession;
import app.util.AppUtils;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;

import edu.zenveza.learningmachineandroidapp.subjectFragment.FragAdapter;

import app.update.ActivityNavigator;
import app.update.HandlerHolder;
import app.update.UpdateResultEvent;

import org.greenrobot.eventbus.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps its views, user record and fragments in public fields that the nested MineHandler reads
 * directly through its weak reference.
 */
public class MineActivity extends AppCompatActivity {
    public Context context;//上下文
    /**
     * Tab buttons for pages 0 to 4; handleClick and onPageSelected both clear all five with
     * clearSelectedStates before marking one, so at most one is selected.
     */
    public ConstraintLayout configBtn,accountManageBtn,controlBtn,aboutAxsBtn,problemFeedbackBtn;//菜单按钮
    public ViewPager2 viewPager;
    public TextView userNameText, userIdText, badgesText;
    public HeadImageView headImage;
    public ImageView headPortrait;
    /**
     * Stored user record from UserSession, loaded in onCreate and replaced on every loadUserInfo
     * call; initUserInfo and initFragments call has() on it, so it must be non-null by then.
     */
    public JSONObject userInfo;
    /**
     * Avatar chooser overlay: tapping head_img shows it; headback, a tap on the overlay itself, or
     * handler code 1 hides it.
     */
    public View userHeadMask;//头像展示部分
    /**
     * At most one dialog is kept: showPermissionDialog dismisses and drops the previous one before
     * building a new one.
     */
    public FullScreenDialog permissionDialog;//权限申请弹窗
    /**
     * Created in onCreate before the fragments, which receive it, and set to null in onDestroy;
     * onMessageEvent, which runs off the main thread, copies it to a local before use.
     */
    public MineHandler handler;
    /**
     * smegmaImage is shown or hidden by handler code 8; redPoint by code 7, or at startup when
     * hasRecovery is true.
     */
    public ImageView smegmaImage,redPoint;
    /**
     * Read from the whetherHasRecovery intent extra, defaulting to false.
     */
    public boolean hasRecovery = false;
    public FragAdapter pagerAdapter;
    /**
     * Pages in ViewPager2 order, indices 0 to 5; an entry is null when its reflective creation
     * failed.
     */
    public ArrayList<Fragment> fragments;//片段存储
    /**
     * These fragment fields let MineHandler call methods on specific pages by name; a null field
     * turns those calls into no-ops inside invokeMethod.
     */
    public Fragment userConfigFragment;
    public Fragment numberManageFragment;
    public Fragment aboutUsFragment;
    public Fragment problemFeedbackFragment;
    public Fragment paymentTypeFragment;

    // 通过弱引用持有页面，处理片段和图片加载回调发来的消息
    public static class MineHandler extends Handler {
        /**
         * Weak, so a queued message does not keep a finished activity reachable.
         */
        public final WeakReference<MineActivity> activityRef;

        public MineHandler(MineActivity activity) {
            // Bound to the main looper, so messages sent from the EventBus ASYNC thread or from
            // Glide listeners are handled on the UI thread, where views may be touched.
            super(activity.getMainLooper());
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages still queued after the activity is collected or destroyed are dropped here.
            MineActivity activity = this.activityRef.get();
            if (activity == null || activity.isDestroyed())
                return;

            // Codes 1 to 8 and 200 to 202 drive the activity and its pages; 101 and 102 come from
            // the avatar loads in updateUserInfoViews; 300, 301 and 400 target single fragments;
            // an unknown code does nothing.
            switch (msg.what) {
                case 1:
                    activity.updateUserInfoViews();
                    activity.userHeadMask.setVisibility(View.GONE);
                    break;
                case 2:
                    // Codes 2, 3 and 4 call updateUI on the feedback page with state 0, 1 and 2
                    // and an empty string; for these arguments invokeMethod looks up updateUI(int,
                    // String).
                    invokeMethod(activity.problemFeedbackFragment, "updateUI",
                            new Object[]{0, ""});
                    break;
                case 3:
                    invokeMethod(activity.problemFeedbackFragment, "updateUI",
                            new Object[]{1, ""});
                    break;
                case 4:
                    invokeMethod(activity.problemFeedbackFragment, "updateUI",
                            new Object[]{2, ""});
                    break;
                case 5:
                    // Codes 5 and 6 carry a String in msg.obj and pass it on as updateUI(3, text)
                    // and updateUI(4, text); for example, code 6 with obj "x" becomes updateUI(4,
                    // "x").
                    String s5 = (String) msg.obj;
                    invokeMethod(activity.problemFeedbackFragment, "updateUI",
                            new Object[]{3, s5});
                    break;
                case 6:
                    String s6 = (String) msg.obj;
                    invokeMethod(activity.problemFeedbackFragment, "updateUI",
                            new Object[]{4, s6});
                    break;
                case 7:
                    // msg.obj must be a Boolean here: true shows the red dot, false hides it.
                    if ((Boolean) msg.obj)
                        activity.redPoint.setVisibility(View.VISIBLE);
                    else activity.redPoint.setVisibility(View.GONE);
                    break;
                case 8:
                    // true hides smegmaImage and refreshes the header; false shows it without a
                    // refresh. postSmegmaVisibility sends this code.
                    if ((Boolean) msg.obj) {
                        activity.smegmaImage.setVisibility(View.GONE);
                        activity.updateUserInfoViews();
                    } else activity.smegmaImage.setVisibility(View.VISIBLE);
                    break;
                case 101:
                    // Codes 101 and 102 put the bundled default avatar into the header image or
                    // the chooser image after Glide failed to load the stored URL.
                    activity.headImage.setImageDrawable(activity.getDrawable(edu.zenveza.learningmachineandroidapp.mine.R.mipmap.img_touxiang));
                    break;
                case 102:
                    activity.headPortrait.setImageDrawable(activity.getDrawable(edu.zenveza.learningmachineandroidapp.mine.R.mipmap.img_touxiang));
                    break;
                case 300:
                    String s300 = (String) msg.obj;
                    // The String in msg.obj goes to the about page as compareVersion(String); code
                    // 301 likewise calls makeShowContent(String).
                    invokeMethod(activity.aboutUsFragment, "compareVersion", new Object[]{s300});
                    break;
                case 301:
                    String s301 = (String) msg.obj;
                    invokeMethod(activity.aboutUsFragment, "makeShowContent", new Object[]{s301});
                    break;
                case 400:
                    // No arguments, so invokeMethod looks up a public showSetUpOrModify() with an
                    // empty parameter list.
                    invokeMethod(activity.numberManageFragment, "showSetUpOrModify", new Object[]{});
                    break;
                case 200:
                    // Only constructs a LoadingDialog for this activity; the instance is not kept.
                    new LoadingDialog(activity);
                    break;
                case 201:
                    // Rereads the stored record and name first, then calls
                    // mineSmegmaSetBackGroud(boolean) with true and initUser() on the config page,
                    // in that order.
                    activity.loadUserInfo();
                    invokeMethod(activity.userConfigFragment, "mineSmegmaSetBackGroud", new Object[]{true});
                    invokeMethod(activity.userConfigFragment, "initUser", new Object[]{});
                    break;
                case 202:
                    // Re-runs initUser() on the config page without rereading the stored record.
                    invokeMethod(activity.userConfigFragment, "initUser", new Object[]{});
                    break;
            }
        }
    }

    //公共方法调用（反射，装箱类型按基本类型匹配参数）
    public static void invokeMethod(Object instance, String methodName, Object... args) {
        // A null target, such as a fragment whose reflective creation failed, is skipped silently.
        if (instance == null)
            return;

        try {
            // Parameter types come from the runtime argument classes: args {0, ""} yield {int,
            // String}, which matches updateUI(int, String).
            Class<?>[] parameterTypes = new Class<?>[args.length];
            for (int i = 0; i < args.length; i++) {
                if (args[i] == null) {
                    // A null argument has no class, so Object is assumed; only a method declaring
                    // Object in that position would match.
                    parameterTypes[i] = Object.class;
                    continue;
                }

                Class<?> type = args[i].getClass();
                // Only Integer and Boolean map to primitive types; a Long or Double argument keeps
                // its wrapper class, so a method taking long or double would not be found.
                if (type == Integer.class) {
                    parameterTypes[i] = Integer.TYPE;
                } else if (type == Boolean.class) {
                    parameterTypes[i] = Boolean.TYPE;
                } else {
                    parameterTypes[i] = type;
                }
            }
            // getMethod sees only public methods, inherited ones included, and needs exact
            // parameter types; Method.invoke unboxes the wrappers for int and boolean parameters.
            instance.getClass().getMethod(methodName, parameterTypes).invoke(instance, args);
        } catch (Exception e) {
            // A missing method, mismatched types or an exception thrown inside the target are all
            // logged as warnings; the caller gets no signal.
            Log.w("AxsEdu", "swallowed Exception", e);
        }
    }


    /**
     * Creates a fragment by calling a public static no-arg newInstance() on the named class; any
     * failure, a missing class included, is logged and null is returned.
     */
    public static Fragment instantiateFragment(String className) {
        try {
            return (Fragment) Class.forName(className)
                    .getMethod("newInstance")
                    .invoke(null);
        } catch (Exception e) {
            Log.e("MineActivity", "instantiateMineFragment failed: " + className, e);
            return null;
        }
    }

    /**
     * Same as instantiateFragment, but looks up newInstance(Handler); the declared parameter must
     * be exactly android.os.Handler, and a MineHandler argument fits because it is a subclass.
     */
    public static Fragment instantiateFragmentWithHandler(String className, Handler handler) {
        try {
            return (Fragment) Class.forName(className)
                    .getMethod("newInstance", Handler.class)
                    .invoke(null, handler);
        } catch (Exception e) {
            Log.e("MineActivity", "instantiateMineFragment failed: " + className, e);
            return null;
        }
    }
    //创建一个适配器
    public final void initFragments() {
        //判断角色
        try{
            // Runs after initUserInfo in onCreate, so hiding the control tab for these two role
            // names overrides the visibility initUserInfo set; other roles leave it unchanged, and
            // a JSON error only skips this check.
            if(userInfo.has("roleName")){
                String roleName = userInfo.getString("roleName");
                if (TextUtils.equals("校长",roleName)){
                    controlBtn.setVisibility(View.GONE);
                }else if(TextUtils.equals("店长",roleName)){
                    controlBtn.setVisibility(View.GONE);
                }
            }
        }catch (JSONException e){
            Log.e("AxsEdu","exception",e);
        }

        // Insertion order defines the page index: config 0, account 1, control 2, about 3,
        // feedback 4, payment 5. handleClick and onPageSelected rely on the first five.
        this.fragments = new ArrayList<>();
        //配置
        userConfigFragment=instantiateFragmentWithHandler("edu.zenveza.learningmachineandroidapp.mine.UserConfigFragment", this.handler);
        fragments.add(userConfigFragment);

        //账号管理
        numberManageFragment=instantiateFragmentWithHandler("edu.zenveza.learningmachineandroidapp.mine.NumberManageFragment", this.handler);
        fragments.add(numberManageFragment);

        //管控
        Fragment controlUsFragment=instantiateFragment("edu.zenveza.learningmachineandroidapp.mine.ControlUsFragment");
        fragments.add(controlUsFragment);

        //关于我们
        aboutUsFragment=instantiateFragmentWithHandler("edu.zenveza.learningmachineandroidapp.mine.AboutUsFragment", this.handler);
        fragments.add(aboutUsFragment);

        //问题反馈
        problemFeedbackFragment=instantiateFragmentWithHandler("edu.zenveza.learningmachineandroidapp.mine.ProblemFeedbackFragment", this.handler);
        fragments.add(problemFeedbackFragment);

        // Page 5 has no tab button; if it were selected, onPageSelected would clear every button
        // and mark none.
        paymentTypeFragment=instantiateFragment("edu.zenveza.learningmachineandroidapp.mine.PaymentTypeFragment");
        fragments.add(paymentTypeFragment);

        // With six pages, a limit of five keeps every other page in range from any current one, so
        // each page's view stays retained once created.
        this.viewPager.setOffscreenPageLimit(5);
        // FragAdapter gets the support FragmentManager and this activity's lifecycle along with
        // the list, in page order.
        this.pagerAdapter=new FragAdapter(getSupportFragmentManager(), getLifecycle(), fragments);
        viewPager.setAdapter(pagerAdapter);
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                    int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                Log.d("zyh","onPageSelected: "+position);
                super.onPageSelected(position);
                // Clears every tab, then marks the one for the new page, so the buttons stay in
                // step even when the page changes without a button click.
                clearSelectedStates();
                switch (position) {
                    case 0:
                        configBtn.setSelected(true);
                        break;
                    case 1:
                        accountManageBtn.setSelected(true);
                        break;
                    case 2:
                        controlBtn.setSelected(true);
                        break;
                    case 3:
                        aboutAxsBtn.setSelected(true);
                        break;
                    case 4:
                        problemFeedbackBtn.setSelected(true);
                        break;
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering stops further UpdateResultEvent deliveries to this finished activity.
        EventBus.getDefault().unregister(this);
        if (this.handler != null) {
            // Drops pending messages; nulling the field makes onMessageEvent skip sending from
            // then on.
            this.handler.removeCallbacksAndMessages(null);
            this.handler = null;
        }
        // Clears the global reference registered in onCreate so it no longer points at this
        // activity's handler.
        HandlerHolder.setHandler(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(edu.zenveza.learningmachineandroidapp.word.R.layout.activity_mine);
        // Read before initView, which shows the red dot when this is true.
        this.hasRecovery = getIntent().getBooleanExtra("whetherHasRecovery", false);
        this.context = this;
        // Created before initFragments, which hands it to the fragments, and before
        // postSmegmaVisibility posts code 8 on it.
        this.handler = new MineHandler(this);
        // Registered globally as well; onDestroy clears it again.
        HandlerHolder.setHandler(this.handler);
        AppUtils.setupWindow(getWindow());
        //获取存储的用户信息
        this.userInfo = UserSession.getUserInfo(this.context);
        //初始化控件
        initView();
        //初始化用户信息
        initUserInfo();
        //初始化片段
        initFragments();
        //更新用户信息的UI方法
        updateUserInfoViews();
        // Registered only after the views and fragments exist, because the event leads to message
        // 1, which touches the header views.
        EventBus.getDefault().register(this);
        //smegma页面状态
        postSmegmaVisibility(true);
    }

    /**
     * 初始化控件
     */
    public final void initView() {
        // Every view is looked up before updateBadges and before the listeners are attached; all
        // clicks share clickListener.
        this.smegmaImage = (ImageView) findViewById(edu.zenveza.learningmachineandroidapp.word.R.id.img_smegma);
        this.viewPager= (ViewPager2) findViewById(edu.zenveza.learningmachineandroidapp.word.R.id.viewPager);
        this.redPoint = (ImageView) findViewById(edu.zenveza.learningmachineandroidapp.mine.R.id.correctResultRedPoint);// 小红点
        this.configBtn = findViewById(edu.zenveza.learningmachineandroidapp.word.R.id.user_config_Btn);//配置
        this.accountManageBtn = findViewById(edu.zenveza.learningmachineandroidapp.word.R.id.user_accountManage_Btn);//账号管理
        this.controlBtn = findViewById(edu.zenveza.learningmachineandroidapp.word.R.id.user_control_Btn);//管控
        this.aboutAxsBtn = findViewById(edu.zenveza.learningmachineandroidapp.word.R.id.about_axs_Btn);//关于我们
        this.problemFeedbackBtn = findViewById(edu.zenveza.learningmachineandroidapp.word.R.id.about_problem_feedback_Btn);//问题反馈
        this.headImage = findViewById(edu.zenveza.learningmachineandroidapp.word.R.id.head_img);//头像
        this.userNameText = (TextView) findViewById(edu.zenveza.learningmachineandroidapp.word.R.id.user_name_text);
        this.userIdText = (TextView) findViewById(edu.zenveza.learningmachineandroidapp.word.R.id.user_ID_text);
        this.badgesText = (TextView) findViewById(edu.zenveza.learningmachineandroidapp.word.R.id.tv_uu_badges);//显示业务、账号标识
        // Needs badgesText assigned just above; updateBadges returns early while it is null.
        updateBadges();
        this.userHeadMask = findViewById(edu.zenveza.learningmachineandroidapp.word.R.id.user_head_img);//头像
        this.headPortrait = findViewById(edu.zenveza.learningmachineandroidapp.word.R.id.headportrait);
        this.configBtn.setOnClickListener(this.clickListener);
        this.accountManageBtn.setOnClickListener(this.clickListener);
        this.controlBtn.setOnClickListener(this.clickListener);
        this.aboutAxsBtn.setOnClickListener(this.clickListener);
        this.problemFeedbackBtn.setOnClickListener(this.clickListener);
        this.smegmaImage.setOnClickListener(this.clickListener);
        findViewById(edu.zenveza.learningmachineandroidapp.word.R.id.iv_back).setOnClickListener(this.clickListener);
        // Swiping is off, so pages change only through the tab buttons via selectPage.
        this.viewPager.setUserInputEnabled(false);
        this.headImage.setOnClickListener(this.clickListener);
        findViewById(edu.zenveza.learningmachineandroidapp.word.R.id.headback).setOnClickListener(this.clickListener);
        findViewById(edu.zenveza.learningmachineandroidapp.word.R.id.open_camera).setOnClickListener(this.clickListener);
        findViewById(edu.zenveza.learningmachineandroidapp.word.R.id.open_album).setOnClickListener(this.clickListener);
        this.userHeadMask.setOnClickListener(this.clickListener);
        // The dot can later be toggled again by handler code 7.
        if (this.hasRecovery)
            this.redPoint.setVisibility(View.VISIBLE);
    }

    /**
     * If the session flag says the user is not logged in, this page opens MainActivity and
     * finishes; updateBadges still runs before the activity goes away.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!app.util.UserSession.loggedIn) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        }
        // Badges are reread on every resume, so changes to the userInfo preferences show up when
        // the user returns here.
        updateBadges();
    }

    /**
     * Builds a single badge line from two entries in the userInfo preferences file and hides the
     * text view when neither yields a label.
     */
    public final void updateBadges() {
        if (this.badgesText == null)
            return;

        try {
            // Mode 0 is Context.MODE_PRIVATE; missing keys read as empty strings.
            SharedPreferences prefs = getSharedPreferences("userInfo", 0);
            String businesses = prefs.getString("uu_businesses", "");
            String identifierKind = prefs.getString("uu_identifier_kind", "");

            StringBuilder line = new StringBuilder();

            // 业务：多值合并
            if (businesses != null && businesses.length() > 0) {
                StringBuilder bizText = new StringBuilder();
                // Comma-separated list: "edu,,abaa" splits into edu, an empty part that is
                // skipped, and abaa, giving 教育 · ABAA. Matching ignores case, and unknown codes
                // are shown as written.
                String[] parts = businesses.split(",");
                for (String part : parts) {
                    if (part == null || part.length() == 0)
                        continue;
                    String mapped = part;
                    if ("edu".equalsIgnoreCase(part)) {
                        mapped = "教育";
                    } else if ("abaa".equalsIgnoreCase(part)) {
                        mapped = "ABAA";
                    } else if ("qyienglish".equalsIgnoreCase(part)) {
                        mapped = "英语听说";
                    }
                    if (bizText.length() > 0)
                        bizText.append(" · ");
                    bizText.append(mapped);
                }

                if (bizText.length() > 0) {
                    // Added only when at least one non-empty part was found, so a value such as
                    // "," contributes nothing.
                    line.append("业务：").append(bizText);
                }
            }

            // 账号类型：单值
            String accountText = null;
            // A single value mapped case-insensitively to a label; service and any unknown kind
            // produce no account part.
            if ("phone".equalsIgnoreCase(identifierKind)) {
                accountText = "手机号";
            } else if ("virtual".equalsIgnoreCase(identifierKind)) {
                accountText = "虚拟号";
            } else if ("guest_temp".equalsIgnoreCase(identifierKind)) {
                accountText = "游客号";
            } else if ("anon_temp".equalsIgnoreCase(identifierKind)) {
                accountText = "匿名号";
            } else if ("service".equalsIgnoreCase(identifierKind)) {
                accountText = null;
            }

            if (accountText != null) {
                if (line.length() > 0) {
                    line.append("　｜　");
                }
                line.append("账号：").append(accountText);
            }

            // An empty line hides the view instead of showing blank text.
            if (line.length() == 0) {
                this.badgesText.setVisibility(View.GONE);
            } else {
                this.badgesText.setText(line.toString());
                this.badgesText.setVisibility(View.VISIBLE);
            }
        } catch (Throwable e) {
            // Any error while reading or formatting hides the badge line instead of propagating.
            this.badgesText.setVisibility(View.GONE);
        }
    }

    /**
     * 初始化用户信息
     */
    public final void initUserInfo() {
        // Fills static session state from the stored record: the current user object when none
        // exists yet, the login status and the control tab's visibility.
        try {
            // Built only when the session has no user yet; an existing one is kept even if the
            // stored JSON differs.
            if (app.util.UserSession.currentUser == null) app.util.UserSession.currentUser = new
                    Gson().fromJson(this.userInfo.toString(), ComUserInfo.class);

            if (this.userInfo.has("userStatus")) {
                // Only the first entry of userStatus is read; an empty array makes getJSONObject
                // throw, and the catch then skips both the control tab visibility and the
                // charactar assignment.
                JSONArray array = this.userInfo.getJSONArray("userStatus");
                JSONObject jsonObject = array.getJSONObject(0);
                app.util.UserSession.loginStatus = jsonObject.getInt("status");
            } else {
                // A record without userStatus is treated as status 0.
                app.util.UserSession.loginStatus = 0;
            }
            // The control tab is hidden only when the configuration's role flag is set and the
            // session reports a restricted role; initFragments may hide it again by role name.
            if (App.getConfiguration().role && app.util.UserSession.isRoleRestricted()) {
                this.controlBtn.setVisibility(View.GONE);
            } else {
                this.controlBtn.setVisibility(View.VISIBLE);
            }
            // Copies the status into the session user so both hold the same value.
            app.util.UserSession.currentUser.charactar = app.util.UserSession.loginStatus;
        } catch (JSONException e) {
            Log.e("AxsEdu", "exception", e);
        }
    }

    /**
     * Arrives off the main thread; message 1, which nothing else sends, refreshes the header from
     * the store and closes the avatar chooser on the main looper.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessageEvent(UpdateResultEvent updateResultEvent) {
        // The field is copied first because onDestroy may set it to null meanwhile; a null handler
        // means the activity is gone, and the event is dropped.
        Handler h = this.handler;
        if (h != null) h.sendEmptyMessage(1);
    }

    /**
     * 更新用户信息
     */
    public final void updateUserInfoViews() {
        // loadUserInfo replaces this.userInfo from UserSession and sets the name before the ID and
        // avatar are read from it.
        try {
            if (this.userInfo != null) {
                loadUserInfo();
                // getString throws when userId or headPortrait is missing; the catch below then
                // leaves the ID and avatars as they were.
                this.userIdText.setText("ID: " + this.userInfo.getString("userId"));
                // A JSON null reads back as the text "null" through getString, so records without
                // an avatar URL get the bundled default images.
                if (!"null".equals(this.userInfo.getString("headPortrait"))) {
                    // The same URL is loaded once per view, so each view has its own failure code:
                    // 101 for the header, 102 for the chooser.
                    Glide.with(this.context)
                            .load(this.userInfo.getString("headPortrait"))
                            .listener(new RequestListener<Drawable>() {
                                        @Override
                                        public boolean onLoadFailed(GlideException e, Object model,
                                                Target<Drawable> target,
                                                boolean isFirstResource) {
                                            // Posts to the handler instead of touching the view
                                            // here; returning false lets Glide go on with its
                                            // normal failure handling for the target.
                                            MineActivity.this.handler.sendEmptyMessage(101);
                                            return false;
                                        }

                                        @Override
                                        public boolean onResourceReady(Drawable resource, Object
                                                model, Target<Drawable> target,
                                                DataSource dataSource,
                                                boolean isFirstResource) {
                                            // false keeps Glide's default behaviour of setting the
                                            // drawable into the target.
                                            return false;
                                        }
                                    }
                            ).into(this.headImage);
                    Glide.with(this.context)
                            .load(this.userInfo.getString("headPortrait"))
                            .listener(new RequestListener<Drawable>() {
                                        @Override
                                        public boolean onLoadFailed(GlideException e, Object model,
                                                Target<Drawable> target, boolean
                                                isFirstResource) {
                                            MineActivity.this.handler.sendEmptyMessage(102);
                                            return false;
                                        }

                                        @Override
                                        public boolean onResourceReady(Drawable resource, Object
                                                model, Target<Drawable> target,
                                                DataSource dataSource, boolean
                                                isFirstResource) {
                                            return false;
                                        }
                                    }
                            ).into(this.headPortrait);
                } else {
                    // The header takes the drawable variant and the chooser the mipmap variant of
                    // the default avatar.
                    Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), edu.zenveza.learningmachineandroidapp.mine.R.drawable
                            .img_touxiang);
                    Bitmap bitmap2 = BitmapFactory.decodeResource(this.getResources(), edu.zenveza.learningmachineandroidapp.mine.R
                            .mipmap.img_touxiang);
                    this.headImage.setImageBitmap(bitmap);
                    this.headPortrait.setImageBitmap(bitmap2);
                }
            }
        } catch (JSONException e) {
            Log.e("AxsEdu", "exception", e);
        }
    }

    /**
     * 各个点击事件的处理
     */
    @SuppressLint("NonConstantResourceId")
    public final View.OnClickListener clickListener = view -> handleClick(view);

    /**
     * A click on an already selected tab does nothing; otherwise all tabs are cleared, the
     * matching page 0 to 4 is shown and that tab is marked.
     */
    private void handleClick(View view) {
        switch (view.getId()) {
            case edu.zenveza.learningmachineandroidapp.word.R.id.user_config_Btn://配置
                if (!configBtn.isSelected()) {
                    clearSelectedStates();
                    selectPage(0);
                    configBtn.setSelected(true);
                }
                break;
            case edu.zenveza.learningmachineandroidapp.word.R.id.user_accountManage_Btn://账号管理
                if (!accountManageBtn.isSelected()){
                    clearSelectedStates();
                    selectPage(1);
                    accountManageBtn.setSelected(true);
                }
                break;
            case edu.zenveza.learningmachineandroidapp.word.R.id.user_control_Btn://管控
                if (!controlBtn.isSelected()) {
                    clearSelectedStates();
                    selectPage(2);
                    controlBtn.setSelected(true);
                }
                break;
            case edu.zenveza.learningmachineandroidapp.word.R.id.about_axs_Btn://关于我们
                if (!aboutAxsBtn.isSelected()) {
                    clearSelectedStates();
                    selectPage(3);
                    aboutAxsBtn.setSelected(true);
                }
                break;
            case edu.zenveza.learningmachineandroidapp.word.R.id.about_problem_feedback_Btn://问题反馈
                if (!problemFeedbackBtn.isSelected()) {
                    clearSelectedStates();
                    selectPage(4);
                    problemFeedbackBtn.setSelected(true);
                }
                break;
            case edu.zenveza.learningmachineandroidapp.word.R.id.iv_back://返回
                finish();
                break;
            case edu.zenveza.learningmachineandroidapp.word.R.id.head_img://用户头像
                // Shows the avatar chooser overlay.
                this.userHeadMask.setVisibility(View.VISIBLE);
                break;
            case edu.zenveza.learningmachineandroidapp.word.R.id.headback://点击相机头像消失的区域
                this.userHeadMask.setVisibility(View.GONE);
                // Closing the chooser through headback also reloads name, ID and avatar from the
                // stored record.
                updateUserInfoViews();
                break;
            case edu.zenveza.learningmachineandroidapp.word.R.id.open_camera:
                // isFastClick drops rapid repeated taps before the camera or album flow starts.
                if (!AppUtils.isFastClick()) this.requestImageSource(true);
                break;
            case edu.zenveza.learningmachineandroidapp.word.R.id.open_album:
                if (!AppUtils.isFastClick()) this.requestImageSource(false);
                break;
            case edu.zenveza.learningmachineandroidapp.word.R.id.user_head_img:
                // A tap on the overlay itself closes it without a refresh.
                this.userHeadMask.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * All five tabs are cleared, controlBtn included even while it is hidden.
     */
    public final void clearSelectedStates() {
        configBtn.setSelected(false);
        accountManageBtn.setSelected(false);
        aboutAxsBtn.setSelected(false);
        controlBtn.setSelected(false);
        problemFeedbackBtn.setSelected(false);
    }
    /**
     * 切换页面
     */
    public final void selectPage(int index) {
        // false switches pages without the scroll animation.
        this.viewPager.setCurrentItem(index,false);
    }

    /**
     * Replaces userInfo with the current stored record and shows its nickname, or 未命名 when the
     * record is null, has no nickname, or holds JSON null there.
     */
    public void loadUserInfo() {
        try {
            this.userInfo = UserSession.getUserInfo(this.context);
            if (this.userInfo != null && this.userInfo.has("nickname") && !"null".equals(this.userInfo.getString("nickname")))
                this.userNameText.setText(this.userInfo.getString("nickname"));
            else this.userNameText.setText("未命名");
        } catch (JSONException e) {
            Log.e("AxsEdu", "exception", e);
        }
    }

    /**
     * Request code 0 is the camera request from onPermissionDialogClick: a grant opens the camera
     * at once, a denial shows a toast. Other codes, the storage request 1 included, go to the
     * superclass, so the album opens only on the next tap.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == 0) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) openCustomCamera();
            else Toast.makeText(this, "用户没有同意开启相机权限", Toast.LENGTH_SHORT).show();
        } else super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The camera needs CAMERA granted, otherwise explanation dialog type 1 is shown; the album
     * needs WRITE_EXTERNAL_STORAGE only below API 29 and opens directly on 29 and above.
     */
    public final void requestImageSource(boolean useCamera) {
        if (useCamera) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                this.showPermissionDialog(1);
            } else openCustomCamera();
            return;
        }

        if (Build.VERSION.SDK_INT < 29 && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            this.showPermissionDialog(2);
            return;
        }

        this.openAlbum();
    }


    public final void openCustomCamera() {
        Bundle extras = new Bundle();
        // Same flag that startCrop passes to the crop screen.
        extras.putString("flag", "userHeadSculpture");
        // Launched by class name through ActivityNavigator with the application context.
        ActivityNavigator.startActivity(getApplicationContext(), "com.ralvirix.camera.customCamera.CameraActivity", extras);
    }

    public void openAlbum() {
        // Request code 2; onActivityResult does not check the code and treats any OK result as a
        // picked image.
        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        this.startActivityForResult(intent, 2);
    }

    /**
     * Shows a non-cancelable explanation before asking the system for a permission: type 1
     * explains the camera, any other type the file permission.
     */
    public final void showPermissionDialog(int type) {
        if (this.permissionDialog != null) {
            if (this.permissionDialog.isShowing()) this.permissionDialog.dismiss();
            this.permissionDialog = null;
        }
        this.permissionDialog = new FullScreenDialog(this, edu.zenveza.learningmachineandroidapp.word.R.style.mydialog);
        // Back presses and outside taps cannot close it; only the cancel or submit buttons do.
        this.permissionDialog.setCancelable(false);
        this.permissionDialog.setContentView(edu.zenveza.learningmachineandroidapp.mine.R.layout.dialog_permission_explain);

        TextView title = this.permissionDialog.findViewById(edu.zenveza.learningmachineandroidapp.mine.R.id.dialog_permission_explain_tb_title);
        TextView content = this.permissionDialog.findViewById(edu.zenveza.learningmachineandroidapp.mine.R.id.dialog_permission_explain_tb_content);
        if (type == 1) {
            title.setText("申请相机权限说明");
            content.setText(this.getString(edu.zenveza.learningmachineandroidapp.user.R.string.app_name) + "需要通过获取相机权限来调用相机进行拍照");
        } else {
            title.setText("文件操作权限说明");
            content.setText(this.getString(edu.zenveza.learningmachineandroidapp.user.R.string.app_name) + "需要通过获取文件操作权限将图片保存到相册");
        }

        // One listener serves both buttons and carries the type, so submit knows which permission
        // to request.
        View.OnClickListener listener = view1 -> onPermissionDialogClick(type, view1);
        this.permissionDialog.findViewById(edu.zenveza.learningmachineandroidapp.mine.R.id.dialog_permission_explain_tv_cancel)
                .setOnClickListener(listener);
        this.permissionDialog.findViewById(edu.zenveza.learningmachineandroidapp.mine.R.id.dialog_permission_explain_tv_submit)
                .setOnClickListener(listener);

        this.permissionDialog.show();
    }

    /**
     * Cancel only closes the dialog; submit closes it and requests CAMERA with code 0 or
     * WRITE_EXTERNAL_STORAGE with code 1, both handled in onRequestPermissionsResult.
     */
    private void onPermissionDialogClick(int type, View view) {
        if (view.getId() == edu.zenveza.learningmachineandroidapp.mine.R.id.dialog_permission_explain_tv_cancel) {
            this.permissionDialog.dismiss();
        } else if (view.getId() == edu.zenveza.learningmachineandroidapp.mine.R.id.dialog_permission_explain_tv_submit) {
            this.permissionDialog.dismiss();
            if (type == 1) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 0);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        }
    }


    /**
     * Cancelled or failed results are ignored. API 19 and above resolves document URIs through
     * handlePickedImage; older versions read the data column directly.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) return;

        if (Build.VERSION.SDK_INT >= 19) handlePickedImage(data);
        else handleLegacyPickResult(data);
    }

    @TargetApi(19)
    public final void handlePickedImage(Intent data) {
        // Uses getData first and falls back to the first ClipData item; when neither is set,
        // nothing happens and no toast is shown.
        Uri uri = data.getData();
        if (uri != null) {
            String imagePath = this.getImagePath(uri);
            startCrop(imagePath);
        } else {
            ClipData clipData = data.getClipData();
            if (clipData != null) {
                uri = clipData.getItemAt(0).getUri();
                String imagePath = this.getImagePath(uri);
                startCrop(imagePath);
            }
        }
    }

    public final void handleLegacyPickResult(Intent data) {
        // On older versions the picker result is queried as it is for its data column.
        Uri uri = data.getData();
        String imagePath = this.getDataColumn(uri, null);
        startCrop(imagePath);
    }

    /**
     * Turns a picked URI into a file path, chosen by document authority or URI scheme; anything
     * unmatched returns null, which startCrop reports with a toast.
     */
    public final String getImagePath(Uri uri) {
        String imagePath = null;
        if (DocumentsContract.isDocumentUri(this, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                // Media document IDs look like image:123; the part after the colon becomes the
                // selection _id=123 on the external images table.
                String id = docId.split(":")[1];
                String selection = MediaStore.Images.Media._ID + "=" + id;
                imagePath = this.getDataColumn(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                // Download document IDs are parsed as a number and appended to the public
                // downloads URI; a non-numeric ID throws NumberFormatException.
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads" +
                        "/public_downloads"), Long.valueOf(docId));
                imagePath = this.getDataColumn(contentUri, null);
            } else if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                String[] split = docId.split(":");
                // An ID like primary:DCIM/a.jpg maps to the external storage directory plus
                // /DCIM/a.jpg; the volume name before the colon is not used.
                imagePath = Environment.getExternalStorageDirectory() + "/" + split[1];
            } else {
                String[] proj = {MediaStore.Images.Media.DATA};
                // Other document providers are queried for the DATA column; loadInBackground is
                // called directly, so it runs on this thread.
                CursorLoader loader = new CursorLoader(this.context, uri, proj, null, null, null);
                Cursor cursor = loader.loadInBackground();
                if (cursor != null) {
                    try {
                        int index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        cursor.moveToFirst();
                        imagePath = cursor.getString(index);
                    } finally {
                        // The cursor is closed even when the column lookup throws.
                        cursor.close();
                    }
                }
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            // Plain content URIs are queried directly; file URIs already carry the path.
            imagePath = this.getDataColumn(uri, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            imagePath = uri.getPath();
        }
        return imagePath;
    }

    /**
     * Queries all columns with the given selection and returns the DATA column of the first row,
     * or null when the cursor is null or empty; a result without a DATA column makes
     * getColumnIndexOrThrow throw IllegalArgumentException.
     */
    public final String getDataColumn(Uri uri, String selection) {
        String path = null;
        Cursor cursor = this.getContentResolver().query(uri, null, selection, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                path = cursor.getString(index);
            }
            cursor.close();
        }
        return path;
    }

    /**
     * A non-null path opens the crop screen by class name with the path, source type, flag and
     * enterMode; a null path only shows a failure toast.
     */
    public final void startCrop(String imagePath) {
        if (imagePath != null) {
            Bundle bundle = new Bundle();
            bundle.putString("imagePath", imagePath);
            bundle.putString("type", "album");

            bundle.putString("flag", "userHeadSculpture");

            bundle.putBoolean("enterMode", true);

            ActivityNavigator.startActivity(getApplicationContext(), "com.ralvirix.camera.crop.CropActivity", bundle);
        } else AppUtils.showToast(this, "获取图片失败");
    }

    public void postSmegmaVisibility(Boolean visibility) {
        // Needs a non-null handler, so it can only run between the handler's creation in onCreate
        // and onDestroy; the Boolean travels in msg.obj to code 8.
        Message msg = this.handler.obtainMessage(8);
        msg.obj = visibility;
        this.handler.sendMessage(msg);
    }
}
