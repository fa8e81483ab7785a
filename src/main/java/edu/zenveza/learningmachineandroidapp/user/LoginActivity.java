/*
 * Drives the login screen: one layout whose fields the switchTo methods show, hide and relabel
 * according to loginType, which covers OTP login, password login, registration, forgot password
 * and change password. Button and keyboard actions all lead into tryLogin. It checks the visible
 * fields in a fixed order, asks for agreement to the service terms through a dialog, and then
 * sends one V3ApiClient request for the current mode. Every view change made from a network
 * callback is wrapped in runOnUiThread. Successful logins store tokens and user data, then open
 * grade selection or the main screen; OpenInstall channel data is collected only after the user
 * agrees in register mode.
 */
package edu.zenveza.learningmachineandroidapp.user;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.fm.openinstall.OpenInstall;
import com.fm.openinstall.listener.AppInstallAdapter;
import com.fm.openinstall.listener.AppWakeUpAdapter;
import com.fm.openinstall.model.AppData;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import app.cache.FullScreenDialog;
import app.prefs.UserSession;
import app.account.LoginInputValidator;
import app.util.AppUtils;
import app.wechat.WechatAuth;
import app.wechat.api.WxApiHolder;
import app.wechat.share.WxShare;
import app.net.config.TokenStore;
import app.net.v3.ResponseMeta;
import app.net.v3.V3ApiClient;

import edu.zenveza.learningmachineandroidapp.R;
import edu.zenveza.learningmachineandroidapp.usernewactivity.MineSelectGradeActivity;

import org.greenrobot.eventbus.EventBus;

