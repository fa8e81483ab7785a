/*
 * Lets a user whose WeChat login came back unbound attach a phone number, using a ticket that
 * arrives in the launching Intent as "bindTicket". onCreate wires the views and closes the page at
 * once if the ticket is empty. sendVerifyCode asks WechatAuth for an SMS code and starts a
 * 60-second resend countdown. submitBind checks the agreement box, phone length and code length,
 * then calls WechatAuth.bindWechat. On success it marks first login, loads user info and hands off
 * to WXEntryActivity.completeWechatLogin. Every WechatAuth callback posts its view updates through
 * runOnUiThread, and the shared countDownTimer is cancelled before a restart and in onDestroy.
 */
package edu.zenveza.learningmachineandroidapp.wxapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import edu.zenveza.learningmachineandroidapp.user.PrivacyPolicyActivity;
import edu.zenveza.learningmachineandroidapp.user.UserServiceAgreementActivity;
import edu.zenveza.learningmachineandroidapp.word.R;

import app.prefs.UserSession;
import app.wechat.WechatAuth;

import org.json.JSONObject;

/**
 * 微信绑定手机号页。
 *
 * 微信登录返回账号未绑定时，由 WXEntryActivity 带着 bindTicket 拉起本页，
 * 用户勾选协议后用手机号 + 验证码完成绑定。
 */
public class WechatBindActivity extends Activity {

    /**
     * Read from the launching Intent and sent by submitBind to bindWechat; in debuggable builds it
     * may be replaced from Intent extras first.
     */
    public String bindTicket;
    public EditText phoneInput;
    public EditText codeInput;
    public Button sendCodeButton;
    public Button bindButton;
    public TextView stateView;
    public CheckBox eulaCheck;

