/*
 * Shows the account screen: account actions, the server-address choice, the account deadline and
 * class-hour counts. onCreate caches the context and user id. onCreateView builds the view once
 * and reuses it afterwards, then wires the rows in initView, starts both account requests and
 * registers with EventBus. onResume repeats the two requests. Rows are shown or hidden by app
 * channel, by the Configuration read through getAppConfig and by the stored user's password state.
 * Server choices go to and come from the "app_server_config" SharedPreferences.
 */
package edu.zenveza.learningmachineandroidapp.mine;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvirix.common.bean.Configuration;

import app.net.V3ApiClient;
import app.prefs.UserSession;
import app.update.ActivityNavigator;
import app.update.KeyHolder;
import app.update.ServerConfig;
import app.update.StateListener;
import app.util.AppUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class NumberManageFragment extends Fragment {

    /**
     * Set from getContext() in onCreate; every method that shows a dialog or reads preferences
     * uses this field, so they all need onCreate to have run first.
     */
    private Context mContext;

    private Map<Integer, ArrayList<String>> QRCodeString;
    private PaymentTypeGoodsAdapter adapter;
    private ImageView mIvQRCode;
    private RecyclerView mRvGoods;

    private RelativeLayout btnModifyPassword, btnUserLogOut, btnExitLogin, btnUpdatePhoneNumber, btnSetUpPassword;
    private RelativeLayout btnServerAddress;
    private TextView tvServerAddressValue;
    private TextView remainingTime;
    private TextView trialClassHours;
    private TextView oneToOneClassHours;
    private TextView accountUsedClassHours, trialClassHoursTittle, oneToOneClassHoursTittle, accountUsedClassHoursTittle;
    private ViewGroup give_me_money;
    /**
     * Resolved only when the give_me_money row is clicked, and only if the hosting context
     * implements StateListener.
     */
    private StateListener mineActivity;
    private String mUserId;
    /**
     * Set only by the Handler constructor and stays null with the no-arg one, which is why
     * onMessageEvent checks it before sending.
     */
    private Handler handler;

    private static final String DEFAULT_LOCAL_IP = "192.168.0.109";
    private View view;

    /**
     * One listener serves every clickable row and branches on the clicked view's id; the first
     * five ids open an activity by class name through ActivityNavigator.
     */
    private View.OnClickListener onClickListener = view -> {
        int id = view.getId();
        if (id == R.id.btn_modify_password) {
            Bundle bundle = new Bundle();
            // The "change_password" extra with value "change" is the only data passed to the login
            // activity; the other targets get a null bundle.
            bundle.putString("change_password", "change");
            ActivityNavigator.startActivity(getActivity(), "edu.zenveza.learningmachineandroidapp.user.LoginActivity", bundle);
        } else if (id == R.id.btn_user_log_out) {
            ActivityNavigator.startActivity(getActivity(), "edu.zenveza.learningmachineandroidapp.usernewactivity.LogOffActivity", null);
        } else if (id == R.id.btn_exit_login) {
            ActivityNavigator.startActivity(getActivity(), "edu.zenveza.learningmachineandroidapp.usernewactivity.ExitLoginActivity", null);
        } else if (id == R.id.btn_update_phone_number) {
            ActivityNavigator.startActivity(getActivity(), "edu.zenveza.learningmachineandroidapp.usernewactivity.ChangePhoneNumberActivity", null);
        } else if (id == R.id.btn_set_up_password) {
            ActivityNavigator.startActivity(getActivity(), "edu.zenveza.learningmachineandroidapp.usernewactivity.SetUpPasswordActivity", null);
        } else if (id == R.id.btn_server_address) {
            showServerAddressDialog();
        } else if (id == R.id.give_me_money) {
            // The cast is repeated on each click rather than done once in onCreate, so a host that
            // is not a StateListener leaves mineActivity null and the click does nothing.
            if (mContext instanceof StateListener) {
                mineActivity = (StateListener) mContext;
            }
            if (null != mineActivity) {
                mineActivity.onProgress(8);
            }
        }
    };

    public NumberManageFragment() {
    }

    public NumberManageFragment(Handler handler) {
        this.handler = handler;
    }

    /**
     * Looks up the App class and its static getConfiguration() by reflection and invokes it with a
     * null receiver. A null result or any exception, such as a missing class or method, falls back
     * to a fresh Configuration, so the method never returns null.
     */
    private Configuration getAppConfig() {
        try {
            Class<?> cls = Class.forName("edu.zenveza.learningmachineandroidapp.App");
            Method getConfiguration = cls.getMethod("getConfiguration");
            Configuration config = (Configuration) getConfiguration.invoke(null);
            return config != null ? config : new Configuration();
        } catch (Exception e) {
            return new Configuration();
        }
    }

    /**
     * Must run after view is inflated and mContext is set, because every lookup goes through view
     * and the channel checks read mContext.
     */
    private void initView() {
        btnModifyPassword = view.findViewById(R.id.btn_modify_password);
        btnUserLogOut = view.findViewById(R.id.btn_user_log_out);
        btnExitLogin = view.findViewById(R.id.btn_exit_login);
        btnUpdatePhoneNumber = view.findViewById(R.id.btn_update_phone_number);
        btnSetUpPassword = view.findViewById(R.id.btn_set_up_password);
        remainingTime = view.findViewById(R.id.remaining_time);
        trialClassHours = view.findViewById(R.id.trial_class_hours);
        oneToOneClassHours = view.findViewById(R.id.one_to_one_class_hours);
        accountUsedClassHours = view.findViewById(R.id.account_used_class_hours);
        trialClassHoursTittle = view.findViewById(R.id.tv5);
        oneToOneClassHoursTittle = view.findViewById(R.id.tv3);
        accountUsedClassHoursTittle = view.findViewById(R.id.tv4);
        // On the "IXueSi" channel all three class-hour values and their titles are hidden, while
        // the remaining-time row stays visible.
        if (AppUtils.getChannelName(mContext).equals("IXueSi")) {
            oneToOneClassHours.setVisibility(View.GONE);
            accountUsedClassHours.setVisibility(View.GONE);
            oneToOneClassHoursTittle.setVisibility(View.GONE);
            accountUsedClassHoursTittle.setVisibility(View.GONE);
            trialClassHours.setVisibility(View.GONE);
            trialClassHoursTittle.setVisibility(View.GONE);
        }
        give_me_money = view.findViewById(R.id.give_me_money);
        give_me_money.setOnClickListener(onClickListener);
        // Channel types 2 and 3 hide the give_me_money row; its listener is still attached, but a
        // hidden row cannot be clicked.
        if (AppUtils.getChannelType(mContext) == 2 || AppUtils.getChannelType(mContext) == 3) {
            give_me_money.setVisibility(View.GONE);
        }
        btnServerAddress = view.findViewById(R.id.btn_server_address);
        tvServerAddressValue = view.findViewById(R.id.tv_server_address_value);
        btnServerAddress.setOnClickListener(onClickListener);
        // Called before the button listeners are attached, so the label already shows the stored
        // server when the screen first appears.
        updateServerAddressDisplay();
        btnModifyPassword.setOnClickListener(onClickListener);
        btnUserLogOut.setOnClickListener(onClickListener);
        btnExitLogin.setOnClickListener(onClickListener);
        btnUpdatePhoneNumber.setOnClickListener(onClickListener);
        btnSetUpPassword.setOnClickListener(onClickListener);

        // 从 App.getConfiguration() 获取配置，如果为 null 则使用默认配置
        Configuration appConfig = getAppConfig();
        // The phone-number row and its divider line3 are shown only when both the configuration's
        // role flag and the session's teacher role are true. Otherwise both are hidden.
        if (appConfig != null && appConfig.role && app.util.UserSession.hasTeacherRole()) {
            btnUpdatePhoneNumber.setVisibility(View.VISIBLE);
            view.findViewById(R.id.line3).setVisibility(View.VISIBLE);
        } else {
            btnUpdatePhoneNumber.setVisibility(View.GONE);
            view.findViewById(R.id.line3).setVisibility(View.GONE);
        }
    }

    public static NumberManageFragment newInstance(Handler handler) {
        return new NumberManageFragment(handler);
    }

    /**
     * Pre-fills the dialog from the saved preferences. Type 3 checks the local radio button and
     * enables the IP field. Any other stored type checks production and disables the field, but it
     * still shows the saved URL.
     */
    private void showServerAddressDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("选择服务端地址");
        View dialogView = LayoutInflater.from(mContext).inflate(R.layout.dialog_server_address, null);
        RadioGroup rgServerType = dialogView.findViewById(R.id.rg_server_type);
        RadioButton rbProduction = dialogView.findViewById(R.id.rb_production);
        RadioButton rbLocal = dialogView.findViewById(R.id.rb_local);
        EditText etLocalIp = dialogView.findViewById(R.id.et_local_ip);
        SharedPreferences prefs = mContext.getSharedPreferences("app_server_config", Context.MODE_PRIVATE);
        int currentType = prefs.getInt("server_type", 0);
        String currentUrl = prefs.getString("server_url", "");
        // 3 = local server
        if (currentType == 3) {
            rbLocal.setChecked(true);
            etLocalIp.setText(currentUrl);
            etLocalIp.setEnabled(true);
        } else {
            rbProduction.setChecked(true);
            etLocalIp.setText(currentUrl);
            etLocalIp.setEnabled(false);
        }

        // Keeps the IP field editable only while the local option is checked. Choosing local also
        // moves focus to the field for typing.
        rgServerType.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.rb_local) {
                etLocalIp.setEnabled(true);
                etLocalIp.requestFocus();
            } else {
                etLocalIp.setEnabled(false);
            }
        });

        builder.setView(dialogView);

        // Saves type 3 with the typed text when local is checked, and type 0 otherwise. A blank
        // field under local becomes DEFAULT_LOCAL_IP. With production checked, whatever text is in
        // the field is saved as well.
        builder.setPositiveButton("确定", (dialog, which) -> {
            boolean isLocal = rbLocal.isChecked();
            String ipInput = etLocalIp.getText().toString().trim();
            if (isLocal && TextUtils.isEmpty(ipInput)) {
                ipInput = DEFAULT_LOCAL_IP;
            }
            int serverType = isLocal ? 3 : 0;
            ServerConfig.saveServerConfig(mContext, serverType, ipInput);
            // Refreshes the label straight after saving so the row shows the new choice once the
            // dialog closes.
            updateServerAddressDisplay();
        });

        builder.setNegativeButton("取消", null);
        builder.show();
    }

    /**
     * Maps the stored type to a label: 1, 2 and 4 have fixed labels, 3 shows the saved URL after
     * its prefix, and 0 or any unknown value falls to the default label. The dialog itself only
     * ever saves 0 or 3.
     */
    private void updateServerAddressDisplay() {
        SharedPreferences prefs = mContext.getSharedPreferences("app_server_config", Context.MODE_PRIVATE);
        int serverType = prefs.getInt("server_type", 0);
        String serverUrl = prefs.getString("server_url", "");
        switch (serverType) {
            case 1:
                tvServerAddressValue.setText("111 内网");
                break;
            case 2:
                tvServerAddressValue.setText("118 内网");
                break;
            case 4:
                tvServerAddressValue.setText("云测试");
                break;
            case 3:
                tvServerAddressValue.setText("本地: " + serverUrl);
                break;
            default:
                tvServerAddressValue.setText("正式云");
                break;
        }
    }


    /**
     * Fetches the account status and shows the first ten characters of its "deadline" field. The
     * UI update is posted with runOnUiThread because the callback may arrive off the main thread.
     */
    public void getRemainingTime() {
        V3ApiClient.get(getContext(), "/uni/v3/edu/users/me/account-status",
                new V3ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(Object response) {
                        if (response instanceof JSONObject) {
                            JSONObject data = (JSONObject) response;
                            // A detached fragment has no activity, so a late response is dropped
                            // instead of touching views.
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    String deadline = data.optString("deadline", "");
                                    // A missing or empty deadline, or one shorter than ten
                                    // characters, leaves the previous text in place.
                                    if (!"".equals(deadline) && deadline.length() >= 10) {
                                        remainingTime.setText(deadline.substring(0, 10));
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        Log.d("dev", "onFailure: " + message);
                    }
                });
    }

    /**
     * Fetches class hours and fills both counts on the UI thread. A missing key shows "0", and
     * optInt also yields 0 when the value is not numeric.
     */
    public void getUserClassHour() {
        V3ApiClient.get(getContext(), "/uni/v3/edu/users/me/class-hours",
                new V3ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(Object response) {
                        if (response instanceof JSONObject) {
                            JSONObject data = (JSONObject) response;
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    if (data.has("trialClassHours")) {
                                        trialClassHours.setText(String.valueOf(data.optInt("trialClassHours")));
                                    } else {
                                        trialClassHours.setText("0");
                                    }
                                    if (data.has("oneToOneClassHours")) {
                                        oneToOneClassHours.setText(String.valueOf(data.optInt("oneToOneClassHours")));
                                    } else {
                                        oneToOneClassHours.setText("0");
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        Log.d("dev", "onFailure: " + message);
                    }
                });
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mContext and mUserId are captured here, so a later change of user is not picked up by
        // this instance.
        this.mContext = getContext();
        this.mUserId = UserSession.getUserId(mContext);
        QRCodeString = new HashMap<>();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is kept in a field and reused when the view is recreated. initView
        // still runs each time and re-binds the same widgets.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_number_manage, container, false);
        }
        initView();
        getRemainingTime();
        getUserClassHour();
        // onCreateView can run several times while onDestroy unregisters only once, so the
        // isRegistered check stops a second registration.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        showSetUpOrModify();

        return view;
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * ASYNC delivery runs this on a background thread, so the fragment touches no views here and
     * only sends an empty message to the handler.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessageEvent(KeyHolder keyHolder) {
        String key = keyHolder.getKey();
        // Only the "password_ok" key acts; any other key is ignored.
        if ("password_ok".equals(key)) {
            Log.e("onMessageEvent: ", "--------------------------------" + key);
            if (handler != null) {
                handler.sendEmptyMessage(400);
            }
        }
    }


    @Override
    public void onResume() {
        getRemainingTime();
        getUserClassHour();
        super.onResume();
    }

    /**
     * Shows "set up password" when there is no stored user object or the password is JSON null,
     * the text "null" or empty; otherwise it shows "modify". If the configuration's setUpPassword
     * flag is false, "modify" is forced whatever the password state. requireActivity throws if the
     * fragment is not attached.
     */
    public void showSetUpOrModify() {
        try {
            JSONObject userObject = UserSession.getUserObject(requireActivity());
            if (userObject == null || userObject.isNull("password") ||
                    userObject.getString("password").equals("null") || "".equals(userObject.getString("password"))) {
                btnSetUpPassword.setVisibility(View.VISIBLE);
                btnModifyPassword.setVisibility(View.GONE);
            } else {
                btnSetUpPassword.setVisibility(View.GONE);
                btnModifyPassword.setVisibility(View.VISIBLE);
            }

            // 从 App.getConfiguration() 获取配置，如果为 null 则使用默认配置
            Configuration appConfig = getAppConfig();
            if (!appConfig.setUpPassword) {
                btnSetUpPassword.setVisibility(View.GONE);
                btnModifyPassword.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            Log.e("LearnApp", "exception", e);
        }
    }

}