import app.update.ActivityNavigator;
import app.update.AppStringRes;
import app.update.TextbookManager;
import app.update.CodeCountDownTimer;
import app.update.ServerConfig;
import app.update.util.event.LoginEvent;
import app.feedback.FloatMenu;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    private static final String TAG = "LoginActivity";
    /**
     * Set to this in onCreate before initview runs, because the watchers, click handlers and
     * network callbacks use it for toasts and intents.
     */
    private Context context;
    private ImageView ivLoginType;
    private EditText etLoginPhoneNumber;
    private EditText etPromoterPhoneNumber;
    private EditText etLoginOtp;
    private EditText etLoginPwd;
    private EditText etChangePwd;
    private TextView btnGetOtp;
    private TextView btnLogin;
    private ViewGroup vgEula;
    private CheckBox ivEula;
    private ImageView btnLoginPwdOtp;
    private TextView tvLoginPwdOtp;
    private TextView tvPwdHint;
    private ImageView btnPwdVisible;
    private ImageView btnLoginWechat;
    private TextView tvRegisterAccount;
    private TextView tvForgetPwd;
    private ImageView btnChangePwdVisible;
    /**
     * Terms-agreement dialog, built on first use in DialogShow and reused afterwards, so its span
     * text and listeners are set up only once.
     */
    private Dialog dialog;
    /** 注册时是否免短信验证码（仅用密码注册） */
    private boolean registerNoSms = true;

    /**
     * Current mode, one of the five constants below. Every switchTo method sets it first;
     * tryLogin, sendOtpCode, getVerifyCode and the back button branch on it.
     */
    private int loginType = LOGIN_TYPE_OTP;
    public static final int LOGIN_TYPE_OTP = 0;
    public static final int LOGIN_TYPE_PWD = 1;
    public static final int LOGIN_TYPE_REGISTER = 2;
    public static final int LOGIN_TYPE_FORGOT_PWD = 3;
    public static final int LOGIN_TYPE_CHANGE_PWD = 4;

    /**
     * Stays true until OpenInstall is started from toggleEula or from the dialog's agree button in
     * register mode, which keeps openInstall to one call per activity instance. register also
     * reads it, so a registration is reported only when that start happened.
     */
    private boolean mFirstAgreements = true;
    /**
     * Set by tryLogin when it stops for missing agreement. The agree button clears it and runs
     * tryLogin again; the decline button clears it without retrying.
     */
    private boolean mPendingLoginAfterAgree = false;
    /**
     * Both adapters pass their results to the same parser, and onDestroy drops both references.
     */
    private AppWakeUpAdapter mWakeUpAdapter = new AppWakeUpAdapter() {
        @Override
        public void onWakeUp(AppData appData) {
            //获取渠道数据
            parseAppData(appData);
        }
    };

    private AppInstallAdapter mInstallAdapter = new AppInstallAdapter() {
        @Override
        public void onInstall(AppData appData) {
            //获取渠道数据
            parseAppData(appData);
        }
    };

    //解析 OpenInstall 渠道数据
    private void parseAppData(AppData data) {
        // Builds a JSON object from only the non-empty values: channel c1 with empty data gives
        // {"channel_code":"c1"}. When both values are empty nothing is saved.
        String channelCode = data.getChannel();
        Log.i(TAG, "channelCode = " + channelCode);
        String bindData = data.getData();
        Log.i(TAG, "bindData = " + bindData);
        if (!TextUtils.isEmpty(channelCode) || !TextUtils.isEmpty(bindData)) {
            JSONObject channelData = new JSONObject();
            try {
                if(!TextUtils.isEmpty(channelCode))
                    channelData.put("channel_code", channelCode);
                if(!TextUtils.isEmpty(bindData))
                    channelData.put("bind_data", bindData);
                Log.i(TAG, "saved channelData = " + channelData);
                UserSession.saveChannelData(this, channelData);
            } catch (JSONException e) {
                Log.e("AxsEdu", "exception", e);
            }
        }
    }
    /**
     * Turns the #-delimited segments of showContent into blue clickable spans over sourceContent.
     * Each segment is located in sourceContent with indexOf, so only its first occurrence gets a
     * span. In the terms dialog, 《用户服务协议》 starts at index 5, after five leading characters, and is
     * 8 characters long, so its span covers 5 to 13.
     */
    private SpannableString setTextView(String sourceContent,String showContent,TextView mTvWelcomeTips){
        // The group captures one or more characters that are neither # nor |, between two # signs.
        String regex = "#([^\\#|]+)#";
        Pattern pattern = Pattern.compile(regex);
        SpannableString spanString = new SpannableString(sourceContent);
        Matcher m0 = pattern.matcher(showContent);
        // This first find only tests whether any segment exists, so that link clicks get enabled.
        // reset rewinds the matcher so the loop below starts from the first segment instead of
        // skipping it.
        if (m0.find()) {
            mTvWelcomeTips.setMovementMethod(LinkMovementMethod.getInstance());
            m0.reset();//如果没find()，则必须reset()后再次find()
        }
        while (m0.find()) {
            final String content = m0.group(1);
            int startPos = sourceContent.indexOf(content);
            int endPos = startPos + content.length();
            spanString.setSpan(new ForegroundColorSpan(Color.BLUE), startPos,
                    endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // A click opens the policy screen chosen by the captured text, so a segment matching
            // none of the three cases gets colour but no action. isFastClick drops repeated taps.
            spanString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    switch (content) {
                        case "《用户服务协议》":
                            if (!AppUtils.isFastClick()) {
                                Intent intent = new Intent(context, UserServiceAgreementActivity.class);
                                startActivity(intent);
                            }
                            break;
                        case "《儿童隐私政策》":
                            if (!AppUtils.isFastClick()) {
                                Intent intent2 = new Intent(context, ChildPrivacyPolicyActivity.class);
                                startActivity(intent2);
                            }
                            break;
                        case "《隐私政策》":
                            if (!AppUtils.isFastClick()) {
                                Intent intent3 = new Intent(context, PrivacyPolicyActivity.class);
                                startActivity(intent3);
                            }

                            break;
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // Draws the link in the textblue colour and removes the underline.
                    ds.setColor(getColor(R.color.textblue));
                    ds.setUnderlineText(false);
                }
            }, startPos,
                    endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        }
        return spanString;
    }
    /**
     * Only forwards to DialogShow; callers that want the login to resume after agreement set
     * mPendingLoginAfterAgree before calling it.
     */
    private void NoAgreeProduce() {
        DialogShow();
    }
    private void DialogShow(){
        // Wrapped in runOnUiThread, so it can be called from any thread.
        runOnUiThread(() -> {
            // The dialog is built once; later calls show the same instance again with its text and
            // listeners already in place.
            if (null == dialog) {
                dialog = new FullScreenDialog(this, R.style.mydialog);
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.dialog_limit);
                TextView tvDialogPrivacy = dialog.findViewById(R.id.dialog_user_privacy_content);
                // The link segments between # in showText must appear word for word in sourceText,
                // because setTextView finds their positions there with indexOf.
                String sourceText="阅读完整的《用户服务协议》《儿童隐私政策》及《隐私政策》了解详细内容。";
                String showText="阅读完整的#《用户服务协议》#、#《儿童隐私政策》#及#《隐私政策》#了解详细内容。";
                tvDialogPrivacy.setText(setTextView(sourceText,showText,tvDialogPrivacy));
                // A transparent highlight removes the tint that LinkMovementMethod paints over a
                // tapped span.
                tvDialogPrivacy.setHighlightColor(Color.TRANSPARENT);
                View.OnClickListener mLoadLimit = view -> {
                    if (view.getId() == R.id.dialog_user_privacy_no_agree) {
                        mPendingLoginAfterAgree = false;
                        dialog.dismiss();
                    } else if (view.getId() == R.id.dialog_user_privacy_agree) {
                        // Agreeing records consent, starts OpenInstall the first time in register
                        // mode, ticks the terms box and, if tryLogin was waiting, runs it again
                        // 200 ms later.
                        UserSession.setPrivacyAgreed(LoginActivity.this, true);
                        if (loginType == LOGIN_TYPE_REGISTER && (mFirstAgreements)) {
                            mFirstAgreements = false;
                            openInstall();
                        }
                        ivEula.setChecked(true);
                        updateEulaA11y();
                        dialog.dismiss();
                        if (mPendingLoginAfterAgree) {
                            mPendingLoginAfterAgree = false;
                            if (vgEula != null) {
                                // Posted on vgEula's message queue, so the retry runs after this
                                // click handler has returned.
                                vgEula.postDelayed(LoginActivity.this::tryLogin, 200L);
                            }
                        }
                    }
                };
                dialog.findViewById(R.id.dialog_user_privacy_no_agree).setOnClickListener(mLoadLimit);
                dialog.findViewById(R.id.dialog_user_privacy_agree).setOnClickListener(mLoadLimit);
                dialog.show();
            } else {
                dialog.show();
            }
        });

    }
    /**
     * Shared by the forgot-password and change-password success paths. Clearing the stored user
     * info and switching to password mode makes the user sign in again with the new password.
     */
    private void changePwdSuccess() {
        Toast.makeText(context, "密码修改成功", Toast.LENGTH_SHORT).show();
        UserSession.clearUserInfo(context);
        switchToPwd();
    }

    /**
     * Checks that the WeChat package is usable before asking WechatAuth to launch authorization. A
     * false result from sendWechatAuth gives its own toast.
     */
    final void startWechatLogin() {
        if (!isWechatUsable()) {
            Toast.makeText(this, AppStringRes.WECHAT_UNAVAILABLE, Toast.LENGTH_SHORT).show();
            return;
        }
        boolean launched = WechatAuth.sendWechatAuth(this);
        if (!launched) {
            Toast.makeText(this, "无法启动微信，请确认微信已登录", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Hides the WeChat button. onCreate calls this after initview, so the button's click handler
     * is attached but the button is not shown.
     */
    private void setupWechatLoginEntry() {
        try {
            if (btnLoginWechat != null) btnLoginWechat.setVisibility(View.GONE);
        } catch (Throwable ignored) {}
    }

    /**
     * Returns true only when com.tencent.mm is installed, its ApplicationInfo is not disabled, and
     * its enabled setting is none of the three disabled states. getPackageInfo throws when the
     * package is absent, and any Throwable here ends in false.
     */
    private boolean isWechatUsable() {
        try {
            PackageInfo pi = getPackageManager().getPackageInfo("com.tencent.mm", 0);
            if (pi == null) return false;
            if (pi.applicationInfo != null && !pi.applicationInfo.enabled) return false;
            int enabledSetting = getPackageManager().getApplicationEnabledSetting("com.tencent.mm");
            return enabledSetting != PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                    && enabledSetting != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                    && enabledSetting != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private void autoLoginForTest() {
        try {
            if (btnLoginPwdOtp != null) btnLoginPwdOtp.performClick(); // 切换到密码登录
            if (etLoginPwd != null) {
                etLoginPwd.setText("");
            }
            if (etLoginPhoneNumber != null) {
                etLoginPhoneNumber.setText("");
            }
            if (ivEula != null) ivEula.setChecked(true);
            if (btnLogin != null) btnLogin.postDelayed(btnLogin::performClick, 800);
        } catch (Exception e) {
            Log.w(TAG, "autoLoginForTest failed", e);
        }
    }

    /** Constrain the login content area inside the visible region (above the keypad). */
    private void applyImeShift() {
        // Needs setContentView to have run. If either view or the content root is missing, the
        // layout is left as it is.
        final ScrollView scroll = findViewById(R.id.login_scroll);
        final View content = findViewById(R.id.login_content);
        if (scroll == null || content == null) return;
        final android.view.View root = findViewById(android.R.id.content);
        if (root == null) return;
        // The listener recalculates margins on each insets dispatch, for example when the keyboard
        // opens or closes; requestApplyInsets asks for a first dispatch.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> applyImeInset(scroll, content, v, insets));
        ViewCompat.requestApplyInsets(root);
    }

    /** Guarantee min touch size + readable color for the login buttons and links. */
    private void applyA11yFix() {
        try {
            // Converts dp to pixels, rounding half up. At density 2.625, 48 dp is 126.0 px and 44
            // dp is 115.5 px; adding 0.5 and casting to int gives 126 and 116.
            float d = getResources().getDisplayMetrics().density;
            int btnH = (int) (48 * d + 0.5f);   // main buttons >= 48dp
            int linkH = (int) (44 * d + 0.5f);  // text links >= 44dp
            // Each view gets a minimum height and also a fixed layout height through forceHeight,
            // so it ends up exactly that tall, not merely at least that tall.
            if (btnGetOtp != null) { btnGetOtp.setMinimumHeight(btnH); forceHeight(btnGetOtp, btnH); }
            if (btnLogin != null) { btnLogin.setMinimumHeight(btnH); forceHeight(btnLogin, btnH); }
            if (tvRegisterAccount != null) { tvRegisterAccount.setMinimumHeight(linkH); forceHeight(tvRegisterAccount, linkH); }
            if (tvForgetPwd != null) { tvForgetPwd.setMinimumHeight(linkH); forceHeight(tvForgetPwd, linkH); }
            if (tvLoginPwdOtp != null) {
                // Only the text colour of the mode-switch link changes here; the colour value has
                // full alpha.
                tvLoginPwdOtp.setTextColor(android.graphics.Color.parseColor("#FF26578A")); // opaque
            }
        } catch (Throwable t) {
            // Failures are logged and not rethrown, so onCreate continues.
            android.util.Log.w("AxsEdu", "applyA11yFix failed", t);
        }
    }

    /**
     * Sets an exact layout height in pixels, replacing values such as wrap_content.
     * setLayoutParams is called only when the height changes, which avoids an extra layout pass;
     * views without layout params are left alone.
     */
    private void forceHeight(android.view.View v, int h) {
        try {
            android.view.ViewGroup.LayoutParams lp = v.getLayoutParams();
            if (lp != null && lp.height != h) { lp.height = h; v.setLayoutParams(lp); }
        } catch (Throwable t) {
            android.util.Log.w("AxsEdu", "forceHeight failed", t);
        }
    }

    /**
     * Looks up the views and attaches their listeners. It must run after setContentView and after
     * context is assigned. The intent check near the end can replace the default OTP starting
     * mode.
     */
    private void initview() {
        ivLoginType = findViewById(R.id.iv_login_type);
        etLoginPhoneNumber = findViewById(R.id.et_login_phone_number);
        etLoginPhoneNumber.setImeOptions(EditorInfo.IME_ACTION_NEXT);//键盘上的下一项键
        etLoginPhoneNumber.setSingleLine(true);//防回车
        etPromoterPhoneNumber = findViewById(R.id.et_login_promoter_phone_number);
        // One watcher serves both phone fields and caps each at 11 characters.
        TextWatcher phoneWatcher = new TextWatcher() {
            private final int phoneNumberCount = 11;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count is the number of characters inserted by this one change, so focus is
                // dropped only when 11 or more arrive at once, as with a paste. Comparing s by
                // identity with the promoter field's Editable decides which field loses focus.
                if (count >= phoneNumberCount) {
                    (s == etPromoterPhoneNumber.getText() ? etPromoterPhoneNumber : etLoginPhoneNumber).clearFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Removes anything past 11 characters: with 13 characters, delete(11, 13) leaves
                // the first 11. Editing s here fires the watcher again with the shortened text.
                // The shortened text is then checked, and a toast reports a bad format.
                if(s.length() >= phoneNumberCount){
                    s.delete(phoneNumberCount, s.length());
                    if (!LoginInputValidator.isPhoneNumber(s.toString())) {
                        Toast.makeText(
                                context,
                                "手机号格式错误",
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                }
            }
        };
        etLoginPhoneNumber.addTextChangedListener(phoneWatcher);
        etPromoterPhoneNumber.addTextChangedListener(phoneWatcher);
        etLoginOtp = findViewById(R.id.et_login_otp);
        etLoginPwd = findViewById(R.id.et_login_pwd);
        etLoginPwd.setImeOptions(EditorInfo.IME_ACTION_DONE);//键盘上的完成键
        etLoginPwd.setSingleLine(true);//防回车
        // Done, Next or an Enter key hides the keyboard, clears focus and submits. Any other
        // action returns false, so the default handling runs.
        etLoginPwd.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_ACTION_NEXT
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) imm.hideSoftInputFromWindow(etLoginPwd.getWindowToken(), 0);
                etLoginPwd.clearFocus();
                tryLogin();
                return true;
            }
            return false;
        });
        etChangePwd = findViewById(R.id.et_change_pwd);
        btnGetOtp = findViewById(R.id.btn_get_otp);
        btnLogin = findViewById(R.id.btn_login);
        vgEula = findViewById(R.id.ll_eula);
        ivEula = findViewById(R.id.iv_eula);
        // 勾选状态变化时同步无障碍描述
        ivEula.setOnCheckedChangeListener((b, c) -> updateEulaA11y());
        // 点击整个 vgEula 区域：翻转勾选状态
        vgEula.setOnClickListener(v -> toggleEula());
        // 手动同步一次 contentDescription
        updateEulaA11y();
        {
            // When ServerConfig returns a notice, it is shown 400 ms later. The runnable skips the
            // dialog if the activity is finishing or destroyed by then, and any error while
            // showing it is swallowed.
            String __notice = ServerConfig.consumeStartupNotice(LoginActivity.this);
            if (__notice != null) {
                vgEula.postDelayed(() -> {
                    if (LoginActivity.this.isFinishing() || LoginActivity.this.isDestroyed()) return;
                    try {
                        new android.app.AlertDialog.Builder(LoginActivity.this)
                                .setTitle("服务器已切换")
                                .setMessage(__notice)
                                .setPositiveButton("知道了", null)
                                .show();
                    } catch (Throwable ignored) {}
                }, 400);
            }
        }
        // 输入框聚焦时，把登录按钮滚入可视区
        final ScrollView loginScroll = findViewById(R.id.login_scroll);
        // Acts only when a field gains focus. After 300 ms it scrolls so btnLogin's bottom sits 24
        // px above the scroll view's bottom edge: a button bottom of 1500 and a scroll height of
        // 900 give 624, and a negative target is clamped to 0.
        View.OnFocusChangeListener loginFocusScroll = (v, hasFocus) -> {
            if (!hasFocus || loginScroll == null || btnLogin == null) return;
            loginScroll.postDelayed(() -> {
                int contentH = loginScroll.getHeight();
                int btnBottom = btnLogin.getBottom();
                loginScroll.smoothScrollTo(0, Math.max(0, btnBottom - contentH + 24));
            }, 300);
        };
        etLoginPhoneNumber.setOnFocusChangeListener(loginFocusScroll);
        etLoginPwd.setOnFocusChangeListener(loginFocusScroll);

        etLoginOtp.setImeOptions(EditorInfo.IME_ACTION_DONE);
        etLoginOtp.setSingleLine(true);
        // Unlike the password field, any editor action here, whatever its id, hides the keyboard
        // and submits, and the event is always consumed.
        etLoginOtp.setOnEditorActionListener((v, actionId, event) -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(etLoginOtp.getWindowToken(), 0);
            etLoginOtp.clearFocus();
            tryLogin();
            return true;
        });
        btnLoginPwdOtp = findViewById(R.id.btn_login_pwd_otp);
        tvLoginPwdOtp = findViewById(R.id.tv_login_pwd_otp);
        tvPwdHint = findViewById(R.id.tv_pwd_hint);
        btnPwdVisible = findViewById(R.id.btn_pwd_visible);
        btnLoginWechat = findViewById(R.id.btn_login_wechat);
        btnChangePwdVisible = findViewById(R.id.btn_change_pwd_visible);
        // 密码登录 / 验证码登录切换
        View.OnClickListener pwdOtpSwitch = v -> {
            // Toggles only between password and OTP login, and moves forgot-password mode to
            // password login; register and change-password modes ignore the click.
            if (loginType == LOGIN_TYPE_PWD) {
                switchToOtp();
            } else if (loginType == LOGIN_TYPE_OTP || loginType == LOGIN_TYPE_FORGOT_PWD) {
                switchToPwd();
            }
        };
        btnLoginPwdOtp.setOnClickListener(pwdOtpSwitch);
        tvLoginPwdOtp.setOnClickListener(pwdOtpSwitch);
        tvRegisterAccount = findViewById(R.id.tv_register_account);
        tvForgetPwd = findViewById(R.id.tv_forget_pwd);
        // 若存在调试预填类则通过反射调用
        try { Class.forName("edu.zenveza.learningmachineandroidapp.user.DebugLoginPrefill").getMethod("apply", android.app.Activity.class).invoke(null, LoginActivity.this); } catch (Throwable ignored) {}
        // Runs after tvRegisterAccount and tvForgetPwd are looked up, because it resizes them as
        // well.
        applyA11yFix();
        // Back returns from register and forgot-password modes to password login; in every other
        // mode it closes the activity.
        findViewById(R.id.iv_back).setOnClickListener(v -> {
            if (loginType == LOGIN_TYPE_REGISTER
                    || loginType == LOGIN_TYPE_FORGOT_PWD) {
                switchToPwd();
            } else {
                finish();
            }
        });
        tvRegisterAccount.setOnClickListener(v -> switchToRegister());
        tvForgetPwd.setOnClickListener(v -> switchToForgotPwd());
        btnGetOtp.setOnClickListener(v -> sendOtpCode());
        btnLogin.setOnClickListener(v -> tryLogin());
        btnPwdVisible.setOnClickListener(v -> switchPwdVisible());
        btnChangePwdVisible.setOnClickListener(v -> switchChangePwdVisible());
        // These three links open the policy screens directly, without the fast-click guard that
        // the dialog spans use.
        findViewById(R.id.user_service_agreement).setOnClickListener(v -> {
            startActivity(new Intent(context, UserServiceAgreementActivity.class));
        });
        findViewById(R.id.privacy_policy).setOnClickListener(v -> {
            startActivity(new Intent(context, PrivacyPolicyActivity.class));
        });
        findViewById(R.id.child_privacy_policy).setOnClickListener(v -> {
            startActivity(new Intent(context, ChildPrivacyPolicyActivity.class));
        });

        // Only the presence of a string extra matters, not its value. change_password is checked
        // first, so it wins when both extras are present.
        if (null != getIntent().getStringExtra("change_password")) {
            switchToChangePwd();
        } else if (null != getIntent().getStringExtra("forgot_password")) {
            switchToForgotPwd();
        }
        // Sends the authorization request only when WxShare.isInstalled passes; otherwise it shows
        // the hint string.
        btnLoginWechat.setOnClickListener(view -> {
            if (WxShare.isInstalled(context)) {
                sendAuthWX();
            } else {
                AppUtils.showToast(this, getString(R.string.wechat_hint));
            }
        });
    }

    private boolean roleSwitch() {
        return app.util.UserSession.isRoleSwitchEnabled();
    }

    /**
     * Rebuilds the password-login layout from any mode. It clears the OTP and password fields,
     * restores the phone field and mode switch that other modes hide, and hides the
     * change-password widgets. restoreForgetPwdEntry is needed because applyRegisterMode rewrites
     * that link's text and listener.
     */
    private void switchToPwd() {
        loginType = LOGIN_TYPE_PWD;
        // The switch icon's selected state marks password mode; switchToOtp clears it.
        btnLoginPwdOtp.setSelected(true);
        tvLoginPwdOtp.setText("验证码登录");
        btnGetOtp.setVisibility(View.GONE);
        etLoginOtp.setText("");
        etLoginOtp.setVisibility(View.GONE);
        etLoginPwd.setVisibility(View.VISIBLE);
        etLoginPwd.setText("");
        etLoginPwd.setHint("请输入密码");
        vgEula.setVisibility(View.VISIBLE);
        tvPwdHint.setVisibility(View.GONE);
        ivLoginType.setImageResource(R.mipmap.ic_login_type_pwd);
        btnPwdVisible.setVisibility(View.VISIBLE);
        etPromoterPhoneNumber.setVisibility(View.GONE);
        tvRegisterAccount.setVisibility(View.VISIBLE);
        tvForgetPwd.setVisibility(View.VISIBLE);
        btnLogin.setText("登录");
        btnLoginPwdOtp.setVisibility(View.VISIBLE);
        tvLoginPwdOtp.setVisibility(View.VISIBLE);
        etLoginPhoneNumber.setVisibility(View.VISIBLE);
        etChangePwd.setVisibility(View.GONE);
        btnChangePwdVisible.setVisibility(View.GONE);
        restoreForgetPwdEntry();
    }

    /**
     * Called only from the switch link in password mode. It shows the OTP widgets and leaves the
     * phone field and the other views that password mode already set.
     */
    private void switchToOtp() {
        loginType = LOGIN_TYPE_OTP;
        btnLoginPwdOtp.setSelected(false);
        tvLoginPwdOtp.setText("密码登录");
        ivLoginType.setImageResource(R.mipmap.ic_login_type_otp);
        btnGetOtp.setVisibility(View.VISIBLE);
        etLoginOtp.setVisibility(View.VISIBLE);
        etLoginPwd.setVisibility(View.GONE);
        etPromoterPhoneNumber.setVisibility(View.GONE);
        etLoginPwd.setText("");
        tvPwdHint.setVisibility(View.GONE);
        btnPwdVisible.setVisibility(View.GONE);
        vgEula.setVisibility(View.VISIBLE);
        tvRegisterAccount.setVisibility(View.VISIBLE);
        tvForgetPwd.setVisibility(View.VISIBLE);
        btnLogin.setText("登录");
        restoreForgetPwdEntry();
    }

    /**
     * Gives the link back its forgot-password text, colour and listener after register mode reused
     * it; failures are only logged.
     */
    private void restoreForgetPwdEntry() {
        try {
            if (tvForgetPwd == null) return;
            tvForgetPwd.setText("忘记密码");
            tvForgetPwd.setTextColor(android.graphics.Color.parseColor("#FF26578A"));
            tvForgetPwd.setOnClickListener(v -> switchToForgotPwd());
        } catch (Throwable t) {
            Log.w(TAG, "restore forget entry failed", t);
        }
    }

    private void sendVerifyCodeSuccess() {
        etLoginOtp.requestFocus();
        Toast.makeText(context, "验证码发送成功", Toast.LENGTH_SHORT).show();
    }

    /**
     * Validates before requesting a code. OTP and register modes need the terms box ticked;
     * otherwise the agreement dialog opens without queuing a retry.
     */
    private void sendOtpCode() {
        if (AppUtils.isFastClick()) return;
        if ((loginType == LOGIN_TYPE_OTP || loginType == LOGIN_TYPE_REGISTER) && !ivEula.isChecked()) {
            NoAgreeProduce();
            return;
        }
        String phoneNumber = etLoginPhoneNumber.getText().toString().trim();
        // A visible phone field passes when LoginInputValidator accepts it or when it is 1
        // followed by ten digits, for example 13800000000. Otherwise the message depends on
        // whether the text looks like an account id, which cannot receive SMS codes.
        if (etLoginPhoneNumber.getVisibility() == View.VISIBLE
                && !LoginInputValidator.isPhoneNumber(phoneNumber)
                && !phoneNumber.matches("^1\\d{10}$")) {
            String msg = LoginInputValidator.isAccountId(phoneNumber)
                    ? "该账号不支持短信验证码，请用密码登录"
                    : "请输入正确的手机号";
            Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show();
            return;
        }
        // 手机号输入框隐藏时，取已登录用户的手机号
        if (etLoginPhoneNumber.getVisibility() != View.VISIBLE) {
            String savedPhone = "";
            try {
                JSONObject userInfo = UserSession.getUserInfo(context);
                phoneNumber = userInfo == null ? "" : userInfo.optString("phoneNumber", "");
                if (phoneNumber != null && !"null".equalsIgnoreCase(phoneNumber.trim())) {
                    savedPhone = phoneNumber;
                }
                phoneNumber = savedPhone.trim();
            } catch (Throwable t) {
                phoneNumber = savedPhone;
                Log.w("AxsEdu", "read phoneNumber failed", t);
            }
        }
        getVerifyCode(phoneNumber);
    }

    /**
     * Every entry into register mode starts as password-only registration. applyRegisterMode sets
     * the OTP widgets, the hint and the toggle link before the shared register fields are shown.
     */
    private void switchToRegister() {
        loginType = LOGIN_TYPE_REGISTER;
        ivLoginType.setImageResource(R.mipmap.ic_login_type_register);

        // 默认仅密码注册
        registerNoSms = true;
        applyRegisterMode();

        etLoginPwd.setVisibility(View.VISIBLE);
        etLoginPwd.setText("");
        etLoginPwd.setHint("请输入密码（6-20位字母或数字）");
        btnPwdVisible.setVisibility(View.VISIBLE);
        btnLogin.setText("确定");
        vgEula.setVisibility(View.VISIBLE);
        etPromoterPhoneNumber.setVisibility(View.VISIBLE);
        tvRegisterAccount.setVisibility(View.GONE);
        btnLoginPwdOtp.setVisibility(View.GONE);
        tvLoginPwdOtp.setVisibility(View.GONE);
    }

    /** 注册模式：按 registerNoSms 切换是否显示验证码输入框与相关按钮。 */
    private void applyRegisterMode() {
        // With registerNoSms true, smsMode is false: the OTP field and the send button are hidden,
        // any typed code is cleared so it does not reappear after toggling back, and the link
        // offers SMS registration instead.
        final boolean smsMode = !registerNoSms;
        etLoginOtp.setVisibility(smsMode ? View.VISIBLE : View.GONE);
        btnGetOtp.setVisibility(smsMode ? View.VISIBLE : View.GONE);
        if (!smsMode) etLoginOtp.setText("");
        tvPwdHint.setVisibility(View.VISIBLE);
        tvPwdHint.setText("密码须为 6-20 位字母或数字");
        tvPwdHint.setOnClickListener(null);
        if (tvForgetPwd != null) {
            tvForgetPwd.setVisibility(View.VISIBLE);
            tvForgetPwd.setText(smsMode ? "改用免短信注册" : "改用短信验证码注册");
            tvForgetPwd.setTextColor(android.graphics.Color.parseColor("#FF26578A"));
            // Re-binds the link on every call. The handler flips the mode and applies it again,
            // and does nothing if another mode is active.
            tvForgetPwd.setOnClickListener(v -> {
                if (loginType != LOGIN_TYPE_REGISTER) return;
                registerNoSms = !registerNoSms;
                applyRegisterMode();
            });
        }
    }

    /**
     * Shows the phone, OTP and new-password fields, and hides the register link, the forgot link
     * and the mode switch. tvPwdHint becomes visible with whatever text it last held.
     */
    private void switchToForgotPwd() {
        loginType = LOGIN_TYPE_FORGOT_PWD;
        ivLoginType.setImageResource(R.mipmap.ic_login_type_forgot_pwd);
        etLoginOtp.setVisibility(View.VISIBLE);
        etLoginOtp.setText("");
        btnGetOtp.setVisibility(View.VISIBLE);
        etLoginPwd.setVisibility(View.VISIBLE);
        etPromoterPhoneNumber.setVisibility(View.GONE);
        etLoginPwd.setText("");
        etLoginPwd.setHint("请输入新密码");
        tvPwdHint.setVisibility(View.VISIBLE);
        btnPwdVisible.setVisibility(View.VISIBLE);
        btnLogin.setText("确定");
        tvRegisterAccount.setVisibility(View.GONE);
        tvForgetPwd.setVisibility(View.GONE);
        btnLoginPwdOtp.setVisibility(View.GONE);
        tvLoginPwdOtp.setVisibility(View.GONE);
    }

    /**
     * Hides the phone, OTP and terms views, so tryLogin skips the phone and agreement checks.
     * etLoginPwd holds the old password and etChangePwd the new one.
     */
    private void switchToChangePwd() {
        loginType = LOGIN_TYPE_CHANGE_PWD;
        ivLoginType.setImageResource(R.mipmap.ic_login_type_change_pwd);
        etLoginPhoneNumber.setVisibility(View.GONE);
        etLoginOtp.setVisibility(View.GONE);
        btnGetOtp.setVisibility(View.GONE);
        vgEula.setVisibility(View.GONE);
        btnLoginPwdOtp.setVisibility(View.GONE);
        tvLoginPwdOtp.setVisibility(View.GONE);
        etPromoterPhoneNumber.setVisibility(View.GONE);
        etLoginPwd.setVisibility(View.VISIBLE);
        etChangePwd.setVisibility(View.VISIBLE);
        tvPwdHint.setVisibility(View.VISIBLE);
        btnPwdVisible.setVisibility(View.VISIBLE);
        btnChangePwdVisible.setVisibility(View.VISIBLE);
        tvRegisterAccount.setVisibility(View.GONE);
        tvForgetPwd.setVisibility(View.GONE);
        btnLogin.setText("确定");
    }

    /**
     * The icon's selected state is the visibility flag. After the transformation method is
     * swapped, setSelection moves the cursor to the end of the text.
     */
    private void switchPwdVisible() {
        boolean showPwd = !btnPwdVisible.isSelected();
        btnPwdVisible.setSelected(showPwd);
        if (showPwd) {
            etLoginPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            etLoginPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        etLoginPwd.setSelection(etLoginPwd.length());
    }

    /**
     * Same toggle as switchPwdVisible, but for the new-password field and its own icon.
     */
    private void switchChangePwdVisible() {
        boolean showPwd = !btnChangePwdVisible.isSelected();
        btnChangePwdVisible.setSelected(showPwd);
        if (showPwd) {
            etChangePwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            etChangePwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        etChangePwd.setSelection(etChangePwd.length());
    }

    /**
     * Tapping anywhere on the agreement row flips the checkbox. Ticking it in register mode for
     * the first time starts OpenInstall, the same as the dialog's agree button.
     */
    private void toggleEula() {
        ivEula.setChecked(!ivEula.isChecked());
        updateEulaA11y();
        if (loginType == LOGIN_TYPE_REGISTER && ivEula.isChecked() && mFirstAgreements) {
            mFirstAgreements = false;
            openInstall();
        }
    }

    /** 按勾选状态更新协议区域的无障碍描述 */
    private void updateEulaA11y() {
        // The row and the checkbox get the same description, so either one announces the current
        // state when it has focus.
        if (vgEula == null) return;
        String desc = (ivEula != null && ivEula.isChecked())
                ? "我已阅读并同意用户服务协议与隐私政策：已勾选"
                : "我已阅读并同意用户服务协议与隐私政策：未勾选，点一下即可勾选";
        vgEula.setContentDescription(desc);
        if (ivEula != null) ivEula.setContentDescription(desc);
    }

    /**
     * Single entry point for the submit button, the keyboard actions and the retry after
     * agreement. Checks run in order and stop at the first failure with a toast: phone, OTP,
     * password, password rules, change-password rules, and agreement last, so input errors appear
     * before the agreement dialog.
     */
    private void tryLogin() {
        if (AppUtils.isFastClick()) return;
        // Change-password mode skips both phone checks.
        if (loginType != LOGIN_TYPE_CHANGE_PWD
                && etLoginPhoneNumber.getText().length() == 0) {
            Toast.makeText(context, "请输入手机号", Toast.LENGTH_SHORT).show();
            return;
        }
        String phoneNumber = etLoginPhoneNumber.getText().toString();
        // Accepts either a phone number or an account id, so password login works with account ids
        // even though sendOtpCode refuses them.
        boolean isMobile = LoginInputValidator.isPhoneNumber(phoneNumber)
                || LoginInputValidator.isAccountId(phoneNumber);
        if (loginType != LOGIN_TYPE_CHANGE_PWD
                && !isMobile) {
            Toast.makeText(context, "手机号格式错误", Toast.LENGTH_SHORT).show();
            return;
        }
        // 注册仅密码时不做验证码校验
        boolean needOtpCheck = loginType == LOGIN_TYPE_OTP
                || loginType == LOGIN_TYPE_FORGOT_PWD
                || (loginType == LOGIN_TYPE_REGISTER && !registerNoSms);
        if (needOtpCheck && etLoginOtp.getText().length() == 0) {
            Toast.makeText(context, "请输入验证码", Toast.LENGTH_SHORT).show();
            return;
        }
        // The code must be exactly 6 characters; 5 or 7 characters both fail here.
        if (needOtpCheck && etLoginOtp.getText().length() != 6) {
            Toast.makeText(context, "验证码格式错误", Toast.LENGTH_SHORT).show();
            return;
        }
        // Every mode except OTP login needs a password.
        if ((loginType == LOGIN_TYPE_PWD ||
                loginType == LOGIN_TYPE_REGISTER ||
                loginType == LOGIN_TYPE_FORGOT_PWD ||
                loginType == LOGIN_TYPE_CHANGE_PWD) &&
                etLoginPwd.getText().length() == 0) {
            Toast.makeText(context, "请输入密码", Toast.LENGTH_SHORT).show();
            return;
        }
        // 注册/忘记密码时校验密码格式
        if (loginType == LOGIN_TYPE_REGISTER || loginType == LOGIN_TYPE_FORGOT_PWD) {
            if (!LoginInputValidator.isValidPassword(etLoginPwd.getText().toString())) {
                Toast.makeText(context, "密码输入格式不符合要求", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // In change-password mode the new password must be non-empty, pass isValidPassword and
        // differ from the old one, checked in that order.
        if (loginType == LOGIN_TYPE_CHANGE_PWD && etChangePwd.getText().length() == 0) {
            Toast.makeText(context, "请输入新密码", Toast.LENGTH_SHORT).show();
            return;
        }
        // 修改密码时校验新密码格式
        if (loginType == LOGIN_TYPE_CHANGE_PWD && !LoginInputValidator.isValidPassword(etChangePwd.getText().toString())) {
            Toast.makeText(context, "新密码格式错误", Toast.LENGTH_SHORT).show();
            return;
        }
        // 修改密码时校验新密码不能与旧密码相同
        if (loginType == LOGIN_TYPE_CHANGE_PWD && etLoginPwd.getText().toString().equals(etChangePwd.getText().toString())) {
            Toast.makeText(context, "新密码和旧密码一致，请重新输入", Toast.LENGTH_SHORT).show();
            return;
        }
        // Change-password mode is excluded because its terms row is hidden. Setting
        // mPendingLoginAfterAgree lets the dialog's agree button resume this submission.
        if (((loginType == LOGIN_TYPE_OTP ||
                loginType == LOGIN_TYPE_REGISTER ||
                loginType == LOGIN_TYPE_PWD ||
                loginType == LOGIN_TYPE_FORGOT_PWD) && !ivEula.isChecked())) {
            mPendingLoginAfterAgree = true; // 勾选并同意后自动继续登录
            Toast.makeText(context, "请先勾选并同意《用户服务协议》与《隐私政策》", Toast.LENGTH_SHORT).show();
            NoAgreeProduce();
            return;
        }
        // Each mode sends one request. Field values are read again from the views, not taken from
        // the local variables above.
        switch (loginType) {
            case LOGIN_TYPE_OTP:
                v3VerifyCodeLogin(etLoginPhoneNumber.getText().toString(),
                        etLoginOtp.getText().toString());
                break;
            case LOGIN_TYPE_PWD:
                v3Login(etLoginPhoneNumber.getText().toString(),
                        etLoginPwd.getText().toString());
                break;
            case LOGIN_TYPE_REGISTER:
                register(etLoginPhoneNumber.getText().toString(),
                        etLoginPwd.getText().toString(),
                        etLoginOtp.getText().toString());
                break;
            case LOGIN_TYPE_FORGOT_PWD:
                forgotPassword(etLoginPhoneNumber.getText().toString(),
                        etLoginPwd.getText().toString(),
                        etLoginOtp.getText().toString());
                break;
            case LOGIN_TYPE_CHANGE_PWD:
                changePassword(etLoginPwd.getText().toString(),
                        etChangePwd.getText().toString());
                break;
        }
    }

    /**
     * Builds a SendAuth request with the snsapi_userinfo scope and a fixed state value, then sends
     * it through the shared API instance; the result is not handled in this class.
     */
    private void sendAuthWX() {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "none";
        WxApiHolder.getApi(context).sendReq(req);
    }

    /**
     * Final step for both v3 login paths, run after the tokens are stored. On the UI thread it
     * caches business names and identifierKind, records parent-control state and caches the grade.
     * It then opens grade selection for parent accounts, or posts LoginEvent and opens the main
     * screen otherwise, and finishes either way. An exception before finish is logged and leaves
     * the screen open.
     */
    private void handleV3LoginSuccess(org.json.JSONObject v3result) {
        runOnUiThread(() -> {
            try {
                // 缓存 businesses 与 identifierKind 字段
                try {
                    android.content.SharedPreferences.Editor ed = getSharedPreferences(
                            "userInfo", Context.MODE_PRIVATE).edit();
                    // Keeps names whose status is active (any letter case) or empty. For
                    // [{business:a,status:active},{business:b,status:closed},{business:c}] the
                    // stored value is a,c; unnamed entries and entries that are not objects are
                    // skipped.
                    org.json.JSONArray arr = v3result != null ? v3result.optJSONArray("businesses") : null;
                    StringBuilder sb = new StringBuilder();
                    if (arr != null) {
                        for (int i = 0; i < arr.length(); i++) {
                            org.json.JSONObject bj = arr.optJSONObject(i);
                            if (bj == null) continue;
                            String name = bj.optString("business", "");
                            String status = bj.optString("status", "");
                            if (TextUtils.isEmpty(name)) continue;
                            if (!"active".equalsIgnoreCase(status) && !TextUtils.isEmpty(status)) continue;
                            if (sb.length() > 0) sb.append(',');
                            sb.append(name);
                        }
                    }
                    ed.putString("uu_businesses", sb.toString());
                    String identifierKind = v3result != null ? v3result.optString("identifierKind", "") : "";
                    // optString returns the text null for a JSON null value, and that case is
                    // stored as empty.
                    if ("null".equals(identifierKind)) identifierKind = "";
                    ed.putString("uu_identifier_kind", identifierKind != null ? identifierKind : "");
                    ed.apply();
                } catch (Throwable ignore) { /* 缓存失败不影响后续跳转 */ }
                Boolean isParent = UserSession.isParentAccount(LoginActivity.this);
                UserSession.setParentControl(LoginActivity.this, true, "password");
                // 缓存 v2User.grade
                org.json.JSONObject v2User = v3result != null ? v3result.optJSONObject("v2User") : null;
                if (v2User != null && v2User.has("grade")) {
                    String g = v2User.optString("grade");
                    // A JSON null grade reads as the text null and is not saved.
                    if (!TextUtils.isEmpty(g) && !"null".equals(g)) {
                        TextbookManager.saveGrade(LoginActivity.this, g);
                    }
                }
                if (isParent) {
                    Intent intent = new Intent(LoginActivity.this, MineSelectGradeActivity.class);
                    intent.putExtra("from_login", true);
                    startActivity(intent);
                } else {
                    Log.i(TAG, "v3登录完成发送消息");
                    EventBus.getDefault().post(new LoginEvent("success"));
                    ActivityNavigator.startByName(LoginActivity.this, "edu.zenveza.learningmachineandroidapp.MainActivity", null);
                }
                finish();
            } catch (Exception e) {
                Log.e("v3Login", "handleV3LoginSuccess error: " + e.getMessage());
            }
        });
    }

    /** 把常见登录失败消息替换成用户易读中文 */
    private String humanizeLoginError(String raw) {
        // Maps by substring. A message containing the duration phrase becomes the no-duration
        // explanation, one containing CLEARTEXT becomes the cleartext-blocked explanation, and
        // anything else passes through unchanged. null becomes empty, which showLoginFailureDialog
        // replaces with its default text.
        if (raw == null) return "";
        if (raw.contains("账号时长查询为空")) {
            return "该账号暂无可用学习时长，请联系客服开通后再登录";
        }
        if (raw.contains("CLEARTEXT")) {
            return "当前服务器地址为明文（http），已被安全策略拦截；请改用正式服务器后重试";
        }
        return raw;
    }

    /**
     * Posts to the UI thread and does nothing for a finishing or destroyed activity. If building
     * the dialog throws, a long toast carries the message instead.
     */
    private void showLoginFailureDialog(String message) {
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) return;
            try {
                new android.app.AlertDialog.Builder(LoginActivity.this)
                        .setTitle("登录失败")
                        .setMessage(message != null && !message.isEmpty() ? message : "请稍后重试")
                        .setPositiveButton("知道了", null)
                        .show();
            } catch (Throwable ignored) {
                Toast.makeText(LoginActivity.this, "登录失败: " + message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /** v3 密码登录：JWT 写入 TokenStore + v2 token 缓存，走统一 handleV3LoginSuccess 分流 */
    private void v3Login(String account, String loginPwd) {
        // The request and token storage use the application context. On success it saves the JWT
        // pair and resets client state, or clears any old JWT when none arrived. In both cases it
        // saves the v2 token when present and continues to handleV3LoginSuccess. A failure while
        // building the JSON body returns without sending.
        Context appCtx = this.getApplicationContext();
        org.json.JSONObject body = new org.json.JSONObject();
        try {
            body.put("account", account);
            body.put("password", loginPwd);
            body.put("loginType", "password");
            body.put("productCode", AppUtils.getProductCode(context));
        } catch (org.json.JSONException e) {
            return;
        }
        V3ApiClient.postAsync(appCtx, "/uni/v3/edu/auth/login", body, new V3ApiClient.ResponseCallback() {
            @Override public void onSuccess(Object result) {
                // A result that is not a JSONObject becomes an empty object, so all three tokens
                // read as empty, the old JWT is cleared, and navigation still goes ahead.
                org.json.JSONObject data = (result instanceof org.json.JSONObject)
                        ? (org.json.JSONObject) result : new org.json.JSONObject();
                String jwt = data != null ? data.optString("access_token", "") : "";
                String refreshT = data != null ? data.optString("refresh_token", "") : "";
                String v2tok = data != null ? data.optString("v2Token", "") : "";
                if (!TextUtils.isEmpty(jwt)) {
                    TokenStore.save(appCtx, jwt, refreshT);
                    V3ApiClient.resetState();
                } else {
                    // 响应成功但无 access_token：清理旧 jwt
                    TokenStore.clear(appCtx);
                    Log.w("v3Login", "login success but token empty, clear old jwt");
                }
                if (!TextUtils.isEmpty(v2tok)) saveV2Token(appCtx, v2tok, data);
                Log.i("v3Login", "v3 login success, jwt=" + (TextUtils.isEmpty(jwt) ? "no" : "yes") + " v2Token=" + (TextUtils.isEmpty(v2tok) ? "no" : "yes"));
                handleV3LoginSuccess(data);
            }
            @Override public void onFailure(int code, String message) {
                Log.w("v3Login", "v3 login fail code=" + code + " msg=" + message);
                // The server message is passed through humanizeLoginError before the dialog shows
                // it.
                showLoginFailureDialog(humanizeLoginError(message));
            }
        });
    }

    /** v3 验证码登录（loginType=verifyCode）：覆盖写 token 并分流 */
    private void v3VerifyCodeLogin(String account, String verifyCode) {
        // Same flow as v3Login, with the code instead of the password and loginType set to
        // verifyCode. It does not write the success summary line or a failure log.
        Context appCtx = this.getApplicationContext();
        org.json.JSONObject body = new org.json.JSONObject();
        try {
            body.put("account", account);
            body.put("verifyCode", verifyCode);
            body.put("loginType", "verifyCode");
            body.put("productCode", AppUtils.getProductCode(context));
        } catch (org.json.JSONException e) {
            return;
        }
        V3ApiClient.postAsync(appCtx, "/uni/v3/edu/auth/login", body, new V3ApiClient.ResponseCallback() {
            @Override public void onSuccess(Object result) {
                org.json.JSONObject data = (result instanceof org.json.JSONObject)
                        ? (org.json.JSONObject) result : new org.json.JSONObject();
                String jwt = data.optString("access_token", "");
                String refreshT = data.optString("refresh_token", "");
                String v2tok = data.optString("v2Token", "");
                if (!TextUtils.isEmpty(jwt)) {
                    TokenStore.save(appCtx, jwt, refreshT);
                    V3ApiClient.resetState();
                } else {
                    // 同 v3Login：空 token 时清理旧 jwt
                    TokenStore.clear(appCtx);
                    Log.w("v3Login", "login success but token empty, clear old jwt");
                }
                if (!TextUtils.isEmpty(v2tok)) saveV2Token(appCtx, v2tok, data);
                handleV3LoginSuccess(data);
            }
            @Override public void onFailure(int code, String message) {
                showLoginFailureDialog(humanizeLoginError(message));
            }
        });
    }

    /**
     * 把 v3 返回的 v2Token + 用户信息写入 {@link UserSession}
     */
    private void saveV2Token(Context context, String token, org.json.JSONObject v3Data) {
        try {
            org.json.JSONObject merged;
            org.json.JSONObject v2User = v3Data != null ? v3Data.optJSONObject("v2User") : null;
            // Parsing v2User's string form creates a separate object, so adding token does not
            // change v3Data, which handleV3LoginSuccess reads afterwards. Without v2User the
            // stored record holds only the token.
            if (v2User != null) {
                // 复制 v2User 并注入 token 字段
                merged = new org.json.JSONObject(v2User.toString());
            } else {
                merged = new org.json.JSONObject();
            }
            merged.put("token", token);
            UserSession.saveUserInfo(context, merged.toString());
            Log.i("v3Login", "v2 token + user saved");
        } catch (Exception e) {
            Log.w("v3Login", "saveV2Token error: " + e.getMessage());
            /* saveV2Token 失败不阻断跳转 */
        }
    }

    /**
     * An empty number sends nothing. The code type follows loginType: register mode asks for
     * register, forgot password for changePassword, and every other mode for login.
     */
    public void getVerifyCode(String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return;
        }
        org.json.JSONObject body = new org.json.JSONObject();
        try {
            body.put("phoneNumber", phoneNumber);
            // 按当前模式选择验证码类型
            String codeType;
            switch (loginType) {
                case LOGIN_TYPE_REGISTER:
                    codeType = "register";
                    break;
                case LOGIN_TYPE_FORGOT_PWD:
                    codeType = "changePassword";
                    break;
                default:
                    codeType = "login";
                    break;
            }
            body.put("type", codeType);
        } catch (org.json.JSONException e) {
            Log.e("AxsEdu", "exception", e);
            return;
        }
        V3ApiClient.postAsync(context, "/uni/v3/edu/auth/code", body, new V3ApiClient.ResponseCallback() {
            // Starts the send-button countdown with the timer's own default length and moves focus
            // to the code field.
            @Override public void onSuccess(Object result) {
                runOnUiThread(() -> {
                    new CodeCountDownTimer(btnGetOtp, context).start();
                    sendVerifyCodeSuccess();
                });
            }
            // Uses the server's retry-after seconds as the countdown, falling back to 60: a value
            // of 45 gives a 45000 ms timer on the send button. The request id and meta are only
            // logged.
            @Override public void onSuccessWithMeta(Object result, org.json.JSONObject __meta) {   // 取 retry 秒数作为倒计时时长
                long __s = ResponseMeta.getRetryAfterSeconds(__meta, 60L);
                Log.i("AxsEdu", "auth-code ok: seconds=" + __s + " requestId=" + ResponseMeta.getRequestId(__meta) + " " + ResponseMeta.describeMeta(__meta));
                runOnUiThread(() -> {
                    new CodeCountDownTimer(btnGetOtp, context, __s * 1000L).start();
                    sendVerifyCodeSuccess();
                });
            }
            // On failure the send button is reset so the user can request a code again.
            @Override public void onFailure(int code, String message) {
                runOnUiThread(() -> {
                    CodeCountDownTimer.reset(btnGetOtp, context);
                    showOtpSendFailed(code, message);
                });
            }
        });
    }

    /**
     * Code -1, or a null or blank message, gets the generic network text; otherwise the server
     * message is shown unchanged. The dialog cannot be cancelled, so only its button closes it.
     */
    private void showOtpSendFailed(int code, String message) {
        String msg = (code == -1 || message == null || message.trim().isEmpty())
                ? "网络异常，验证码发送失败，请检查网络后重试" : message;
        new android.app.AlertDialog.Builder(LoginActivity.this)
                .setTitle("验证码发送失败")
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("知道了", null)
                .show();
    }

    /**
     * Password-only registration sends registerType password and no code; SMS registration sends
     * the code instead. leaderId comes from the promoter field and is left out when that field is
     * empty.
     */
    public void register(String account, String pwd, String verifyCode) {
        org.json.JSONObject body = new org.json.JSONObject();
        try {
            body.put("account", account);
            body.put("password", pwd);
            if (registerNoSms) {
                body.put("registerType", "password");
            } else {
                body.put("verifyCode", verifyCode);
            }
            String leaderId = etPromoterPhoneNumber.getText().toString();
            if (!TextUtils.isEmpty(leaderId)) {
                body.put("leaderId", leaderId);
            }
            body.put("productCode", AppUtils.getProductCode(context));
        } catch (org.json.JSONException e) {
            Log.e("AxsEdu", "exception", e);
            return;
        }
        V3ApiClient.postAsync(context, "/uni/v3/edu/auth/register", body, new V3ApiClient.ResponseCallback() {
            // The success dialog's button switches to password login, keeps the phone number and
            // clears both secret fields. The registration is reported to OpenInstall only when
            // mFirstAgreements is false, meaning OpenInstall was started in this activity.
            @Override public void onSuccess(Object result) {
                runOnUiThread(() -> {
                    new android.app.AlertDialog.Builder(LoginActivity.this)
                        .setTitle("注册成功")
                        .setMessage("请使用新设置的密码登录")
                        .setCancelable(false)
                        .setPositiveButton("去登录", (d, w) -> {
                            switchToPwd();
                            etLoginOtp.setText("");
                            etLoginPwd.setText("");
                            etLoginPwd.requestFocus();
                        })
                        .show();
                    if (!mFirstAgreements) OpenInstall.reportRegister();
                });
            }
            @Override public void onFailure(int code, String message) {
                // 已注册：提示用户改走登录
                boolean alreadyRegistered = (code == 4001)
                        || (message != null && (message.contains("已注册") || message.contains("已存在")));
                runOnUiThread(() -> {
                    if (alreadyRegistered) {
                        new android.app.AlertDialog.Builder(LoginActivity.this)
                            .setTitle("该手机号已注册")
                            .setMessage("这个手机号已经注册过了：请直接用密码登录；忘记密码可在登录页点「忘记密码」重置。")
                            .setCancelable(false)
                            .setPositiveButton("去登录", (d, w) -> {
                                switchToPwd();
                                etLoginOtp.setText("");
                                etLoginPwd.setText("");
                                etLoginPwd.requestFocus();
                            })
                            .setNegativeButton("知道了", null)
                            .show();
                        return;
                    }
                    new android.app.AlertDialog.Builder(LoginActivity.this)
                        .setTitle("注册失败")
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton("知道了", null)
                        .show();
                });
            }
        });
    }

    /**
     * Resets the password using the phone number and code. Success clears stored user info and
     * returns to password login; failure shows the server message in a toast.
     */
    public void forgotPassword(String phoneNumber, String pwd, String verifyCode) {
        org.json.JSONObject body = new org.json.JSONObject();
        try {
            body.put("account", phoneNumber);
            body.put("verifyCode", verifyCode);
            body.put("newPassword", pwd);
            body.put("productCode", AppUtils.getProductCode(context));
        } catch (org.json.JSONException e) {
            Log.e("AxsEdu", "exception", e);
            return;
        }
        V3ApiClient.postAsync(context, "/uni/v3/edu/auth/forgot-password", body, new V3ApiClient.ResponseCallback() {
            @Override public void onSuccess(Object result) {
                runOnUiThread(() -> changePwdSuccess());
            }
            @Override public void onFailure(int code, String message) {
                runOnUiThread(() -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show());
            }
        });
    }

    /**
     * Sends no account, only the old and new passwords, to the users/me endpoint. Success follows
     * the same path as forgotPassword.
     */
    public void changePassword(String loginPwd, String pwd) {
        org.json.JSONObject body = new org.json.JSONObject();
        try {
            body.put("oldPassword", loginPwd);
            body.put("newPassword", pwd);
        } catch (org.json.JSONException e) {
            Log.e("AxsEdu", "exception", e);
            return;
        }
        V3ApiClient.postAsync(context, "/uni/v3/edu/users/me/password", body, new V3ApiClient.ResponseCallback() {
            @Override public void onSuccess(Object result) {
                runOnUiThread(() -> changePwdSuccess());
            }
            @Override public void onFailure(int code, String message) {
                runOnUiThread(() -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show());
            }
        });
    }

    /**
     * Builds a new dialog on each call, asking whether to enable parental control. btn_two opens
     * the parent-password dialog; btn_one posts LoginEvent and finishes without setting a
     * password.
     */
    public void showParentalControlDialog() {
        runOnUiThread(() -> {
            Dialog parentDialog = new FullScreenDialog(this, R.style.mydialog);
            parentDialog.setCancelable(false);
            parentDialog.setContentView(R.layout.dialog_hint_base);
            int hintId = R.id.dialog_hint;
            parentDialog.findViewById(hintId).setVisibility(View.VISIBLE);
            ((TextView) parentDialog.findViewById(R.id.dialog_text)).setText("是否开启家长管控？");
            ((TextView) parentDialog.findViewById(hintId)).setText("开启家长管控后，离开学习机模式需要家长密码");
            View.OnClickListener listener = view -> {
                int id = view.getId();
                if (id == R.id.btn_two) {
                    userSetParentControl();
                    parentDialog.dismiss();
                } else if (id == R.id.btn_one) {
                    parentDialog.dismiss();
                    Log.i(TAG, "登录完成发送消息");
                    EventBus.getDefault().post(new LoginEvent("success"));
                    finish();
                }
            };
            parentDialog.findViewById(R.id.btn_one).setOnClickListener(listener);
            parentDialog.findViewById(R.id.btn_two).setOnClickListener(listener);
            parentDialog.show();
        });
    }

    /**
     * Confirm stores a password only if it is non-empty and passes AppUtils.isValidParentPassword,
     * then finishes; an empty or invalid entry shows a toast and keeps the dialog open. Back
     * dismisses and finishes without saving. The two eye icons swap each other's visibility and
     * the field's transformation.
     */
    private void userSetParentControl() {
        FullScreenDialog parentDialog = new FullScreenDialog(this, R.style.mydialog);
        parentDialog.setCancelable(false);
        parentDialog.setContentView(R.layout.dialog_parental_control);
        EditText etParentPwd = (EditText) parentDialog.findViewById(R.id.dialogEdit);
        ImageView ivShowPwd = (ImageView) parentDialog.findViewById(R.id.codeeyes);
        ImageView ivHidePwd = (ImageView) parentDialog.findViewById(R.id.codeeye);
        RelativeLayout btnConfirm = (RelativeLayout) parentDialog.findViewById(R.id.btn_one);
        ImageView btnBack = (ImageView) parentDialog.findViewById(R.id.back_btn);
        etParentPwd.setVisibility(View.VISIBLE);
        ivShowPwd.setVisibility(View.VISIBLE);
        etParentPwd.setHint("请输入密码");
        ((TextView) parentDialog.findViewById(R.id.dialog_text)).setText("设置家长密码");
        ((TextView) parentDialog.findViewById(R.id.text_one)).setText("确认");
        View.OnClickListener listener = v -> {
            int id = v.getId();
            if (id == R.id.btn_one) {
                String parentPwd = etParentPwd.getText().toString();
                if (!"".equals(parentPwd)) {
                    if (AppUtils.isValidParentPassword(parentPwd)) {
                        UserSession.setParentControl(context, true, parentPwd);
                        parentDialog.dismiss();
                        finish();
                    } else {
                        AppUtils.showToast(this, "密码长度在4-8位数字");
                    }
                } else {
                    AppUtils.showToast(this, "家长管控码不能为空");
                }
            } else if (id == R.id.back_btn) {
                parentDialog.dismiss();
                finish();
            } else if (id == R.id.codeeyes) {
                ivShowPwd.setVisibility(View.GONE);
                ivHidePwd.setVisibility(View.VISIBLE);
                etParentPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else if (id == R.id.codeeye) {
                ivHidePwd.setVisibility(View.GONE);
                ivShowPwd.setVisibility(View.VISIBLE);
                etParentPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        };
        btnConfirm.setOnClickListener(listener);
        btnBack.setOnClickListener(listener);
        ivShowPwd.setOnClickListener(listener);
        ivHidePwd.setOnClickListener(listener);
        parentDialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the layout comes first so applyImeShift and initview can find views,
        // context is set before initview because its listeners use it, and setupWechatLoginEntry
        // runs after initview so the button is hidden after its handler is attached.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        context = this;
        applyImeShift();
        AppUtils.setupWindow(getWindow());
        initview();

        WxShare.register(context);
        setupWechatLoginEntry();
        setupServerIndicator();
        new FloatMenu(this).show();

    }

    @Override
    public void onDestroy() {
        // Drops the adapter references; onNewIntent and openInstall pass these fields, so calls
        // after this point would pass null.
        super.onDestroy();
        mWakeUpAdapter = null;
        mInstallAdapter = null;
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Forwards each new launch intent to OpenInstall for wake-up data, whether or not
        // openInstall has run.
        super.onNewIntent(intent);
        OpenInstall.getWakeUp(intent, mWakeUpAdapter);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that reach the activity, because no view consumed them, hide the keyboard before
        // the default handling runs.
        AppUtils.hideSoftInput(LoginActivity.this);
        return super.onTouchEvent(event);
    }

    private void openInstall() {
        // Initializes the SDK with a default configuration, then requests wake-up data from the
        // launching intent and install data; both adapters pass results to parseAppData. Callers
        // check mFirstAgreements, so this runs at most once per activity.
        Log.i("LoginActivity", "openInstall start ");
        com.fm.openinstall.Configuration configuration = new com.fm.openinstall.Configuration
                .Builder()
                .build();
        Log.i("LoginActivity", "openInstall init ");
        OpenInstall.init(this, configuration);
        Log.i("LoginActivity", "openInstall getWakeUp ");
        OpenInstall.getWakeUp(getIntent(), mWakeUpAdapter);
        Log.i("LoginActivity", "openInstall getInstall ");
        OpenInstall.getInstall(mInstallAdapter);
        Log.i("LoginActivity", "openInstall finish ");
    }

    /** IME inset 处理：键盘升起时给 ScrollView 加底边距，无键盘时内容垂直居中 */
    public static WindowInsetsCompat applyImeInset(
            android.widget.ScrollView scrollView,
            android.view.View content,
            android.view.View rootView,
            WindowInsetsCompat insets
    ) {
        // Gives the scroll view a bottom margin equal to the keyboard height, which is 0 when the
        // keyboard is hidden. A posted task then centres the content vertically when no keyboard
        // is shown: a scroll height of 1600 and a content height of 1000 give a top margin of 300.
        // Content taller than the scroll view gets 0, and any keyboard forces 0. Both views need
        // MarginLayoutParams, or the casts throw. The insets are returned unchanged.
        int imeH = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
        android.view.ViewGroup.MarginLayoutParams mlp =
                (android.view.ViewGroup.MarginLayoutParams) scrollView.getLayoutParams();
        // Layout params are set only when the value changes, so repeated inset dispatches do not
        // each request a new layout.
        if (mlp.bottomMargin != imeH) {
            mlp.bottomMargin = imeH;
            scrollView.setLayoutParams(mlp);
        }
        content.post(() -> {
            android.view.ViewGroup.MarginLayoutParams lp =
                    (android.view.ViewGroup.MarginLayoutParams) content.getLayoutParams();
            int sh = scrollView.getHeight();
            int ch = content.getHeight();
            // Integer division rounds down, so an odd gap leaves the extra pixel below the
            // content.
            int topMargin = imeH > 0 ? 0 : Math.max(0, (sh - ch) / 2);
            if (lp.topMargin != topMargin) {
                lp.topMargin = topMargin;
                content.setLayoutParams(lp);
            }
        });
        return insets;
    }

    private void setupServerIndicator() {
    }

}
