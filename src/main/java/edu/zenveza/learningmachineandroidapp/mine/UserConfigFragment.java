/*
 * Shows the signed-in user's cached profile (nickname, phone, sex, grade, plus business and
 * account-kind rows read from SharedPreferences) and lets the user edit the nickname or sex in
 * place. Tapping a row hides the summary and the host's header and shows one shared edit panel;
 * back returns to the summary. An edit is sent as an async PATCH, and only after the server
 * accepts it are the cached profile JSON and the in-memory current user updated and the host
 * Handler sent message 201. A failure with code -1 sends message 200 instead, and a "grade_ok"
 * event from the grade screen sends 202.
 */
package edu.zenveza.learningmachineandroidapp.mine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.ralvirix.common.bean.ComUserInfo;
import com.google.gson.Gson;

import edu.zenveza.learningmachineandroidapp.R;

import app.util.AppUtils;
import app.prefs.UserSession;

import app.net.v3.V3ApiClient;

import app.util.Logger;

import app.update.util.event.LoginEvent;
import app.update.TitleBarHost;
import app.update.HandlerHolder;
import app.update.ActivityNavigator;

import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class UserConfigFragment extends Fragment {

    // 个人信息修改
    private Handler handler;

    /**
     * Used when the framework recreates the fragment; handler then stays null and hostHandler
     * falls back to HandlerHolder.
     */
    public UserConfigFragment() {
    }

    public UserConfigFragment(Handler handler) {
        this.handler = handler;
    }

    /**
     * The Bundle is empty and the handler is set only through the constructor, so a
     * system-recreated instance does not get it back.
     */
    public static UserConfigFragment newInstance(Handler handler) {
        Bundle args = new Bundle();
        UserConfigFragment fragment = new UserConfigFragment(handler);
        fragment.setArguments(args);
        return fragment;
    }

    // 用户年级性别
    private LinearLayout nameSelect, sexSelect, gradeSelect, bodyUserInfo;

    private View userInfoNameSex;
    private TextView titleUserInfo, titleText, nameTipText, btnComplete, btnPageBack;
    private EditText nameEditText;

    private TextView userNameText, userPhonenumberText, userSexText, userGradeText;

    private LinearLayout sexLayout;
    private RelativeLayout sexSelectMale, sexSelectFemale;

    private ImageView femaleOk, maleOk;

    private View view;

    /**
     * Pattern.matches requires the whole trimmed name to fit: one to ten characters, each an ASCII
     * letter, digit or one from the listed Chinese-character ranges. "Tom123" passes; "Tom Lee"
     * fails on the space, and an eleven-character name fails on length.
     */
    private static final String regx = "(([a-zA-Z0-9\u9fa6-\u9fcb\u3400-\u4db5\u4e00-\u9fa5]){1,10})";

    /**
     * One listener is shared by every clickable view bound in initView and dispatches on view id.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        @SuppressLint("NonConstantResourceId")
        public void onClick(View view) {
            switch (view.getId()) {
                // 用户姓名可修改
                case R.id.name_select:
                    // Reloads from storage before opening the editor so the edit field and the sex
                    // tick show the saved values, not leftovers from an earlier edit.
                    initUser();
                    // false hides the summary and the host header and reveals the edit panel;
                    // showPageNameOrSex then picks which half of that panel is visible.
                    mineSmegmaSetBackGroud(false);
                    showPageNameOrSex(true);
                    break;
                // 用户性别可修改
                case R.id.sex_select:
                    initUser();
                    mineSmegmaSetBackGroud(false);
                    showPageNameOrSex(false);
                    break;
                case R.id.grade_select:
                    // Grade is chosen in a separate activity; this fragment learns of the change
                    // only through the "grade_ok" LoginEvent handled in onMessageEvent.
                    ActivityNavigator.start(getActivity(),
                            "edu.zenveza.learningmachineandroidapp.usernewactivity.MineSelectGradeActivity", null);
                    break;
                // 返回按钮
                case R.id.btn_page_back:
                    // Only switches panels; the summary labels are not refreshed here.
                    mineSmegmaSetBackGroud(true);
                    break;
                // 男性
                case R.id.sex_select_male:
                    // Drops taps that AppUtils reports as too fast, so a double tap does not
                    // send two patch requests.
                    if (AppUtils.isFastClick()) {
                        return;
                    }
                    // The tick moves at once, before the server answers, and is not reverted on
                    // failure.
                    maleOk.setVisibility(View.VISIBLE);
                    femaleOk.setVisibility(View.GONE);
                    // An empty name tells updateInfo to leave nickname out of the request, so only
                    // sex is sent.
                    updateInfo("", "男");
                    break;
                // 女性
                case R.id.sex_select_female:
                    if (AppUtils.isFastClick()) {
                        return;
                    }
                    maleOk.setVisibility(View.GONE);
                    femaleOk.setVisibility(View.VISIBLE);
                    updateInfo("", "女");
                    break;
                // 完成修改用户名
                case R.id.btn_complete:
                    if (AppUtils.isFastClick()) {
                        return;
                    }
                    // Trimming means "  Tom " is checked and sent as "Tom", and a name of only
                    // spaces is treated as empty.
                    String name = nameEditText.getText().toString().trim();
                    // Losing focus fires the focus listener set in initView, which hides the soft
                    // keyboard.
                    nameEditText.clearFocus();

                    if (!TextUtils.isEmpty(name)) {
                        //正则表达式判断用户姓名
                        if (Pattern.matches(regx, name)) {
                            updateInfo(name, "");
                        } else {
                            popupWindow("用户姓名最多10个中英文");
                        }
                    } else {
                        popupWindow("用户姓名不能为空");
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Prefers the handler given at construction and otherwise uses the one held by HandlerHolder;
     * callers still check for null.
     */
    private Handler hostHandler() {
        return handler != null ? handler : HandlerHolder.getHandler();
    }

    /**
     * Needs view to be inflated first; it re-finds all widgets and rebinds listeners each time
     * onCreateView runs.
     */
    private void initView() {
        nameSelect = (LinearLayout) view.findViewById(R.id.name_select);
        sexSelect = (LinearLayout) view.findViewById(R.id.sex_select);
        gradeSelect = (LinearLayout) view.findViewById(R.id.grade_select);

        titleUserInfo = view.findViewById(R.id.title_user_info);
        bodyUserInfo = view.findViewById(R.id.body_user_info);
        userInfoNameSex = view.findViewById(R.id.user_info_name_sex);
        btnPageBack = view.findViewById(R.id.btn_page_back);
        btnComplete = view.findViewById(R.id.btn_complete);
        titleText = view.findViewById(R.id.title_text);
        nameTipText = view.findViewById(R.id.name_tip_text);
        nameEditText = view.findViewById(R.id.name_edit_text);


        userNameText = view.findViewById(R.id.user_name_text);
        userPhonenumberText = view.findViewById(R.id.user_phonenumber_text);
        userSexText = view.findViewById(R.id.user_sex_text);
        userGradeText = view.findViewById(R.id.user_grade_text);

        sexLayout = view.findViewById(R.id.sex_layout);
        sexSelectMale = view.findViewById(R.id.sex_select_male);
        sexSelectFemale = view.findViewById(R.id.sex_select_female);

        femaleOk = view.findViewById(R.id.female_ok);
        maleOk = view.findViewById(R.id.male_ok);

        //各点击绑定
        sexSelect.setOnClickListener(onClickListener);
        nameSelect.setOnClickListener(onClickListener);
        gradeSelect.setOnClickListener(onClickListener);
        btnPageBack.setOnClickListener(onClickListener);
        btnComplete.setOnClickListener(onClickListener);
        sexSelectMale.setOnClickListener(onClickListener);
        sexSelectFemale.setOnClickListener(onClickListener);

        // Hides the soft keyboard whenever the name field loses focus, including the explicit
        // clearFocus on completion.
        nameEditText.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                InputMethodManager imm = (InputMethodManager)
                        getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });
    }

    /**
     * true shows the name field, hint and complete button; false shows only the sex chooser. Both
     * live in the same edit panel.
     */
    private void showPageNameOrSex(boolean nameAndSex) {
        if (nameAndSex) {
            titleText.setText("姓名");
            nameTipText.setVisibility(View.VISIBLE);
            nameEditText.setVisibility(View.VISIBLE);
            btnComplete.setVisibility(View.VISIBLE);
            sexLayout.setVisibility(View.GONE);
        } else {
            titleText.setText("选择性别");
            nameTipText.setVisibility(View.GONE);
            nameEditText.setVisibility(View.GONE);
            btnComplete.setVisibility(View.GONE);
            sexLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Empty strings mean "do not change"; callers pass exactly one non-empty value. For example
     * updateInfo("", "女") builds the body {"sex":1}, and "男" maps to 0. Without a cached profile,
     * a toast is shown and no request is made.
     */
    private void updateInfo(final String name, final String sex) {
        try {
            final JSONObject jsonObject = UserSession.getUserInfo(getActivity());
            if (jsonObject == null) {
                popupWindow("用户不存在，请先创建用户");
                return;
            }
            JSONObject body = new JSONObject();
            if (!TextUtils.isEmpty(name)) {
                body.put("nickname", name);
            }
            if (!TextUtils.isEmpty(sex)) {
                body.put("sex", "男".equals(sex) ? 0 : 1);
            }
            // Patches the current user's record; the cached JSON captured above is edited inside
            // the callback only after success.
            V3ApiClient.patchAsync(getActivity(), "/uni/v3/edu/users/me", body, new V3ApiClient.ResponseCallback() {
                @Override
                public void onSuccess(Object data) {
                    try {
                        popupWindow("修改成功");
                        if (!TextUtils.isEmpty(name)) {
                            // Keeps the cached JSON in step with what the server accepted so
                            // initUser shows the new nickname next time.
                            jsonObject.put("nickname", name);
                            // A different UserSession from the imported one. The in-memory user is
                            // only touched for a name change; if none exists, it is built from the
                            // whole cached JSON with Gson.
                            if (app.util.UserSession.currentUser != null) {
                                app.util.UserSession.currentUser.name = name;
                            } else {
                                app.util.UserSession.currentUser = new Gson().fromJson(jsonObject.toString(), ComUserInfo.class);
                            }
                        }
                        if (!TextUtils.isEmpty(sex)) {
                            jsonObject.put("sex", "男".equals(sex) ? 0 : 1);
                        }
                        // Writes back the whole profile JSON, including any field changed above.
                        UserSession.saveUserInfo(getActivity(), jsonObject.toString());
                        Handler userConfigFragmentHandler = hostHandler();
                        if (userConfigFragmentHandler != null) {
                            // Tells the host the profile changed so it can react; the code number
                            // is the only payload.
                            userConfigFragmentHandler.sendEmptyMessage(201);
                        }
                    } catch (JSONException e) {
                        Log.e("StudyApp", "exception", e);
                    }
                }

                @Override
                public void onFailure(int code, String message) {
                    // Code -1 is passed to the host as message 200 with no toast; every other
                    // failure shows the server message.
                    if (code == -1) {
                        Handler userConfigFragmentHandler = hostHandler();
                        if (userConfigFragmentHandler != null) {
                            userConfigFragmentHandler.sendEmptyMessage(200);
                        }
                        return;
                    }
                    popupWindow(message);
                    Log.e(Logger.TAG, message);
                }
            });
        } catch (Exception exception) {
            // Catches JSON errors while building the request body and anything thrown by the
            // request call itself.
            Log.e("StudyApp", "exception", exception);
        }
    }

    /**
     * Reads "uu_businesses" as a comma-separated list of codes and "uu_identifier_kind" from the
     * "userInfo" preferences. For "edu,,ABAA,foo" the row shows "教育、ABAA、foo": empty pieces are
     * skipped, codes match case-insensitively and unknown codes are shown as they are.
     */
    private void updateUuRows() {
        // 显示 businesses 与 identifier_kind（仅展示）
        try {
            // Nothing to fill before the layout is inflated.
            if (view == null) return;
            SharedPreferences sp = requireActivity().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
            String businesses = sp.getString("uu_businesses", "");
            String identifierKind = sp.getString("uu_identifier_kind", "");

            View businessRow = view.findViewById(R.id.uu_business_row);
            TextView businessText = view.findViewById(R.id.uu_business_text);
            StringBuilder sb = new StringBuilder();
            if (!TextUtils.isEmpty(businesses)) {
                String[] bs = businesses.split(",");
                for (String b : bs) {
                    if (b == null || b.length() == 0) continue;
                    String label = b;
                    if ("edu".equalsIgnoreCase(b)) label = "教育";
                    else if ("abaa".equalsIgnoreCase(b)) label = "ABAA";
                    else if ("qyienglish".equalsIgnoreCase(b)) label = "英语听说";
                    if (sb.length() > 0) sb.append("、");
                    sb.append(label);
                }
            }
            // findViewById returns null when the layout lacks the id, so each row and text is
            // checked before use.
            if (businessRow != null) {
                if (sb.length() > 0) {
                    if (businessText != null) businessText.setText(sb.toString());
                    businessRow.setVisibility(View.VISIBLE);
                } else {
                    businessRow.setVisibility(View.GONE);
                }
            }

            View identifierRow = view.findViewById(R.id.uu_identifier_row);
            TextView identifierText = view.findViewById(R.id.uu_identifier_text);
            // Stays null for an empty or unrecognised kind, which hides the identifier row.
            String identifierLabel = null;
            if ("phone".equalsIgnoreCase(identifierKind)) identifierLabel = "手机号";
            else if ("virtual".equalsIgnoreCase(identifierKind)) identifierLabel = "虚拟号";
            else if ("guest_temp".equalsIgnoreCase(identifierKind)) identifierLabel = "游客号";
            else if ("anon_temp".equalsIgnoreCase(identifierKind)) identifierLabel = "匿名号";

            if (identifierRow != null) {
                if (identifierLabel != null) {
                    if (identifierText != null) identifierText.setText(identifierLabel);
                    identifierRow.setVisibility(View.VISIBLE);
                } else {
                    identifierRow.setVisibility(View.GONE);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Fills the summary and edit widgets from the cached profile JSON. A JSON null and the literal
     * string "null" are both treated as absent. A non-numeric sex makes getInt throw, and the
     * catch then leaves grade and phone unfilled.
     */
    public void initUser() {
        try {
            JSONObject jsonObject = UserSession.getUserInfo(requireActivity());

            if (null != jsonObject && !jsonObject.isNull("nickname")) {
                String nickname = jsonObject.getString("nickname");
                if (!"null".equals(nickname)) {
                    userNameText.setText(nickname);
                    userNameText.setTextColor(getActivity().getColor(R.color.textblack3));
                    nameEditText.setText(nickname);
                    nameEditText.setTextColor(getActivity().getColor(R.color.textblack3));
                }
            }

            if (null != jsonObject && (!jsonObject.isNull("sex"))) {
                jsonObject.get("sex");
                if (!"null".equals(jsonObject.getString("sex"))) {
                    // Any value other than 0 is shown as "女", while the ticks below treat values
                    // other than 0 and 1 as neither.
                    userSexText.setText(jsonObject.getInt("sex") == 0 ? "男" : "女");
                    userSexText.setTextColor(getActivity().getColor(R.color.textblack3));

                    if (jsonObject.getInt("sex") == 0) {
                        maleOk.setVisibility(View.VISIBLE);
                        femaleOk.setVisibility(View.GONE);
                    } else if (1 == jsonObject.getInt("sex")) {
                        maleOk.setVisibility(View.GONE);
                        femaleOk.setVisibility(View.VISIBLE);
                    } else {
                        maleOk.setVisibility(View.GONE);
                        femaleOk.setVisibility(View.GONE);
                    }
                }
            }
            if (null != jsonObject && !jsonObject.isNull("grade")
                    && !jsonObject.getString("grade").equals("null")) {
                userGradeText.setText(jsonObject.getString("grade"));
                userGradeText.setTextColor(getActivity().getColor(R.color.textblack3));
            } else {
                // A missing grade is shown as "七年级" rather than left blank.
                userGradeText.setText("七年级");
                userGradeText.setTextColor(getActivity().getColor(R.color.textblack3));
            }

            // A missing phone number leaves the text view's current content unchanged.
            if (null != jsonObject && !jsonObject.isNull("phoneNumber")
                    && !jsonObject.getString("phoneNumber").equals("null")) {
                userPhonenumberText.setText(jsonObject.getString("phoneNumber"));
                userPhonenumberText.setTextColor(getActivity().getColor(R.color.textblack3));
            }

        } catch (JSONException jsonException) {
            Log.e("StudyApp", "exception", jsonException);
        }
    }

    /**
     * true shows the summary and header, false shows the edit panel; the header is changed only
     * when the activity implements TitleBarHost.
     */
    public void mineSmegmaSetBackGroud(boolean isShowHeader) {
        Activity activity = getActivity();
        if (activity instanceof TitleBarHost) {
            ((TitleBarHost) activity).showHeader(isShowHeader);
        }
        if (isShowHeader) {
            bodyUserInfo.setVisibility(View.VISIBLE);
            titleUserInfo.setVisibility(View.VISIBLE);
            userInfoNameSex.setVisibility(View.GONE);
        } else {
            bodyUserInfo.setVisibility(View.GONE);
            titleUserInfo.setVisibility(View.GONE);
            userInfoNameSex.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is kept in a field and reused if onCreateView runs again for the same
        // instance.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_user_config, container, false);
        }

        initView();
        initUser();
        // 显示 businesses 与 identifier_kind（仅展示）
        updateUuRows();

        // 注册
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        return view;
    }

    @Override
    public void onDestroy() {
        //解除订阅
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * ASYNC mode delivers this on a background thread, so it only posts message 202 to the host
     * handler and touches no views.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessageEvent(LoginEvent event) {
        if ("grade_ok".equals(event.getMessage())) {
            Handler userConfigFragmentHandler = hostHandler();
            if (userConfigFragmentHandler != null) {
                userConfigFragmentHandler.sendEmptyMessage(202);
            }
        }
    }

    /**
     * Posts the toast to the UI thread so it can be called from network callbacks or background
     * threads; nothing is shown once the fragment is detached.
     */
    public void popupWindow(String text) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
            });
        }
    }
}
