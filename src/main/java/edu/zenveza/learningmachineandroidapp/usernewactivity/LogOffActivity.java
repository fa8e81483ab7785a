/*
 * Lets a signed-in user cancel their account. It shows the stored profile, requests an SMS code
 * for the account's phone number, and posts that code with the phone number to the cancel
 * endpoint. onCreate must run initView before initUser, because initUser writes into the views
 * that initView looks up. When the cancel succeeds, the stored session and token are cleared,
 * MainActivity is started by class name and this screen closes. popupWindow goes through
 * runOnUiThread so the network callbacks can call it from whatever thread they run on.
 */
package edu.zenveza.learningmachineandroidapp.usernewactivity;

import com.bumptech.glide.Glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

import com.ralvirix.common.User.HeadImageView;

import app.net.v3.V3ApiClient;

import app.util.AppUtils;
import app.prefs.UserSession;
import app.net.config.TokenStore;

import edu.zenveza.learningmachineandroidapp.user.R;

import app.update.ActivityNavigator;
import app.update.CodeCountDownTimer;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class LogOffActivity extends AppCompatActivity {
    private ImageView btnBack, btnLogOff;
    private TextView userNameText, userIDText, btnGetOtp;
    private HeadImageView headImg;
    private Handler handler;
    private Context context;
    private EditText etLoginOtp;

    /**
     * One listener serves all three clickable views and routes by view id; clicks from any other
     * id do nothing.
     */
    private final View.OnClickListener onClickListener = view -> {
        int id = view.getId();
        if (id == R.id.btn_log_off) {
            userLogOff();
        } else if (id == R.id.btn_back) {
            finish();
        } else if (id == R.id.btn_get_otp) {
            getVerifyCode();
        }
    };

    private void getVerifyCode() {
        // Taps that come too quickly after the last one are dropped before any request body is
        // built.
        if (AppUtils.isRapidClick()) return;
        JSONObject otpCode = new JSONObject();

        // On a JSONException (no phone number stored) no code is asked for.
        try {
            JSONObject user = UserSession.getUserInfo(context);
            otpCode.put("phoneNumber", user.getString("phoneNumber"));
            otpCode.put("type", "cancelAccount");
        } catch (JSONException e) {
            Log.e("StudyApp", "exception", e);
            return;
        }
        // The countdown on the get-code button starts as soon as the request body is ready,
        // without waiting for the server's answer.
        CodeCountDownTimer countdown = new CodeCountDownTimer(btnGetOtp, context);
        countdown.start();

        // The type "cancelAccount" tells the code endpoint which flow the code is for. Success
        // shows a code-sent notice and failure shows the server's message.
        V3ApiClient.postAsync(context, "/uni/v3/edu/auth/code", otpCode, new V3ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(Object data) {
                popupWindow("验证码发送成功");
            }

            @Override
            public void onFailure(int code, String msg) {
                popupWindow(msg);
            }
        });
    }

    private void initUser() {
        JSONObject user = null;
        try {
            user = UserSession.getUserInfo(context);
            //初始化some text view
            if (user != null) {
                // Sets the login flag on app.util.UserSession, which is a different class from the
                // app.prefs.UserSession that supplies the profile.
                app.util.UserSession.loggedIn = true;
                // A missing nickname, or one holding the literal string "null", falls back to the
                // placeholder 未命名.
                if (user.has("nickname") && !"null".equals(user.getString("nickname"))) {
                    userNameText.setText(user.getString("nickname"));
                }else{
                    userNameText.setText("未命名");
                }
                // getString throws JSONException when a key is absent; control then jumps to the
                // catch and the remaining views stay unset.
                userIDText.setText("ID: " + user.getString("userId"));
                // A headPortrait of the string "null" means there is no picture, so the bundled
                // default avatar is decoded instead of loading a URL with Glide.
                if (!user.getString("headPortrait").equals("null")) {
                    String imgUrl = user.getString("headPortrait");
                    Glide.with(context).load(imgUrl).into(headImg);
                } else {
                    Bitmap hd = BitmapFactory.decodeResource(this.getResources(), R.drawable.img_touxiang);
                    headImg.setImageBitmap(hd);
                }
            }
        } catch (JSONException e) {
            Log.e("StudyApp", "exception", e);
        }
    }

    private void initView() {
        btnBack = findViewById(R.id.btn_back);
        btnLogOff = findViewById(R.id.btn_log_off);
        userIDText = findViewById(R.id.user_ID_text);
        userNameText = findViewById(R.id.user_name_text);
        headImg = findViewById(R.id.head_img);
        etLoginOtp = findViewById(R.id.et_login_otp);
        btnGetOtp = findViewById(R.id.btn_get_otp);
        btnBack.setOnClickListener(onClickListener);
        btnLogOff.setOnClickListener(onClickListener);
        btnGetOtp.setOnClickListener(onClickListener);
    }

    private void userLogOff() {
        JSONObject object = new JSONObject();
        // The code is trimmed so a code made only of spaces counts as empty and is rejected with a
        // prompt.
        String verifyCode = etLoginOtp.getText().toString().trim();
        if ("".equals(verifyCode)) {
            popupWindow("请输入验证码");
            return;
        }

        try {
            JSONObject user = UserSession.getUserInfo(context);
            object.put("account", user.getString("phoneNumber"));
            object.put("verifyCode", verifyCode);
        } catch (JSONException e) {
            Log.e("StudyApp", "exception", e);
        }

        V3ApiClient.postAsync(context, "/uni/v3/edu/auth/cancel", object, new V3ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(Object data) {
                // Session data and token are both cleared before MainActivity opens, so the next
                // screen starts with no logged-in account.
                UserSession.clearSession(context);
                TokenStore.clear(context);
                popupWindow("注销成功");
                ActivityNavigator.startActivityByName(context, "edu.zenveza.learningmachineandroidapp.MainActivity", null);
                finish();
            }

            @Override
            public void onFailure(int code, String msg) {
                popupWindow(msg);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_off);
        handler = new MyHandler(this);
        context = this.getBaseContext();
        AppUtils.setupWindow(getWindow());
        initView();
        //初始化个人信息
        initUser();
    }

    /**
     * Holds the activity only through a WeakReference and runs on the main looper, so a queued
     * message never keeps a finished activity in memory.
     */
    public static class MyHandler extends Handler {

        private final WeakReference<LogOffActivity> content;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LogOffActivity t = this.content.get();
            if (t != null) {
                switch (msg.what) {
                    default:
                        break;
                }
            }
        }

        private MyHandler(LogOffActivity father) {
            super(father.getMainLooper());
            this.content = new WeakReference<>(father);
        }
    }

    /**
     * Posts the toast to the UI thread so the network callbacks can call this directly.
     */
    public void popupWindow(String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