    /**
     * Holds the one running resend countdown, so it can be cancelled before a new one starts and
     * when the activity is destroyed.
     */
    public CountDownTimer countDownTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wechat_bind);

        bindTicket = getIntent().getStringExtra("bindTicket");

        phoneInput = (EditText) findViewById(R.id.wx_bind_phone);
        codeInput = (EditText) findViewById(R.id.wx_bind_code);
        sendCodeButton = (Button) findViewById(R.id.wx_bind_send);
        bindButton = (Button) findViewById(R.id.wx_bind_ok);
        stateView = (TextView) findViewById(R.id.wx_bind_state);
        eulaCheck = (CheckBox) findViewById(R.id.wx_bind_eula);

        findViewById(R.id.wx_bind_view_eula).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { showEulaDialog(); }
        });

        // Without a ticket there is nothing to bind against, so the page shows the expired-ticket
        // message and closes; the send and bind buttons are never wired in that case.
        if (TextUtils.isEmpty(bindTicket)) {
            Toast.makeText(this, R.string.wechat_bind_ticket_expired, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        sendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { sendVerifyCode(); }
        });
        bindButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { submitBind(); }
        });

        // debug 构建：可通过 Intent 预填手机号、验证码和绑定凭证，并直接提交绑定
        if (isDebuggable()) {
            String debugPhone = getIntent().getStringExtra("debugPhone");
            String debugCode = getIntent().getStringExtra("debugCode");
            String debugTicket = getIntent().getStringExtra("debugTicket");
            // A non-empty debugTicket takes precedence; the stored "last_bind_ticket" value is
            // read only while bindTicket is still empty.
            if (!TextUtils.isEmpty(debugTicket)) bindTicket = debugTicket;
            if (TextUtils.isEmpty(bindTicket)) {
                SharedPreferences sp = getSharedPreferences("vip_debug", MODE_PRIVATE);
                bindTicket = sp.getString("last_bind_ticket", null);
            }
            if (!TextUtils.isEmpty(debugPhone)) phoneInput.setText(debugPhone);
            if (!TextUtils.isEmpty(debugCode)) codeInput.setText(debugCode);
            // submitBind still runs all its checks, so an unchecked agreement box or a short phone
            // or code stops the automatic submit just as it would stop a tap.
            if (getIntent().getBooleanExtra("debugBind", false)) submitBind();
        }
    }

    public final boolean isDebuggable() {
        // Tests the FLAG_DEBUGGABLE bit of the application flags, so the result depends on the
        // build, not on this activity.
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public final void sendVerifyCode() {
        String phone = phoneInput.getText().toString().trim();
        // Only the length is checked: any trimmed 11-character string passes, for example
        // "13800000000".
        if (phone.length() != 11) {
            stateView.setText(R.string.wechat_bind_phone_invalid);
            return;
        }
        // Stays disabled until the request fails or the countdown ends, so a second send can't
        // start while one is pending.
        sendCodeButton.setEnabled(false);
        WechatAuth.sendSmsCode(this, phone, new WechatAuth.CodeCallback() {
            @Override
            public void onError(final int code, final String msg) {
                // Callbacks can arrive off the main thread, so view updates are posted to the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        sendCodeButton.setEnabled(true);
                        stateView.setText("发送失败（" + code + "）：" + msg);
                    }
                });
            }
            @Override
            public void onCodeSent() {
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        stateView.setText("验证码已发送");
                        startCountdown();
                    }
                });
            }
        });
    }

    public final void startCountdown() {
        // Cancelling first keeps two timers from writing to the button at the same time.
        if (countDownTimer != null) countDownTimer.cancel();
        // Ticks every second for 60 seconds; onTick shows whole seconds left through integer
        // division, so 59500 ms shows 59.
        countDownTimer = new CountDownTimer(60_000L, 1000L) {
            @Override public void onTick(long ms) {
                sendCodeButton.setText(getString(R.string.wechat_bind_resend, ms / 1000));
            }
            @Override public void onFinish() {
                // Re-enables the button that sendVerifyCode disabled and restores its original
                // label.
                sendCodeButton.setEnabled(true);
                sendCodeButton.setText(R.string.wechat_bind_send);
            }
        }.start();
    }

    public final void showEulaDialog() {
        new AlertDialog.Builder(this)
            .setTitle(R.string.wechat_bind_view_eula)
            .setItems(new String[]{"《用户服务协议》", "《隐私政策》"}, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int which) {
                    // Item 0 opens the user service agreement; any other index opens the privacy
                    // policy.
                    Class<?> next = (which == 0) ? UserServiceAgreementActivity.class : PrivacyPolicyActivity.class;
                    startActivity(new Intent(WechatBindActivity.this, next));
                }
            })
            .setNegativeButton(android.R.string.cancel, null)
            .show();
    }

    public final void submitBind() {
        String phone = phoneInput.getText().toString().trim();
        String code = codeInput.getText().toString().trim();
        // 未勾选协议一律拦截
        if (eulaCheck == null || !eulaCheck.isChecked()) {
            stateView.setText(R.string.wechat_bind_need_eula);
            return;
        }
        if (phone.length() != 11) {
            stateView.setText(R.string.wechat_bind_phone_invalid);
            return;
        }
        // Any trimmed code of 4 or more characters passes; there is no upper bound.
        if (code.length() < 4) {
            stateView.setText(R.string.wechat_bind_code_invalid);
            return;
        }
        // Stays disabled on full success; each failure branch below re-enables it.
        bindButton.setEnabled(false);
        WechatAuth.bindWechat(this, bindTicket, phone, code, new WechatAuth.LoginCallback() {
            @Override
            public void onLoginSuccess(final JSONObject resultJson) {
                // 读取新用户标记，决定登录后是否进入选年级页
                final Boolean selectGrade = UserSession.markFirstLogin(WechatBindActivity.this);
                // 拉取用户信息，成功后完成登录收尾（同 WXEntryActivity 微信登录链路）
                WechatAuth.loadUserInfo(WechatBindActivity.this, resultJson, new WechatAuth.AuthResultCallback() {
                    // Runs after the bind has already succeeded, so failure here only means the
                    // profile wasn't fetched.
                    @Override public void onResult(final boolean success, final JSONObject json) {
                        runOnUiThread(new Runnable() {
                            @Override public void run() {
                                if (!success) {
                                    // The button is re-enabled and the user is pointed to phone
                                    // login instead of being left stuck.
                                    bindButton.setEnabled(true);
                                    stateView.setText("绑定成功但用户资料未取到，请用手机号登录");
                                    return;
                                }
                                Toast.makeText(WechatBindActivity.this, R.string.wechat_bind_ok_done, Toast.LENGTH_SHORT).show();
                                // selectGrade was read before loadUserInfo and is passed through,
                                // so completeWechatLogin can decide whether to open grade
                                // selection.
                                WXEntryActivity.completeWechatLogin(WechatBindActivity.this, json, selectGrade);
                            }
                        });
                    }
                });
            }
            @Override
            public void onError(final int code, final String msg) {
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        bindButton.setEnabled(true);
                        // Codes 2001 and 2000 map to the not-registered and expired-ticket
                        // messages; any other code shows the raw code and the server message.
                        if (code == 2001) {
                            stateView.setText(R.string.wechat_bind_phone_not_registered);
                        } else if (code == 2000) {
                            stateView.setText(R.string.wechat_bind_ticket_expired);
                        } else {
                            stateView.setText("绑定失败（" + code + "）：" + msg);
                        }
                    }
                });
            }
            @Override
            public void onBindRequired(String nextTicket) {
                // 仍要求绑定时，提示绑定凭证已失效
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        bindButton.setEnabled(true);
                        stateView.setText(R.string.wechat_bind_ticket_expired);
                    }
                });
            }
        });
    }

    @Override
    public void onDestroy() {
        // Stops the countdown so its tick and finish callbacks don't touch the buttons of a
        // destroyed activity.
        if (countDownTimer != null) countDownTimer.cancel();
        super.onDestroy();
    }
}
