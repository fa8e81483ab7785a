/*
 * Resets the current account's password using an SMS code sent to that account. The "entry" intent
 * extra, read once in onCreate, sets isAccountEntry. That flag picks the title shown, the hint
 * text and the password rule, and it decides whether the locally stored child password is also
 * updated. Sending a code needs the stored account to look like an 11-digit number starting with
 * 1. The button's countdown starts only after the server accepts the request, using the server's
 * retry delay when it is given. Submitting posts the account, the code, the new password and the
 * product code, and on success the screen closes.
 */
package edu.zenveza.learningmachineandroidapp.usernewactivity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.prefs.UserSession;
import app.account.LoginInputValidator;
import app.util.AppUtils;
import app.net.v3.ResponseMeta;
import app.net.v3.V3ApiClient;

import edu.zenveza.learningmachineandroidapp.user.R;

import app.update.CodeCountDownTimer;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class ControlChangePasswordActivity extends AppCompatActivity {

    private Handler handler; // 全局Handler;
    private Context context; //全局上下文

    private ImageView ivBack;
    private ImageView btnPwdVisible;
    private TextView btnGetOtp;
    private TextView btnLogin;
    private EditText etLoginOtp;
    private EditText etLoginPwd;
    /**
     * Only true when the "entry" extra is exactly "account"; a missing extra gives false, because
     * equals is called on the literal.
     */
    private boolean isAccountEntry;

    // 账号入口：隐藏登录类型图标，在其位置居中显示"修改密码"标题
    private void applyEntryTitle() {
        try {
            // Other entries keep the layout exactly as inflated.
            if (!isAccountEntry) return;
            View anchor = findViewById(R.id.iv_login_type);
            if (anchor == null || !(anchor.getParent() instanceof ViewGroup)) return;
            ViewGroup parent = (ViewGroup) anchor.getParent();
            // Alpha 0 hides the icon but keeps its size in the layout, so the title can still be
            // anchored to it and nearby constraints hold.
            anchor.setAlpha(0f);

            TextView title = new TextView(this);
            title.setId(R.id.tv_change_pwd_title);
            title.setText("修改密码");
            title.setTextSize(24f);
            title.setTextColor(0xFF2A4E86);
            title.setGravity(android.view.Gravity.CENTER);
            if (parent instanceof ConstraintLayout) {
                ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(
                        ConstraintLayout.LayoutParams.WRAP_CONTENT,
                        ConstraintLayout.LayoutParams.WRAP_CONTENT);
                // Constraining all four sides to the hidden icon centres the title over the icon's
                // bounds.
                lp.topToTop = R.id.iv_login_type;
                lp.bottomToBottom = R.id.iv_login_type;
                lp.startToStart = R.id.iv_login_type;
                lp.endToEnd = R.id.iv_login_type;
                parent.addView(title, lp);
            } else {
                // Parents of any other type just get the title appended with their default layout
                // params.
                parent.addView(title);
            }
        } catch (Throwable t) {
            android.util.Log.w("ControlChangePassword", "entry title skipped: " + t);
        }
    }

    private void initView() {
        ivBack = findViewById(R.id.iv_back);
        btnPwdVisible = findViewById(R.id.btn_pwd_visible);
        btnGetOtp = findViewById(R.id.btn_get_otp);
        btnLogin = findViewById(R.id.btn_login);
        etLoginOtp = findViewById(R.id.et_login_otp);
        etLoginPwd = findViewById(R.id.et_login_pwd);
        if (isAccountEntry) {
            try {
                TextView hint = findViewById(R.id.tv_pwd_hint);
                if (hint != null) hint.setText("密码须为 6-20 位字母或数字");
            } catch (Throwable t) {
                android.util.Log.w("ControlChangePassword", "hint text skipped: " + t);
            }
        }

        ivBack.setOnClickListener(v -> finish());

        btnPwdVisible.setOnClickListener(v -> switchPwdVisible());

        btnLogin.setOnClickListener(v -> {
            String OTPStr = etLoginOtp.getText().toString();//验证码
            String pwdStr = etLoginPwd.getText().toString();//新密码
            // Only emptiness is checked for the code. An empty code is reported before the
            // password is looked at.
            if (!"".equals(OTPStr)) {
                // Account entry uses LoginInputValidator's account rule, while every other entry
                // uses AppUtils' numeric rule. The toast below matches whichever rule was applied.
                boolean validPwd = isAccountEntry
                        ? LoginInputValidator.isValidAccountPassword(pwdStr)
                        : AppUtils.isNumericPassword(pwdStr);
                if (validPwd) {
                    checkValidCerifyCode(OTPStr, pwdStr);
                } else {
                    popupWindow(isAccountEntry ? "密码须为 6-20 位字母或数字" : "密码长度为4-8位的数字");
                }
            } else {
                popupWindow("验证码不能为空");
            }
        });

        // 发送验证码
        btnGetOtp.setOnClickListener(v -> sendOtpCode());//发送验证码
    }

    private void sendOtpCode() {
        if (AppUtils.isFastClick()) {
            return;
        }
        getVerifyCode();
    }

    private void sendVerifyCodeSuccess() {
        etLoginOtp.requestFocus();
        Toast.makeText(getBaseContext(), "验证码发送成功", Toast.LENGTH_SHORT).show();
    }

    private void switchPwdVisible() {
        // A selected button means the password is currently shown. Selected switches to masked,
        // and unselected switches to plain text.
        boolean privacy = btnPwdVisible.isSelected();
        btnPwdVisible.setSelected(!privacy);
        if (privacy) {
            etLoginPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else {
            etLoginPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }
        // Moves the cursor back to the end of the text after the transformation is swapped.
        etLoginPwd.setSelection(etLoginPwd.length());
    }

    /**
     * 用验证码重置本账号的密码
     */
    public void checkValidCerifyCode(String str, String str1) {
        JSONObject jsonObject = new JSONObject();
        // The code and password are bound to the account stored in the session, not to anything
        // typed on this screen.
        String account = UserSession.getAccount(context);
        try {
            jsonObject.put("account", account);
            jsonObject.put("verifyCode", str);
            jsonObject.put("newPassword", str1);
            jsonObject.put("productCode", AppUtils.getProductCode(context));
        } catch (JSONException e) {
            Log.e("AxsEdu", "exception", e);
            // A JSON failure stops here, and no request is sent.
            return;
        }
        // An empty account gets a prompt to log in again, and no request is made.
        if (account.isEmpty()) {
            popupWindow("无法确定本账号，请重新登录后再试");
            return;
        }
        V3ApiClient.postAsync(context, "/uni/v3/edu/auth/forgot-password", jsonObject, new V3ApiClient.ResponseCallback() {
            @Override
            public void onFailure(int code, String message) {
                popupWindow(message);
            }

            @Override
            public void onSuccess(Object result) {
                runOnUiThread(() -> {
                    // Short-circuits: for account entry the stored child password is left alone
                    // and the result counts as success. Otherwise the result of
                    // updateChildPassword decides which message appears. The screen finishes in
                    // both cases.
                    boolean ok = isAccountEntry || UserSession.updateChildPassword(context, str1);
                    popupWindow(ok ? "修改成功" : "账号密码已修改，但家长密码未更新，请重试");
                    finish();
                });
            }
        });
    }

    /**
     * 获取验证码
     */
    public void getVerifyCode() {
        JSONObject jsonObject = new JSONObject();
        // The account value is used as the phone number the SMS goes to.
        String account = UserSession.getAccount(context);
        try {
            jsonObject.put("phoneNumber", account);
            jsonObject.put("type", "changePassword");
        } catch (JSONException e) {
            Log.e("AxsEdu", "exception", e);
            return;
        }
        if (account.isEmpty()) {
            popupWindow("本账号没有可用手机号，无法接收短信验证码，请直接用密码登录");
            return;
        }
        // Needs exactly 11 digits with a leading 1: "13800000000" passes, while "1380000000" (10
        // digits) and any name containing letters fail.
        if (!account.matches("^1\\d{10}$")) {
            popupWindow("该账号不支持短信验证码，请用密码登录");
            return;
        }
        V3ApiClient.postAsync(context, "/uni/v3/edu/auth/code", jsonObject, new V3ApiClient.ResponseCallback() {
            @Override
            public void onFailure(int code, String message) {
                // The button is reset on failure, and a null or blank server message is replaced
                // with a generic retry prompt.
                runOnUiThread(() -> {
                    CodeCountDownTimer.resetButton(btnGetOtp, context);
                    popupWindow(message == null || message.trim().isEmpty()
                            ? "验证码发送失败，请稍后重试"
                            : message);
                });
            }

            @Override
            public void onSuccess(Object result) {
                runOnUiThread(() -> {
                    // When no meta is delivered, the countdown uses CodeCountDownTimer's own
                    // default length.
                    new CodeCountDownTimer(btnGetOtp, context).start();
                    sendVerifyCodeSuccess();
                });
            }

            @Override
            public void onSuccessWithMeta(Object result, JSONObject meta) {
                // Falls back to 60 when the meta has no retry value. A value of 45 becomes a 45000
                // ms countdown two lines below.
                long seconds = ResponseMeta.getRetryAfterSeconds(meta, 60L);
                Log.i("AxsEdu", "auth-code(ctrlpwd) ok: seconds=" + seconds
                        + " requestId=" + ResponseMeta.getRequestId(meta) + " " + ResponseMeta.describeMeta(meta));
                runOnUiThread(() -> {
                    new CodeCountDownTimer(btnGetOtp, context, seconds * 1000L).start();
                    sendVerifyCodeSuccess();
                });
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_control_change_password);
        handler = new MyHandler(this); //全局Handler初始化;
        context = this;
        // Read before initView and applyEntryTitle, because both depend on the flag.
        isAccountEntry = "account".equals(getIntent().getStringExtra("entry"));
        AppUtils.setStatusBarStyle(getWindow());
        initView();
        // Runs after initView, once the layout containing the anchor icon has been inflated.
        applyEntryTitle();
    }

    /**
     * Posts the toast to the UI thread, so the network callbacks can call it.
     */
    public void popupWindow(final String string) {
        ControlChangePasswordActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(context, string, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static class MyHandler extends Handler {
        /**
         * The weak reference lets a finished activity be collected, and handleMessage checks for
         * null before using it.
         */
        private final WeakReference<ControlChangePasswordActivity> content;

        private MyHandler(ControlChangePasswordActivity activity) {
            super(activity.getMainLooper());
            content = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ControlChangePasswordActivity activity = content.get();
            if (activity != null) {
                switch (msg.what) {
                    default:
                        break;
                }
            }
        }
    }
}
