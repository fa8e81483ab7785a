/*
 * Receives WeChat OpenSDK callbacks and turns an authorization response into either a bind screen
 * or a completed login. onCreate and onNewIntent hand the incoming intent to the shared API from
 * WxApiHolder, which calls back onReq or onResp; an intent it does not accept closes the activity.
 * onResp checks the response type, error code and state in that order, clears the pending state,
 * and then exchanges the code through WechatAuth.loginWithWechatCode. Those callbacks switch to
 * the UI thread before starting screens or showing toasts. completeWechatLogin takes the Activity
 * as a parameter, saves the grade, picks the next screen and finishes that activity in every case.
 */
package edu.zenveza.learningmachineandroidapp.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import app.prefs.UserSession;
import app.wechat.WechatAuth;
import app.wechat.api.WxApiHolder;

import edu.zenveza.learningmachineandroidapp.MainActivity;
import edu.zenveza.learningmachineandroidapp.usernewactivity.MineSelectGradeActivity;

import app.update.TextbookManager;
import app.update.util.event.LoginEvent;

import org.greenrobot.eventbus.EventBus;

import org.json.JSONObject;

/**
 * 微信 OpenSDK 回调入口。
 *
 * <ul>
 *   <li>收 {@link IWXAPIEventHandler#onResp}，确认是 {@link SendAuth.Resp}（授权回调）；</li>
 *   <li>{@code errCode == 0} 时校验 state 后走 {@link WechatAuth#exchangeCode}
 *       换取 {@code bindTicket} 或登录数据；失败按状态弹 Toast；</li>
 *   <li>拿到结果后切主线程跳绑定页 / 直接登录。</li>
 * </ul>
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String TAG = "WXEntry";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        try {
            // A true result means the SDK accepted the intent and will dispatch to onReq or onResp
            // with this activity as the handler.
            if (WxApiHolder.getApi(getApplicationContext()).handleIntent(intent, this)) {
                // 由 SDK 通过 onResp 分派
            } else {
                Log.w(TAG, "非微信回调 Intent，直接关闭");
                finish();
            }
        } catch (Throwable e) {
            // The activity sets no content view, so any failure closes it immediately.
            Log.w(TAG, "handleIntent 失败", e);
            finish();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls return the newest callback
        // intent rather than the one that started the activity.
        setIntent(intent);
        try {
            if (!WxApiHolder.getApi(getApplicationContext()).handleIntent(intent, this)) {
                Log.w(TAG, "非微信回调 Intent(new)，直接关闭");
                finish();
            }
        } catch (Throwable e) {
            Log.w(TAG, "handleIntent(new) 失败", e);
            finish();
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {
        // 收到请求直接关闭。
        finish();
    }

    @Override
    public void onResp(BaseResp baseResp) {
        if (!(baseResp instanceof SendAuth.Resp)) {
            finish();
            return;
        }
        SendAuth.Resp authResp = (SendAuth.Resp) baseResp;
        // Besides the class check, the command type must also be the auth command before the code
        // is used.
        if (authResp.getType() != com.tencent.mm.opensdk.constants.ConstantsAPI.COMMAND_SENDAUTH) {
            finish();
            return;
        }

        // A non-OK error code and an empty code both stop here. User cancellation gets its own
        // message, and everything else gets the generic failure.
        if (authResp.errCode != BaseResp.ErrCode.ERR_OK || TextUtils.isEmpty(authResp.code)) {
            if (authResp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                showToastOnUi("已取消微信登录");
            } else {
                showToastOnUi("微信授权失败，请重试");
            }
            finish();
            return;
        }

        // The state must pass WechatAuth's check before the code is exchanged; a mismatch ends the
        // flow.
        if (!WechatAuth.isValidState(this, authResp.state)) {
            showToastOnUi("授权校验失败，请重试");
            finish();
            return;
        }
        // Cleared only after the check passes and before the network exchange starts.
        WechatAuth.clearPendingState(this);

        WechatAuth.loginWithWechatCode(this, authResp.code, new WechatAuth.LoginCallback() {
            @Override
            public void onBindRequired(String bindTicket) {
                // debug 版把 ticket 存到 SP。
                if (isDebuggable()) {
                    // Only in debuggable builds is the ticket saved, under the key
                    // last_bind_ticket in the private file vip_debug.
                    getSharedPreferences("vip_debug", MODE_PRIVATE)
                            .edit().putString("last_bind_ticket", bindTicket).apply();
                }
                final String ticket = bindTicket;
                runOnUiThread(() -> {
                    Intent intent = new Intent(WXEntryActivity.this, WechatBindActivity.class);
                    intent.putExtra("bindTicket", ticket);
                    startActivity(intent);
                    finish();
                });
            }

            @Override
            public void onLoginSuccess(JSONObject resp) {
                // Read before loadUserInfo runs. The value passed on as isNewUser is
                // UserSession.hasSession at this moment, and true sends completeWechatLogin to the
                // grade screen.
                final Boolean isNewUser = UserSession.hasSession(WXEntryActivity.this);
                WechatAuth.loadUserInfo(WXEntryActivity.this, resp,
                        new WechatAuth.AuthResultCallback() {
                            @Override
                            public void onResult(boolean success, JSONObject userInfo) {
                                runOnUiThread(() -> {
                                    if (success) {
                                        Toast.makeText(WXEntryActivity.this, "微信登录成功",
                                                Toast.LENGTH_SHORT).show();
                                        completeWechatLogin(WXEntryActivity.this, userInfo, isNewUser);
                                    } else {
                                        Toast.makeText(WXEntryActivity.this,
                                                "微信登录成功，但用户资料未取到，请用手机号登录",
                                                Toast.LENGTH_LONG).show();
                                        finish();
                                    }
                                });
                            }
                        });
            }

            @Override
            public void onError(int code, String message) {
                runOnUiThread(() -> {
                    String hint;
                    // Code 2000 gets a dedicated expired-authorization hint; other codes show both
                    // code and message, e.g. 500 with "x" gives "微信登录失败（500）：x".
                    if (code == 2000) {
                        hint = "微信授权已失效，请重新点击微信登录";
                    } else {
                        hint = "微信登录失败（" + code + "）：" + message;
                    }
                    Toast.makeText(WXEntryActivity.this, hint, Toast.LENGTH_LONG).show();
                    finish();
                });
            }
        });
    }

    /**
     * 微信登录成功后的跳转：保存服务端返回的 {@code grade}；{@code isNewUser} 为 true 时
     * 进 {@link MineSelectGradeActivity} 选择年级，否则进 {@link MainActivity} 并发送登录成功事件。
     */
    public static void completeWechatLogin(Activity act, JSONObject userInfo, Boolean isNewUser) {
        try {
            // In org.json, optString turns a JSON null into the text "null", so that text is
            // skipped along with empty values.
            String grade = userInfo == null ? "" : userInfo.optString("grade", "");
            if (!TextUtils.isEmpty(grade) && !"null".equals(grade)) {
                TextbookManager.saveGrade(act, grade);
            }
            // Boolean.TRUE.equals treats a null isNewUser as false, which leads to MainActivity.
            if (Boolean.TRUE.equals(isNewUser)) {
                act.startActivity(new Intent(act, MineSelectGradeActivity.class));
            } else {
                act.startActivity(new Intent(act, MainActivity.class));
                // The login event is posted after MainActivity is started.
                EventBus.getDefault().post(new LoginEvent("success"));
            }
        } catch (Throwable t) {
            Log.w(TAG, "afterWechatLogin 失败", t);
        } finally {
            // Runs even when saving or navigation throws, so the given activity always closes.
            act.finish();
        }
    }

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public final boolean isDebuggable() {
        // Tests the debuggable bit in the application's flags.
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public final void showToastOnUi(String msg) {
        // Lets code running on other threads show toasts; onResp also uses it directly.
        runOnUiThread(() -> showToast(msg));
    }
}
