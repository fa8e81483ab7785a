/*
 * Shows the signed-in user's name, ID and avatar from the stored user info and offers a
 * confirm-logout button. Confirming clears both the stored session and the token. It then starts
 * the main activity in a fresh task, looked up by class name, and finishes every activity in this
 * task's affinity. The back button only closes this screen.
 */
package edu.zenveza.learningmachineandroidapp.usernewactivity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralvirix.common.User.HeadImageView;

import app.prefs.UserSession;
import app.util.AppUtils;
import app.net.config.TokenStore;

import com.bumptech.glide.Glide;

import edu.zenveza.learningmachineandroidapp.user.R;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class ExitLoginActivity extends AppCompatActivity {

    private Handler handler; // 全局Handler;
    private Context context; //全局上下文；

    private ImageView btnBack;
    private ImageView btnConfirmReturn;
    private TextView userIDText;
    private TextView userNameText;
    private HeadImageView headImg;

    /**
     * Does nothing when no user info is stored. A missing field throws JSONException, which skips
     * the remaining fields and is only logged.
     */
    private void initUser()
    {
        try {

            JSONObject jsonObject = UserSession.getUserInfo(context);
            if (jsonObject != null) {
                // Sets the loggedIn flag on app.util.UserSession, a different class from the
                // app.prefs.UserSession that supplies the data.
                app.util.UserSession.loggedIn = true;

                // A missing nickname and the literal string "null" both fall back to the unnamed
                // label.
                if (jsonObject.has("nickname") && !"null".equals(jsonObject.getString("nickname")))
                    userNameText.setText(jsonObject.getString("nickname"));
                else
                    userNameText.setText("未命名");

                userIDText.setText("ID: " + jsonObject.getString("userId"));

                // The avatar field is compared as text. "null" loads the bundled default picture,
                // and any other value is handed to Glide to load.
                if (!jsonObject.getString("headPortrait").equals("null")) {
                    Glide.with(context).load(jsonObject.getString("headPortrait")).into(headImg);
                } else {
                    Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.img_touxiang);
                    headImg.setImageBitmap(bmp);
                }
            }

        } catch (
                JSONException e) {
            Log.e("AxsEdu", "exception", e);
        }
    }

    private final View.OnClickListener onClickListener = (view) ->
    {
        int id = view.getId();
        if (id == R.id.btn_confirm_return) {
            // Session and token are cleared before the main activity starts, so it starts without
            // either.
            UserSession.clearSession(context);
            TokenStore.clearToken(context);
            try {
                // CLEAR_TASK with NEW_TASK removes every activity already in the task, so back
                // cannot return to a logged-in screen.
                Intent mainIntent = new Intent(ExitLoginActivity.this, Class.forName("edu.zenveza.learningmachineandroidapp.MainActivity"));
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                ExitLoginActivity.this.startActivity(mainIntent);
            } catch (ClassNotFoundException e) {
                // If the class lookup fails, the error is logged and the screen still closes
                // below.
                Log.e("AxsEdu", "launch MainActivity failed after logout", e);
            }
            finishAffinity();
        } else if (id == R.id.btn_back) {
            finish();
        }
    };

    private void initView()
    {
        btnBack = findViewById(R.id.btn_back);
        btnConfirmReturn = findViewById(R.id.btn_confirm_return);
        userIDText = findViewById(R.id.user_ID_text);
        userNameText = findViewById(R.id.user_name_text);
        headImg = findViewById(R.id.head_img);

        btnBack.setOnClickListener(onClickListener);
        btnConfirmReturn.setOnClickListener(onClickListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exit_login);
        handler = new MyHandler(this); //全局Handler初始化;
        // Uses the base context rather than the activity, both for session access and for Glide.
        context = getBaseContext(); //获取全局Context;
        AppUtils.setStatusBarStyle(getWindow());
        initView();
        // initUser needs the views looked up in initView, so it must run second.
        initUser();
    }

    public static class MyHandler extends Handler {
        /**
         * Holds the activity only weakly and skips handling once it has been collected.
         */
        private final WeakReference<ExitLoginActivity> content;

        private MyHandler(ExitLoginActivity activity) {
            super(activity.getMainLooper());
            content = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ExitLoginActivity activity = content.get();
            if (activity != null) {
                switch (msg.what) {
                    default:
                        break;
                }
            }
        }
    }
}
