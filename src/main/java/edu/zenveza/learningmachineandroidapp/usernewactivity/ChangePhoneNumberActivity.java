/*
 * Lets a signed-in user bind a new phone number by confirming an SMS code. On creation the current
 * number is read from the stored user info and shown masked. The get-code button checks the typed
 * number and asks the server to send a code. The confirm button checks both fields and posts them
 * to the server. A successful change shows a dialog that cannot be cancelled, clears the session
 * and returns to the login screen, while failures from either request appear as toasts carrying
 * the server's message.
 */
package edu.zenveza.learningmachineandroidapp.usernewactivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.cache.FullScreenDialog;
import app.prefs.UserSession;
import app.account.LoginInputValidator;
import app.util.AppUtils;
import app.net.v3.V3ApiClient;

import edu.zenveza.learningmachineandroidapp.user.LoginActivity;
import edu.zenveza.learningmachineandroidapp.user.R;

import app.update.CodeCountDownTimer;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePhoneNumberActivity extends AppCompatActivity {

    private Handler handler; // 全局Handler;
    /**
     * Set to the activity itself in onCreate before initView runs, because initPhoneNumber reads
     * the session through it.
     */
    private Context context; //全局上下文

    private ImageView ivBack;
    private TextView btnGetOtp;
    private TextView btnLogin;
    private EditText etLoginOtp;
    private EditText etPhoneNumber;
    private TextView tvPhoneNumberHint;

    /**
     * Only the hint text changes here; if the number is short or missing, the layout's default
     * hint stays.
     */
    private void initPhoneNumber()
    {
        try {
            JSONObject jsonObject = UserSession.getUserInfo(context);
            // getString throws JSONException when the key is absent, and that exception is caught
            // and logged below.
            String phoneNumber = jsonObject.getString("phoneNumber");
            // Masks digits 4 to 7: "13812345678" becomes "138****5678". A 7-character value keeps
            // only its first three characters plus "****", and anything shorter is not shown.
            if (phoneNumber.length() >= 7) {
                tvPhoneNumberHint.setText("现绑定手机号： " + phoneNumber.substring(0,3)+"****"+phoneNumber.substring(7));
            }
        } catch (JSONException e) {
            Log.e("AxsEdu", "exception", e);
        }
    }
    private void initView()
    {
        ivBack = findViewById(R.id.iv_back);
        btnGetOtp = findViewById(R.id.btn_get_otp);
        btnLogin = findViewById(R.id.btn_login);
        etLoginOtp = findViewById(R.id.et_login_otp);
        etPhoneNumber = findViewById(R.id.et_phone_number);
        tvPhoneNumberHint = findViewById(R.id.tv_phone_number_hint);

        ivBack.setOnClickListener(v -> finish());

        btnLogin.setOnClickListener(v -> {
            String OTPStr = etLoginOtp.getText().toString();
            String phoneStr = etPhoneNumber.getText().toString();
            // The && short-circuits, so with a bad phone number only the phone toast appears and
            // the code is not checked.
            if (isPhoneNumber(phoneStr) && isVerifyCode(OTPStr)) {
                checkValidCerifyCode(OTPStr, phoneStr);
            }
        });

        // 发送验证码
        btnGetOtp.setOnClickListener(v -> sendOtpCode());

        initPhoneNumber();
    }

    private boolean isPhoneNumber(String phone) {
        // An empty field gets its own prompt and never reaches the format validator.
        if ("".equals(phone)) {
            Toast.makeText(getBaseContext(), "请输入手机号", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!LoginInputValidator.isValidPhone(phone)) {
            Toast.makeText(getBaseContext(), "手机号格式错误", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private boolean isVerifyCode(String verifyCode) {
        if ("".equals(verifyCode)) {
            Toast.makeText(getBaseContext(), "请输入验证码", Toast.LENGTH_SHORT).show();
            return false;
        }
        // Only the length is checked, so any six characters pass, letters included.
        if (verifyCode.length() != 6) {
            Toast.makeText(getBaseContext(), "验证码格式错误", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private void sendOtpCode() {
        // Repeated taps inside AppUtils's fast-click window are dropped, so they never reach
        // the server.
        if (AppUtils.isFastClick()){
            return;
        }
        String phoneStr = etPhoneNumber.getText().toString();
        if (isPhoneNumber(phoneStr)) {
            getVerifyCode(phoneStr);
        }
    }

    private void sendVerifyCodeSuccess() {
        etLoginOtp.requestFocus();
        Toast.makeText(getBaseContext(), "验证码发送成功", Toast.LENGTH_SHORT).show();
    }

    private void userAgainLogin()
    {
        // The dialog is built on the UI thread because this method is called from the server
        // callback, whatever thread that callback uses.
        runOnUiThread(() ->
        {
            final FullScreenDialog dialog = new FullScreenDialog(ChangePhoneNumberActivity.this,R.style.mydialog);
            // With cancel disabled, the back key cannot close the dialog, so btn_one is the only
            // way out.
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.dialog_again_login);
            dialog.findViewById(R.id.btn_one).setOnClickListener(v -> {
                if (v.getId() == R.id.btn_one) {
                    Intent intent = new Intent(ChangePhoneNumberActivity.this, LoginActivity.class);
                    // The session is cleared before the login screen starts and this screen
                    // finishes, so the old identity is gone by the time the user logs in again.
                    UserSession.clearSession(context);
                    dialog.dismiss();
                    startActivity(intent);
                    finish();
                }
            });
            dialog.show();
        });
    }

    /**
     * 用验证码更换绑定手机号
     */
    public void checkValidCerifyCode(String str,String str1) {
        // If a put fails, the exception is only logged and the request is still sent with whatever
        // fields were added.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("verifyCode",str);
            jsonObject.put("phoneNumber",str1);
        } catch (JSONException e) {
            Log.e("AxsEdu", "exception", e);
        }

        // The server's failure message is shown as is. On success the user must log in again,
        // because the bound number has changed.
        V3ApiClient.postAsync(context, "/uni/v3/edu/users/me/phone", jsonObject, new V3ApiClient.ResponseCallback() {
            @Override
            public void onFailure(int code, String message) {
                popupWindow(message);
            }

            @Override
            public void onSuccess(Object result) {
                userAgainLogin();
            }
        });
    }

    /**
     * 获取验证码
     */
    public void getVerifyCode(String str) {
        // The button's countdown starts as soon as the request is issued, before any server reply
        // arrives.
        new CodeCountDownTimer(btnGetOtp, context).start();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("phoneNumber",str);
            jsonObject.put("type","changePhone");
        } catch (JSONException e) {
            Log.e("AxsEdu", "exception", e);
        }
        V3ApiClient.postAsync(context, "/uni/v3/edu/auth/code", jsonObject, new V3ApiClient.ResponseCallback() {
            @Override
            public void onFailure(int code, String message) {
                popupWindow(message);
            }

            @Override
            public void onSuccess(Object result) {
                // The focus change and the toast touch views, so they are posted to the UI thread.
                runOnUiThread(() -> sendVerifyCodeSuccess());
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_phone_number);
        // The handler is bound to the main looper and refers to this activity only weakly.
        handler = new MyHandler(this); //全局Handler初始化;
        context = this;
        AppUtils.setStatusBarStyle(getWindow());
        // initView must follow setContentView, since every findViewById call there needs the
        // inflated layout.
        initView();
    }

    /**
     * Wraps the toast in runOnUiThread so the network callbacks can call it directly.
     */
    public void popupWindow(final String string) {
        ChangePhoneNumberActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(context, string, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static class MyHandler extends Handler {
        /**
         * Being a weak reference, it does not keep a finished activity alive, and handleMessage
         * checks for null before using it.
         */
        private final WeakReference<ChangePhoneNumberActivity> content;

        private MyHandler(ChangePhoneNumberActivity activity) {
            super(activity.getMainLooper());
            content = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ChangePhoneNumberActivity activity = content.get();
            if (activity != null) {
                switch (msg.what) {
                    default:
                        break;
                }
            }
        }
    }
}
