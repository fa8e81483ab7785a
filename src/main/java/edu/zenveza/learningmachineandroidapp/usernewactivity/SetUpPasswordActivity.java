/*
 * Changes the signed-in account's password using an SMS code sent to the phone number stored in
 * UserSession. The get-code button checks that number and asks the code endpoint for a
 * changePassword code, starting the button countdown only after the server accepts. The confirm
 * button checks the six-character code and the password locally, then posts both with the account
 * and product code to the forgot-password endpoint. Success masks the stored password, posts a
 * password_ok LoginEvent and closes the screen, with UI work from network callbacks routed through
 * runOnUiThread.
 */
package edu.zenveza.learningmachineandroidapp.usernewactivity;

import org.greenrobot.eventbus.EventBus;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.util.AppUtils;
import app.prefs.UserSession;
import app.account.LoginInputValidator;

import app.net.v3.ResponseMeta;
import app.net.v3.V3ApiClient;

import edu.zenveza.learningmachineandroidapp.user.R;

import app.update.CodeCountDownTimer;
import app.update.util.event.LoginEvent;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class SetUpPasswordActivity extends AppCompatActivity {
    private Context context;
    private Handler handler;
    private EditText etLoginOtp, etLoginPwd;
    private TextView btnGetOtp, btnLogin;
    private ImageView btnPwdVisible, ivBack;

    private void initView() {
        ivBack = findViewById(R.id.iv_back);
        btnPwdVisible = findViewById(R.id.btn_pwd_visible);
        btnGetOtp = findViewById(R.id.btn_get_otp);
        btnLogin = findViewById(R.id.btn_login);
        etLoginOtp = findViewById(R.id.et_login_otp);
        etLoginPwd = findViewById(R.id.et_login_pwd);

        ivBack.setOnClickListener(v -> finish());

        btnPwdVisible.setOnClickListener(v -> switchPwdVisible());

        btnLogin.setOnClickListener(v -> {
            String verifyCode = etLoginOtp.getText().toString();
            String password = etLoginPwd.getText().toString();
            // The code is checked first and each check shows its own toast; && skips the password
            // check when the code is invalid, so only the first failing field is reported.
            if (isVerifyCode(verifyCode) && isPassword(password)) {
                setUpPassword(verifyCode, password);
            }
        });

        btnGetOtp.setOnClickListener(view -> sendOtpCode());
    }

    // 判断是否为密码
    private boolean isPassword(String pwd) {
        if ("".equals(pwd)) {
            Toast.makeText(getBaseContext(), "请输入密码", Toast.LENGTH_SHORT).show();
            return false;
        }

        // The format rules come from LoginInputValidator; this method adds only the empty check
        // and the messages.
        if (!LoginInputValidator.isValidPassword(pwd)) {
            Toast.makeText(getBaseContext(), "密码格式错误", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    // 判断验证码
    private boolean isVerifyCode(String code) {
        if ("".equals(code)) {
            Toast.makeText(getBaseContext(), "请输入验证码", Toast.LENGTH_SHORT).show();
            return false;
        }

        // Only the length is checked, so any six characters pass. For example, 123456 passes and
        // 12345 is rejected.
        if (code.length() != 6) {
            Toast.makeText(getBaseContext(), "验证码格式错误", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private void sendOtpCode() {
        // Drops taps that come too quickly after the last one, before any request is made.
        if (AppUtils.isRapidClick()) return;
        getVerifyCode();
    }

    // 验证码发送成功
    private void sendVerifyCodeSuccess() {
        // Moves focus to the code field so the user can type the code straight away.
        etLoginOtp.requestFocus();
        Toast.makeText(getBaseContext(), "验证码发送成功", Toast.LENGTH_SHORT).show();
    }

    private void switchPwdVisible() {
        // The button's selected state records whether the password is visible: selected means
        // shown.
        boolean isVisible = btnPwdVisible.isSelected();
        btnPwdVisible.setSelected(!isVisible);

        if (isVisible) {
            etLoginPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else {
            // HideReturnsTransformationMethod displays the plain text, while
            // PasswordTransformationMethod masks it.
            etLoginPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }

        // Places the cursor at the end of the password text after the transformation method
        // changes.
        etLoginPwd.setSelection(etLoginPwd.length());
    }

    //获取验证码
    public void getVerifyCode() {
        JSONObject object = new JSONObject();
        // The JSON is built before the checks, but nothing is sent unless the phone number passes
        // both checks below.
        String phone = UserSession.getPhoneNumber(context);
        try {
            object.put("phoneNumber", phone);
            object.put("type", "changePassword");
        } catch (JSONException e) {
            Log.e("StudyApp", "exception", e);
            return;
        }
        if (phone.isEmpty()) {
            popupWindow("本账号没有可用手机号，无法接收短信验证码，请直接用密码登录");
            return;
        }
        // Accepts only an 11-digit number that starts with 1. Anything else, such as a 10-digit
        // number, gets the password-login message.
        if (!phone.matches("^1\\d{10}$")) {
            popupWindow("该账号不支持短信验证码，请用密码登录");
            return;
        }
        V3ApiClient.postAsync(context, "/uni/v3/edu/auth/code", object, new V3ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(Object data) {
                runOnUiThread(() -> {
                    // The default countdown starts only after the server has accepted the request.
                    new CodeCountDownTimer(btnGetOtp, context).start();
                    sendVerifyCodeSuccess();
                });
            }

            @Override
            public void onSuccessWithMeta(Object data, JSONObject meta) {
                // The countdown length comes from the server's retry-after value, or 60 seconds
                // when absent; 60 becomes 60000 ms for the timer.
                long retryAfterSeconds = ResponseMeta.getRetryAfterSeconds(meta, 60L);
                Log.i("StudyApp", "auth-code(setpwd) ok: seconds=" + retryAfterSeconds
                        + " requestId=" + ResponseMeta.getRequestId(meta)
                        + " " + ResponseMeta.describeMeta(meta));
                runOnUiThread(() -> {
                    new CodeCountDownTimer(btnGetOtp, context, retryAfterSeconds * 1000L).start();
                    sendVerifyCodeSuccess();
                });
            }

            @Override
            public void onFailure(int code, String msg) {
                runOnUiThread(() -> {
                    // A failure returns the button to its idle state so the user can ask for a
                    // code again at once.
                    CodeCountDownTimer.reset(btnGetOtp, context);
                    // Null or blank server text is replaced by a generic send-failure message.
                    popupWindow((msg == null || msg.trim().isEmpty()) ? "验证码发送失败，请稍后重试" : msg);
                });
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_up_password);
        handler = new MyHandler(this);
        context = this;
        AppUtils.setupWindow(getWindow());
        initView();
    }

    /**
     * Holds the activity only through a WeakReference on the main looper, so queued messages do
     * not keep a closed screen in memory.
     */
    public static class MyHandler extends Handler {

        private final WeakReference<SetUpPasswordActivity> content;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            SetUpPasswordActivity t = this.content.get();
            if (t != null) {
                switch (msg.what) {
                    default:
                        break;
                }
            }
        }

        private MyHandler(SetUpPasswordActivity father) {
            super(father.getMainLooper());
            this.content = new WeakReference<>(father);
        }
    }

    public void popupWindow(String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    // 设置新密码
    public void setUpPassword(String verifyCode, String password) {
        JSONObject object = new JSONObject();

        // The stored phone number serves as the account identifier for the reset request.
        String account = UserSession.getPhoneNumber(context);
        try {
            object.put("account", account);
            object.put("verifyCode", verifyCode);
            object.put("newPassword", password);
            object.put("productCode", AppUtils.getProductCode(context));
        } catch (JSONException e) {
            Log.e("StudyApp", "exception", e);
            return;
        }
        // With no stored number the request cannot name an account, so it is not sent.
        if (account.isEmpty()) {
            popupWindow("无法确定本账号，请重新登录后再试");
            return;
        }
        // The request also carries the product code read from AppUtils.
        V3ApiClient.postAsync(context, "/uni/v3/edu/auth/forgot-password", object, new V3ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(Object data) {
                runOnUiThread(() -> {
                    popupWindow("修改成功");
                    try {
                        JSONObject user = UserSession.getUserInfo(context);
                        if (user != null) {
                            // The saved profile gets the fixed mask ******* in its password field,
                            // never the new password itself.
                            user.put("password", "*******");
                            UserSession.saveUserInfo(context, user.toString());
                        }
                        EventBus.getDefault().post(new LoginEvent("password_ok"));
                    } catch (Throwable e) {
                        Log.w("StudyApp", "mark password changed failed", e);
                    }
                    finish();
                });
            }

            @Override
            public void onFailure(int code, String msg) {
                // The server's message is shown as it is; unlike the code request, there is no
                // fallback for blank text.
                popupWindow(msg);
            }
        });
    }
}
