/*
 * Lets the user switch parental control on and off, keeping the switch's selected state equal to
 * the flag stored through UserSession. A tap on the switch either asks for a first password, asks
 * for the password before turning control off, or turns control on directly. A reset dialog
 * requests a verification code for the user's stored phone number and sends it with a new password
 * to the server; on success the password is stored locally and the dialog is closed through
 * MyHandler on the main looper. Toasts go through popupWindow so network callbacks can raise them.
 */
package edu.zenveza.learningmachineandroidapp.user;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import androidx.appcompat.app.AppCompatActivity;

import app.cache.FullScreenDialog;
import app.ui.loading.LoadingDialog;
import app.prefs.UserSession;
import app.util.AppUtils;
import app.net.V3ApiClient;
import app.update.CodeCountDownTimer;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class ParentalControl extends AppCompatActivity {

    /**
     * Set to this activity in onCreate; every UserSession call and network request uses it.
     */
    private Context context;
    private RelativeLayout accoutback;
    private RelativeLayout parental_possword_reset;
    private ImageView parental_switch;

    /**
     * Created in onCreate; the reset success callback posts to it to close the reset dialog.
     */
    private ParentalControl.MyHandler handler;

    /**
     * Holds the activity weakly so a queued message does not keep it reachable, and drops the
     * message once the activity is gone.
     */
    public class MyHandler extends Handler {
        private final WeakReference<ParentalControl> content;

        private MyHandler(ParentalControl content) {
            super(content.getMainLooper());
            this.content = new WeakReference<>(content);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            ParentalControl parental = content.get();
            if (parental != null) {
                switch (msg.what) {
                    // what 0 builds a LoadingDialog for the activity.
                    case 0:
                        new LoadingDialog(parental);
                        break;
                    //相关操作成功
                    case 3:
                        // what 3 carries the dialog to close in obj, as sent by
                        // checkValidCerifyCode.
                        Dialog dialog = (Dialog) msg.obj;
                        dialog.dismiss();
                        break;
                }
            }
        }
    }

    /**
     * 获取家长管控
     */
    private void getParentalControl() {
        // Reads parental_switch, so it has to run after initview has found that view.
        if(UserSession.getControlFlag(context)){
            parental_switch.setSelected(true);
        }else {
            parental_switch.setSelected(false);
        }

    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Three cases: with no password stored, the set-password dialog opens; with control
            // on, the password check opens before it can be turned off; with control off and a
            // password stored, control turns on at once.
            if (id == R.id.parental_switch) {
                if(UserSession.hasNoPassword(context)){
                    userSetParentControl();
                }else {
                    if(UserSession.getControlFlag(context)){
                        dialogShow();
                    }else{
                        UserSession.updateControlState(context, true);
                        parental_switch.setSelected(true);
                    }
                }
            } else if (id == R.id.accoutback) {
                goBack();
            } else if (id == R.id.parental_possword_reset) {
                showResetPossword();
            }
        }
    };

    /**
     * 返回
     */
    private void goBack() {
        finish();
    }

    private void initview() {
        accoutback = (RelativeLayout) findViewById(R.id.accoutback);
        accoutback.setOnClickListener(onClickListener);
        parental_switch = (ImageView) findViewById(R.id.parental_switch);
        parental_possword_reset = (RelativeLayout) findViewById(R.id.parental_possword_reset);
        parental_switch.setOnClickListener(onClickListener);
        parental_possword_reset.setOnClickListener(onClickListener);
    }

    /**
     * 重置密码
     */
    private void showResetPossword() {

        // Not cancelable, so outside taps and the back key leave it open; only back_btn or a
        // successful reset closes it.
        final FullScreenDialog dialog = new FullScreenDialog(ParentalControl.this, R.style.mydialog);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.verify_code_dialog);

        //校验
        final EditText verifyCodeInput = (EditText) dialog.findViewById(R.id.zhuceyanzhengma);
        final EditText newPasswordInput = (EditText) dialog.findViewById(R.id.zhucecode);
        final EditText confirmPasswordInput = (EditText) dialog.findViewById(R.id.zhucerecode);
        ImageView confirm = (ImageView) dialog.findViewById(R.id.btn_queding);
        //眼睛
        final ImageView eyeRecodeShow = (ImageView) dialog.findViewById(R.id.codeeyes_recode);
        final ImageView eyeRecodeHide = (ImageView) dialog.findViewById(R.id.codeeye_recode);
        final ImageView eyesRegisterShow = (ImageView) dialog.findViewById(R.id.codeeyes_register);
        final ImageView eyesRegisterHide = (ImageView) dialog.findViewById(R.id.codeeye_register);
        //发送验证码
        final TextView sendCodeButton = (TextView) dialog.findViewById(R.id.zhucehuoquyzm);

        ImageView back_btn = (ImageView) dialog.findViewById(R.id.back_btn);

        View.OnClickListener btnClickListener = v -> {
            int id = v.getId();
            if (id == R.id.btn_queding) {
                String newPassword = newPasswordInput.getText().toString();
                String confirmPassword = confirmPasswordInput.getText().toString();
                // Both entries must match and be non-empty before the code is checked. Example:
                // "1234" and "1234" with an empty code gives the empty-code toast, while "1234"
                // and "1243" gives the mismatch toast whatever the code holds.
                if (newPassword.equals(confirmPassword) && !"".equals(newPassword) && !"".equals(confirmPassword)) {
                    String verifyCode = verifyCodeInput.getText().toString();
                    if (!"".equals(verifyCode)) {

                        // The dialog is passed along so the success path can close it; after a
                        // failure it stays open for another try.
                        checkValidCerifyCode(verifyCode,dialog,newPassword);

                    } else {
                        popupWindow("验证码不能为空");
                    }
                } else {
                    popupWindow("两次管控码不一致，请重新输入！");
                }
            } else if (id == R.id.codeeyes_recode) {
                // Each eye pair swaps which icon shows, so the visible one offers the opposite
                // action; HideReturnsTransformationMethod shows the typed text and
                // PasswordTransformationMethod masks it.
                eyeRecodeShow.setVisibility(View.GONE);
                eyeRecodeHide.setVisibility(View.VISIBLE);
                confirmPasswordInput.setTransformationMethod(HideReturnsTransformationMethod
                        .getInstance());
            } else if (id == R.id.codeeye_recode) {
                eyeRecodeHide.setVisibility(View.GONE);
                eyeRecodeShow.setVisibility(View.VISIBLE);
                confirmPasswordInput
                        .setTransformationMethod(PasswordTransformationMethod.getInstance());
            } else if (id == R.id.codeeyes_register) {
                eyesRegisterShow.setVisibility(View.GONE);
                eyesRegisterHide.setVisibility(View.VISIBLE);
                newPasswordInput.setTransformationMethod(HideReturnsTransformationMethod
                        .getInstance());
            } else if (id == R.id.codeeye_register) {
                eyesRegisterShow.setVisibility(View.VISIBLE);
                eyesRegisterHide.setVisibility(View.GONE);
                newPasswordInput
                        .setTransformationMethod(PasswordTransformationMethod.getInstance());
            } else if (id == R.id.zhucehuoquyzm) {
                //发送验证码
                getVerifycode(sendCodeButton);
            } else if (id == R.id.back_btn) {
                dialog.dismiss();
            }
        };
        confirm.setOnClickListener(btnClickListener);
        eyeRecodeShow.setOnClickListener(btnClickListener);
        eyeRecodeHide.setOnClickListener(btnClickListener);
        eyesRegisterShow.setOnClickListener(btnClickListener);
        eyesRegisterHide.setOnClickListener(btnClickListener);
        sendCodeButton.setOnClickListener(btnClickListener);
        back_btn.setOnClickListener(btnClickListener);
        dialog.show();
    }

    /**
     * 用户认证
     */
    private void dialogShow() {
        // Reuses the shared parental-control layout, retitled as a password check that guards
        // turning control off.
        final FullScreenDialog dialog = new FullScreenDialog(this, R.style.mydialog);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_parental_control);
        final EditText dialogEdit = (EditText) dialog.findViewById(R.id.dialogEdit);
        final ImageView codeeyes = (ImageView) dialog.findViewById(R.id.codeeyes);
        final ImageView codeeye = (ImageView) dialog.findViewById(R.id.codeeye);
        RelativeLayout one = (RelativeLayout) dialog.findViewById(R.id.btn_one);
        ImageView back = (ImageView) dialog.findViewById(R.id.back_btn);
        dialogEdit.setVisibility(View.VISIBLE);
        codeeyes.setVisibility(View.VISIBLE);
        dialogEdit.setHint("请输入密码");
        TextView dileg = (TextView) dialog.findViewById(R.id.dialog_text);
        dileg.setText("家长密码验证");
        TextView textOne = (TextView) dialog.findViewById(R.id.text_one);
        textOne.setText("确认");

        View.OnClickListener listener = v -> {
            int id = v.getId();
            if (id == R.id.btn_one) {
                // updateControl judges the typed password; only when it returns true is the flag
                // cleared and the switch turned off. A wrong entry shows a toast and also closes
                // the dialog, so control stays on.
                if(UserSession.updateControl(context,dialogEdit.getText().toString(),false)){
                    UserSession.updateControlState(context, false);
                    parental_switch.setSelected(false);
                    dialog.dismiss();
                }else{
                    popupWindow("认证错误，请联系家长");
                    dialog.dismiss();
                }
            } else if (id == R.id.back_btn) {
                dialog.dismiss();
            } else if (id == R.id.codeeyes) {
                codeeyes.setVisibility(View.GONE);
                codeeye.setVisibility(View.VISIBLE);
                dialogEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else if (id == R.id.codeeye) {
                codeeye.setVisibility(View.GONE);
                codeeyes.setVisibility(View.VISIBLE);
                dialogEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        };
        one.setOnClickListener(listener);
        back.setOnClickListener(listener);
        codeeyes.setOnClickListener(listener);
        codeeye.setOnClickListener(listener);
        dialog.show();
    }

    /**
     * 设置家长密码
     */
    private void userSetParentControl() {
        // Same layout as the password check, retitled for choosing the first parental password.
        final FullScreenDialog dialog = new FullScreenDialog(this, R.style.mydialog);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_parental_control);
        final EditText dialogEdit = (EditText) dialog.findViewById(R.id.dialogEdit);
        final ImageView codeeyes = (ImageView) dialog.findViewById(R.id.codeeyes);
        final ImageView codeeye = (ImageView) dialog.findViewById(R.id.codeeye);
        RelativeLayout one = (RelativeLayout) dialog.findViewById(R.id.btn_one);
        ImageView back = (ImageView) dialog.findViewById(R.id.back_btn);
        dialogEdit.setVisibility(View.VISIBLE);
        codeeyes.setVisibility(View.VISIBLE);
        dialogEdit.setHint("请输入密码");
        TextView dileg = (TextView) dialog.findViewById(R.id.dialog_text);
        dileg.setText("设置家长密码");
        TextView textOne = (TextView) dialog.findViewById(R.id.text_one);
        textOne.setText("确认");

        View.OnClickListener listener = v -> {
            int id = v.getId();
            if (id == R.id.btn_one) {
                // An empty entry keeps the dialog open with a toast; a non-empty one is saved with
                // the flag set to true, which turns control on.
                if(!"".equals(dialogEdit.getText().toString())){
                    UserSession.saveControl(context,true,dialogEdit.getText().toString());
                    parental_switch.setSelected(true);
                    dialog.dismiss();
                }else{
                    popupWindow("家长管控码不能为空");
                }
            } else if (id == R.id.back_btn) {
                dialog.dismiss();
            } else if (id == R.id.codeeyes) {
                codeeyes.setVisibility(View.GONE);
                codeeye.setVisibility(View.VISIBLE);
                dialogEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else if (id == R.id.codeeye) {
                codeeye.setVisibility(View.GONE);
                codeeyes.setVisibility(View.VISIBLE);
                dialogEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        };
        one.setOnClickListener(listener);
        back.setOnClickListener(listener);
        codeeyes.setOnClickListener(listener);
        codeeye.setOnClickListener(listener);
        dialog.show();
    }


    /**
     * Sends the code and the new password to the server; the local password is changed only after
     * the server accepts them.
     */
    public void checkValidCerifyCode(String verifyCode,FullScreenDialog dialog,String password) {
        // 构造json数据
        JSONObject obj = new JSONObject();

        // A JSONException is only logged, and the request is still sent with whatever fields were
        // put.
        try {
            obj.put("verifyCode", verifyCode);
            obj.put("newPassword", password);
        } catch (JSONException e) {
            Log.e("AxsEdu", "exception", e);
        }

        V3ApiClient.post(context, "/uni/v3/edu/users/me/password-by-code", obj, new V3ApiClient.ApiCallback() {
            @Override
            public void onFailure(int statusCode, String errorMessage) {
                // The server's message is shown as a toast and the dialog stays open.
                popupWindow(errorMessage);
            }

            @Override
            public void onSuccess(Object data) {
                popupWindow("修改成功");
                UserSession.updatePassword(context,password);
                // Closing goes through handler so it runs on the main looper, whatever thread
                // delivered the callback.
                handler.sendMessage(handler.obtainMessage(3,dialog));

            }
        });
    }


    /**
     * 获取验证码
     */
    public void getVerifycode(TextView sendCodeButton) {

        /**
         * 调用网络接口获取验证码
         */

        // 构造json数据
        JSONObject jsonObj = new JSONObject();
        try {
            // If the stored user object has no phoneNumber, getString throws JSONException. It is
            // caught below, and no request is sent.
            jsonObj.put("phoneNumber", UserSession.getUserObject(context).getString("phoneNumber"));
            jsonObj.put("type", "changePassword");
        } catch (JSONException e) {
            Log.e("AxsEdu", "exception", e);
            return;
        }
        // Started only once the body is built and before the request goes out, so it runs whether
        // or not the request succeeds.
        new CodeCountDownTimer(sendCodeButton,context).start();   //倒计时

        V3ApiClient.post(context, "/uni/v3/edu/auth/code", jsonObj, new V3ApiClient.ApiCallback() {
            @Override
            public void onFailure(int statusCode, String errorMessage) {
                // The server's error text is shown; the countdown already started is left running.
                popupWindow(errorMessage);
            }

            @Override
            public void onSuccess(Object data) {
                Log.e( "onResponse: ",String.valueOf(data));

            }
        });
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parental_control);
        AppUtils.setFullScreen(getWindow());
        // context must be set before getParentalControl and before any listener passes it to
        // UserSession.
        context = this;
        // Created before any dialog can open, so the reset success path always finds it.
        handler = new MyHandler(this);
        initview();
        getParentalControl();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the first press closes the screen; repeats from a held key go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            goBack();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void popupWindow(String popupstr){
        // runOnUiThread lets callers on any thread raise the toast.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getBaseContext(),popupstr,Toast.LENGTH_SHORT).show();
            }
        });
    }
}
