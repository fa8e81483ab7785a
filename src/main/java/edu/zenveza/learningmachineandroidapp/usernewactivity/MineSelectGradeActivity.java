/*
 * Lets the user pick a school grade from twelve text buttons and saves the choice to the server.
 * onCreate reads the stored grade, defaulting to 七年级, and highlights it without sending a request.
 * A tap highlights the tapped button, disables every button and PATCHes the grade. On success the
 * stored profile and TextbookManager are updated, login events are posted on EventBus and the
 * screen closes, first opening MainActivity when the intent carries from_login. On failure the
 * buttons are re-enabled and a dialog explains the error and offers a retry with the same grade.
 */
package edu.zenveza.learningmachineandroidapp.usernewactivity;

import org.greenrobot.eventbus.EventBus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.util.AppUtils;
import app.prefs.UserSession;

import app.net.v3.V3ApiClient;

import edu.zenveza.learningmachineandroidapp.user.R;

import app.update.ActivityNavigator;
import app.update.util.event.LoginEvent;
import app.update.TextbookManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MineSelectGradeActivity extends AppCompatActivity {
    private Context context;
    /**
     * Holds the twelve grade buttons; the text each button displays is the grade value that gets
     * compared and sent.
     */
    private final List<TextView> list = new ArrayList<>();
    private final View.OnClickListener onClickListener = view -> {
        if (view instanceof TextView) {
            // The tapped button's text becomes the grade, and true makes selectGrade also send it
            // to the server.
            selectGrade(((TextView) view).getText().toString(), true);
        }
    };


    private String initGrade() {
        String grade = "七年级";
        try {
            JSONObject jsonObject = UserSession.getUserInfo(context);
            // Keeps the default 七年级 when there is no profile, when the key is absent or JSON null,
            // or when it holds the text "null". A JSONException also leaves the default in place.
            if (jsonObject != null && !jsonObject.isNull("grade") && !jsonObject.getString("grade").equals("null")) {
                grade = jsonObject.getString("grade");
            }
        } catch (JSONException e) {
            Log.e("StudyApp", "exception", e);
        }
        return grade;
    }

    private void initView() {
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        // The list is filled only when empty, so calling initView again does not add each button
        // twice.
        if (list.isEmpty()) {
            list.add(findViewById(R.id.btn_first_grade));
            list.add(findViewById(R.id.btn_sophomore_grade));
            list.add(findViewById(R.id.btn_third_grade));
            list.add(findViewById(R.id.btn_fourth_grade));
            list.add(findViewById(R.id.btn_fifth_grade));
            list.add(findViewById(R.id.btn_sixth_grade));
            list.add(findViewById(R.id.btn_seventh_grade));
            list.add(findViewById(R.id.btn_eighth_grade));
            list.add(findViewById(R.id.btn_ninth_grade));
            list.add(findViewById(R.id.btn_freshman));
            list.add(findViewById(R.id.btn_sophomore));
            list.add(findViewById(R.id.btn_junior));
        }
        list.forEach(i -> i.setOnClickListener(onClickListener));
    }

    /**
     * Only the button whose text equals grade is shown selected in white; every other button
     * returns to the unselected blue colour.
     */
    private void selectGrade(String grade, boolean networkRequest) {
        int evalNonselect = context.getColor(R.color.textblue5);
        list.forEach(i -> {
            // During a save every button is made unclickable so a second grade cannot be sent
            // while the first is pending. onFailure and the retry path change this state
            // afterwards.
            if (networkRequest) i.setClickable(false);
            if (grade.equals(i.getText().toString())) {
                i.setSelected(true);
                i.setTextColor(context.getColor(R.color.white));
            } else {
                i.setSelected(false);
                i.setTextColor(evalNonselect);
            }
        });
        if (networkRequest) {
            // Appends the 年级 suffix only when it is missing. For example, 七年级 gives 已选择七年级, while
            // a text without the suffix has it added.
            if (grade.endsWith("年级")) showToast("已选择" + grade);
            else showToast("已选择" + grade + "年级");
            updateGrade(grade);
        }
    }

    private void setClickable(boolean isClickable) {
        list.forEach(i -> i.setClickable(isClickable));
    }

    private void updateGrade(String grade) {
        JSONObject object = new JSONObject();
        try {
            object.put("grade", grade);
        } catch (JSONException e) {
            Log.e("StudyApp", "exception", e);
        }
        V3ApiClient.patchAsync(context, "/uni/v3/edu/users/me", object, new V3ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(Object data) {
                try {
                    JSONObject user = UserSession.getUserInfo(context);
                    // The local profile copy gets the same grade, so initGrade shows it the next
                    // time the screen opens.
                    user.put("grade", grade);
                    UserSession.saveUserInfo(context, user.toString());
                    TextbookManager.saveGrade(context, grade);
                    // Posts grade_ok and then success as two separate LoginEvents, in that order.
                    EventBus.getDefault().post(new LoginEvent("grade_ok"));
                    showToast("修改成功");
                    Log.i("MineSelectGradeActivity", "登录完成发送消息");
                    EventBus.getDefault().post(new LoginEvent("success"));
                    Intent intent = getIntent();
                    boolean fromLogin = intent.getBooleanExtra("from_login", false);
                    if (fromLogin) {
                        // 跳转到主页面
                        ActivityNavigator.startActivityByName(MineSelectGradeActivity.this, "edu.zenveza.learningmachineandroidapp.MainActivity", null);
                    }
                    finish();
                } catch (JSONException e) {
                    Log.e("StudyApp", "exception", e);
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                // The dialog and the button changes touch views, so they run on the UI thread.
                runOnUiThread(() -> {
                    setClickable(true);
                    Log.e("updateGrade", "code=" + code + " msg=" + msg);
                    showUpdateFailedDialog(humanizeUpdateGradeError(code, msg), grade);
                });
            }
        });
    }

    /**
     * True while the failure dialog is on screen, so repeated failures do not stack dialogs.
     */
    private boolean mFailDialogShowing = false;

    private void showUpdateFailedDialog(String message, String grade) {
        // No dialog is shown once the activity is finishing, and none is shown while one is
        // already open.
        if (isFinishing() || mFailDialogShowing) return;
        mFailDialogShowing = true;
        new AlertDialog.Builder(this)
                .setTitle("保存年级失败")
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("重试", (dialog, which) -> {
                    dialog.dismiss();
                    mFailDialogShowing = false;
                    // Retry disables the buttons again before resending the same grade, restoring
                    // the state selectGrade set for the first attempt.
                    setClickable(false);
                    updateGrade(grade);
                })
                .setNegativeButton("稍后再说", (dialog, which) -> {
                    dialog.dismiss();
                    mFailDialogShowing = false;
                })
                .show();
    }

    /**
     * Turns raw failure text into a message for the user. Parse or HTML markers give the
     * server-error text, connection markers give the network text, null or blank gives a generic
     * retry prompt, and anything else is returned unchanged. All checks except the <html check run
     * on the lower-cased text, so "Unable to resolve host" becomes a network match.
     */
    private String humanizeUpdateGradeError(int code, String msg) {
        String safe = msg == null ? "" : msg;
        String lower = safe.toLowerCase();
        if (safe.contains("<html")
                || lower.contains("parse error")
                || lower.contains("not-json")
                || lower.contains("jsonobject")
                || lower.contains("unexpected char")) {
            return "服务器返回异常，年级没有保存成功。请点「重试」。";
        }
        if (lower.contains("unable to resolve host")
                || lower.contains("timeout")
                || lower.contains("failed to connect")
                || lower.contains("unknownhost")
                || lower.contains("network")) {
            return "网络连接异常，年级没有保存成功。请检查网络后点「重试」。";
        }
        if (safe.trim().isEmpty()) return "保存年级失败，请点「重试」。";
        return safe;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_select_grade);
        context = this;
        AppUtils.setupWindow(getWindow());
        initView();
        // Passing false paints the stored grade without disabling buttons or sending a request.
        selectGrade(initGrade(), false);
    }

    @Override
    public void onDestroy() {
        // Clean up any AlertDialog that may have been retained on App.
        try {
            // Reaches the App class by name through reflection; if it holds a non-null
            // AlertDialog, that reference is set to null.
            Class<?> appCls = Class.forName("edu.zenveza.learningmachineandroidapp.App");
            Object app = appCls.getMethod("getApp").invoke(null);
            Object dialog = appCls.getMethod("getAlertDialog").invoke(app);
            if (dialog != null) {
                appCls.getMethod("setAlertDialog", AlertDialog.class).invoke(app, (AlertDialog) null);
            }
        } catch (Exception e) {
            // Any reflection failure is logged and swallowed so super.onDestroy still runs.
            Log.w("StudyApp", "swallowed Exception", e);
        }
        super.onDestroy();
    }

    public void showToast(String msg) {
        runOnUiThread(() -> Toast.makeText(context, msg, Toast.LENGTH_SHORT).show());
    }
}
