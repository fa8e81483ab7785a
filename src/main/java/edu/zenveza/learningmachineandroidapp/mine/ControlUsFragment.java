/*
 * Shows a parental-control settings screen whose switch mirrors a stored control flag, and lets
 * the user turn the flag on at once or off only after an SMS code check. Views are bound in
 * onViewCreated, and clicks go through one shared listener. Turning control off opens a dialog
 * kept in the dialog field. Its send button calls sendOtp and its confirm button calls confirm,
 * and both reach that field, so it must be built before either runs. Server replies go through
 * V3ApiClient callbacks, and toasts are posted to the UI thread through showToast.
 */
package edu.zenveza.learningmachineandroidapp.mine;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.cache.FullScreenDialog;
import app.prefs.UserSession;
import app.util.AppUtils;
import app.net.V3ApiClient;
import app.update.ActivityNavigator;
import app.update.CodeCountDownTimer;

import edu.zenveza.learningmachineandroidapp.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ControlUsFragment extends Fragment {
    /**
     * Host activity, set in onCreateView. Every listener, dialog and session call below reads it,
     * so none of them may run before the view is created.
     */
    private FragmentActivity context;
    /**
     * The selected state of this view is the on-screen copy of the stored control flag. Every path
     * that saves the flag also updates it.
     */
    private ImageView parentalSwitch;
    /**
     * The SMS dialog from disableParentControl. sendOtp and confirm reach their buttons and
     * dismiss it through this field, while the other two dialog builders use their own locals.
     */
    private FullScreenDialog dialog;
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        @SuppressLint("NonConstantResourceId")
        public void onClick(View v) {
            // One listener serves the switch, the reset entry and the back button, and is told
            // apart by view id.
            switch (v.getId()) {
                case R.id.parental_switch:
                    // The branch follows the stored flag, not the switch's drawn state. When
                    // control is on, the switch stays selected until the code is confirmed.
                    if (UserSession.getControlFlag(context)) {
                        disableParentControl();
                    } else {
                        // Turning control on needs no check: the flag is saved at once with the
                        // fixed string shown, and the switch is selected to match.
                        UserSession.saveControl(context, true, "password");
                        parentalSwitch.setSelected(true);
                    }
                    break;
                case R.id.parental_possword_reset:
                    //向前修改密码
                    ActivityNavigator.startActivity(context, "edu.zenveza.learningmachineandroidapp.usernewactivity.ControlChangePasswordActivity", null);
                    break;
                case R.id.accout_back:
                    context.onBackPressed();
                    break;
            }
        }
    };

    public static ControlUsFragment newInstance() {
        ControlUsFragment fragment = new ControlUsFragment();
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The activity is stored before inflating so that listeners set up in onViewCreated
        // already have a context.
        context = getActivity();
        return inflater.inflate(R.layout.fragment_control_manage, container, false);
    }


    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        // Listeners are attached here, after inflation, because onCreateView only returns the
        // inflated layout.
        parentalSwitch = view.findViewById(R.id.parental_switch);
        view.findViewById(R.id.parental_possword_reset).setOnClickListener(onClickListener);
        view.findViewById(R.id.accout_back).setOnClickListener(onClickListener);
        parentalSwitch.setOnClickListener(onClickListener);
        //初始化开关状态
        getParentalControl();
    }


    private void disableParentControl() {
        // Each call builds a new dialog and replaces the field, so later sendOtp and confirm calls
        // act on the latest one. It cannot be cancelled, so only the back button or a valid code
        // closes it.
        dialog = new FullScreenDialog(context, R.style.mydialog);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_disable_parental_control);
        EditText t01 = dialog.findViewById(R.id.dialogEdit);
        View cancel = dialog.findViewById(R.id.back_btn);
        cancel.setOnClickListener((View v) -> dialog.dismiss());
        TextView dialogText = dialog.findViewById(R.id.dialog_text);
        dialogText.setText("关闭家长管控");
        // The bound phone number comes from the saved user object. If it lacks phoneNumber, the
        // error is only logged and the dialog still opens without the number line.
        JSONObject object = UserSession.getUserObject(context);
        try {
            String phone = object.getString("phoneNumber");
            TextView number = dialog.findViewById(R.id.textView14);
            number.setText("现绑手机号：" + phone);
        } catch (JSONException e) {
            Log.e("AxsEdu", "exception", e);
        }
        dialog.findViewById(R.id.tv_send_code).setOnClickListener(this::sendOtp);

        // The code is trimmed first, so input made only of spaces counts as empty in confirm.
        dialog.findViewById(R.id.text_one).setOnClickListener(v -> confirm(t01.getText().toString().trim()));

        dialog.show();
    }

    //短信验证码确认
    private void confirm(String smsCode) {
        // The fast-click guard drops repeated taps before any check or request.
        if (AppUtils.isFastClick()) return;
        if (TextUtils.isEmpty(smsCode)) {
            showToast("请输入验证码");
            return;
        }
        JSONObject params = new JSONObject();
        try {
            params.put("verifyCode", smsCode);
            params.put("type", "parentalControl");
        } catch (JSONException e) {
            Log.e("AxsEdu", "exception", e);
        }
        // The server decides whether the code is right. Only a JSONObject reply whose valid field
        // is true turns control off. Any other reply shape counts as a wrong code.
        V3ApiClient.post(context, "/uni/v3/edu/users/me/verify-code", params, new V3ApiClient.ApiCallback() {
            @Override
            public void onSuccess(Object data) {
                boolean valid = false;
                if (data instanceof JSONObject) {
                    valid = ((JSONObject) data).optBoolean("valid");
                }
                if (valid) {
                    // The flag is cleared first, then the switch is deselected and the dialog
                    // closed. On a wrong code the dialog stays open so the user can retry.
                    UserSession.saveControl(context, false, "password");
                    parentalSwitch.setSelected(false);
                    dialog.dismiss();
                } else {
                    showToast("验证码错误，请重新检测验证码");
                }
            }

            @Override
            public void onFailure(int statusCode, String message) {
                // The server's message is shown as is, and the dialog stays open.
                showToast(message);
            }
        });
    }


    //发送验证码
    private void sendOtp(View view) {
        if (AppUtils.isFastClick()) return;
        JSONObject params = new JSONObject();
        try {
            JSONObject userObj = UserSession.getUserObject(context);
            // A missing phoneNumber throws before "type" is put, and no request is sent.
            params.put("phoneNumber", userObj.getString("phoneNumber"));
            params.put("type", "parentalControl");
        } catch (JSONException e) {
            Log.e("AxsEdu", "exception", e);
            // Returning here skips both the countdown and the request, so a button press with no
            // stored phone number does nothing visible.
            return;
        }
        // The confirm button in the current SMS dialog is enabled as soon as a code request is
        // made.
        View confirmButton = dialog.findViewById(R.id.text_one);
        confirmButton.setEnabled(true);
        // The clicked view must be a TextView, since the countdown timer is given the send button
        // itself and started before the request returns.
        new CodeCountDownTimer((TextView) view, context).start();
        V3ApiClient.post(context, "/uni/v3/edu/auth/code", params, new V3ApiClient.ApiCallback() {
            @Override
            public void onSuccess(Object data) {
                context.runOnUiThread(() -> Toast.makeText(context, "验证码发送成功", Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onFailure(int statusCode, String message) {
                showToast(message);
            }
        });

    }

    //提示弹窗
    public void showToast(String msg) {
        // Posting to the UI thread lets network callbacks call this from any thread.
        context.runOnUiThread(() -> Toast.makeText(context, msg, Toast.LENGTH_SHORT).show());
    }


    /**
     * Builds a separate dialog for setting a numeric parent password. The local dialog shadows the
     * field, so sendOtp and confirm never see it.
     */
    private void userSetParentControl() {
        FullScreenDialog dialog = new FullScreenDialog(context, R.style.mydialog);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_parental_control);
        EditText t01 = dialog.findViewById(R.id.dialogEdit);
        ImageView codeeyes = dialog.findViewById(R.id.codeeyes);
        ImageView codeeye = dialog.findViewById(R.id.codeeye);
        RelativeLayout but01 = dialog.findViewById(R.id.btn_one);
        ImageView cancel = dialog.findViewById(R.id.back_btn);
        t01.setVisibility(View.VISIBLE);
        codeeyes.setVisibility(View.VISIBLE);
        t01.setHint("请输入密码");
        TextView dialogText = dialog.findViewById(R.id.dialog_text);
        dialogText.setText("设置家长密码");
        TextView tvBut01 = dialog.findViewById(R.id.text_one);
        tvBut01.setText("确认");
        View.OnClickListener onClickListener = (View v) -> {
            switch (v.getId()) {
                case R.id.btn_one:
                    String code = t01.getText().toString();
                    // An empty entry and a non-numeric entry show different toasts. Only an entry
                    // that passes AppUtils.isNumericCode is saved as the password, and it also
                    // turns control on.
                    if (!"".equals(code)) {
                        if (AppUtils.isNumericCode(code)) {
                            UserSession.saveControl(context, true, t01.getText().toString());
                            parentalSwitch.setSelected(true);
                            dialog.dismiss();
                        } else {
                            showToast("密码长度在4-8位数字");
                        }
                    } else {
                        showToast("家长管控码不能为空");
                    }
                    break;
                case R.id.back_btn:
                    dialog.dismiss();
                    break;
                // The codeeyes and codeeye icons swap places, so exactly one of them shows.
                // Tapping codeeyes reveals the text, and tapping codeeye hides it again.
                case R.id.codeeyes:
                    codeeyes.setVisibility(View.GONE);
                    codeeye.setVisibility(View.VISIBLE);
                    //修改输入框为可见模式
                    t01.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    break;
                case R.id.codeeye:
                    codeeye.setVisibility(View.GONE);
                    codeeyes.setVisibility(View.VISIBLE);
                    //修改输入框为加密模式
                    t01.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    break;
            }
        };
        but01.setOnClickListener(onClickListener);
        cancel.setOnClickListener(onClickListener);
        codeeyes.setOnClickListener(onClickListener);
        codeeye.setOnClickListener(onClickListener);
        dialog.show();
    }


    /**
     * Builds a dialog that checks a typed password against the stored one and turns control off on
     * a match. It has the same layout and eye toggling as userSetParentControl.
     */
    private void dialogShow() {
        FullScreenDialog dialog = new FullScreenDialog(context, R.style.mydialog);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_parental_control);
        EditText t01 = dialog.findViewById(R.id.dialogEdit);
        ImageView codeeyes = dialog.findViewById(R.id.codeeyes);
        ImageView codeeye = dialog.findViewById(R.id.codeeye);
        RelativeLayout but01 = dialog.findViewById(R.id.btn_one);
        ImageView cancel = dialog.findViewById(R.id.back_btn);
        t01.setVisibility(View.VISIBLE);
        codeeyes.setVisibility(View.VISIBLE);
        t01.setHint("请输入密码");
        TextView dialogText = dialog.findViewById(R.id.dialog_text);
        dialogText.setText("家长密码验证");
        TextView tvBut01 = dialog.findViewById(R.id.text_one);
        tvBut01.setText("确认");
        View.OnClickListener onClickListener = (View v) -> {
            switch (v.getId()) {
                case R.id.btn_one:
                    // UserSession.updateControl decides whether the password matches. Only when it
                    // returns true is the control state cleared and the switch deselected. In both
                    // cases the dialog closes, so a wrong password means opening the dialog again.
                    if (UserSession.updateControl(context, t01.getText().toString(), false)) {
                        UserSession.updateControlState(context, false);
                        parentalSwitch.setSelected(false);
                        dialog.dismiss();
                    } else {
                        showToast("认证错误，请联系家长");
                        dialog.dismiss();
                    }
                    break;
                case R.id.back_btn:
                    dialog.dismiss();
                    break;
                case R.id.codeeyes:
                    codeeyes.setVisibility(View.GONE);
                    codeeye.setVisibility(View.VISIBLE);
                    //修改输入框为可见模式
                    t01.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    break;
                case R.id.codeeye:
                    codeeye.setVisibility(View.GONE);
                    codeeyes.setVisibility(View.VISIBLE);
                    //修改输入框为加密模式
                    t01.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    break;
            }
        };
        but01.setOnClickListener(onClickListener);
        cancel.setOnClickListener(onClickListener);
        codeeyes.setOnClickListener(onClickListener);
        codeeye.setOnClickListener(onClickListener);
        dialog.show();
    }
    //获取家长管控状态


    private void getParentalControl() {
        // Syncs the switch with the stored flag when the view is created, so the screen matches
        // the saved state even when it was changed elsewhere.
        parentalSwitch.setSelected(UserSession.getControlFlag(context));
    }


}
