/*
 * Builds an "about" screen that switches one fragment between a menu mode and several content
 * panels: bundled HTML documents in a web view, a license image, current-version release notes and
 * a contact panel. Clicks go through one shared listener, and it calls mineSmegmaSetBackGroud to
 * set which views are visible. Update data is fetched asynchronously and passed as a JSON string
 * in a Handler message. compareVersion and makeShowContent are public and parse such strings into
 * a dialog or text. APK installation may run in two steps: installApk saves the file path and asks
 * for the install permission, and onActivityResult picks the path up again with the same request
 * code.
 */
package edu.zenveza.learningmachineandroidapp.mine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ralvirix.common.bean.ComAppInfo;

import app.product.ProductInfo;
import app.net.v3.V3ApiClient;

import edu.zenveza.shared.ProgressWebView;

import app.update.UpdateManager;
import app.update.DeviceInfo;
import app.update.TitleBarHost;
import app.update.HandlerHolder;
import app.update.AndroidUpdateDialog;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class AboutUsFragment extends Fragment {

    private static final String TAG = "AboutUsFragment";

    /**
     * Set only by the one-argument constructor; it is null when the no-argument constructor is
     * used, and hostHandler then falls back to the global handler.
     */
    private Handler handler;

    /**
     * Inflated once and kept, so later onCreateView calls return the same view tree, while
     * initView rebinds every field and listener on each call.
     */
    private View view;

    private TextView titleText;
    private RelativeLayout contactUs;
    private LinearLayout titleOneDirectory;
    private LinearLayout titleTwoDirectory;

    /**
     * Contact panel. Only the contactUs click shows it, and only a back click hides it again.
     */
    private View contactUsFragment;
    /**
     * Container for the content panels. It is visible only in content mode (showTitle false).
     */
    private View userServiceAgreement;
    private RelativeLayout openUserServiceAgreement, openUserPrivacyPolicy, openChildPrivacyPolicy;

    private ProgressWebView webView;

    private RelativeLayout userback;
    private RelativeLayout userback2;

    private TextView pageTitle;
    private TextView minePackageVersion;
    private TextView minePackageName;

    private ImageView licenseImg;
    private RelativeLayout btnLicense;

    private RelativeLayout currentVersionUpdateContent;
    private ImageView btnCheckUpdate;
    private TextView textUpdate;
    private RelativeLayout updateContent;// 点击查看当前版本后的整个更新内容
    private TextView updateContentHead;// 更新内容的头部版本信息
    private TextView updateContentTime;// 更新内容的日期
    private TextView updateContentBody;// 更新内容的具体描述
    /**
     * Created at the end of onCreateView. If compareVersion runs before that and finds a newer
     * version, the null dialog throws inside its catch-all, and the only result is a log entry.
     */
    private AndroidUpdateDialog androidUpdateDialog;
    private TextView snUpdateText;
    /**
     * The handler goes through the constructor, not the empty arguments bundle, so a copy the
     * framework recreates through the no-argument constructor has a null handler.
     */
    public static AboutUsFragment newInstance(Handler handler) {
        Bundle args = new Bundle();
        AboutUsFragment fragment = new AboutUsFragment(handler);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework needs a public no-argument constructor to recreate the fragment; the handler
     * stays null here.
     */
    public AboutUsFragment() {
    }

    public AboutUsFragment(Handler handler) {
        this.handler = handler;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflate happens only the first time; if onCreateView is called again, the stored
        // view is reused.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_about_us, container, false);
        }
        // initView must run first, because initPackageInfo and setupCrashSelfTestEntry both use
        // minePackageVersion, which it binds.
        initView();
        initPackageInfo();
        setupCrashSelfTestEntry();
        // 初始化
        androidUpdateDialog = new AndroidUpdateDialog(getActivity());
        return view;
    }

    /**
     * Tap-counter state for the hidden self-test entry. It is kept across taps and reset whenever
     * the 10-second window expires or the dialog opens.
     */
    private int versionTapCount = 0;
    private long versionFirstTapAt = 0L;

    /** 连点“版本号” 7 次 + 二次确认后受控触发一次崩溃，仅用于验收。 */
    private void setupCrashSelfTestEntry() {
        // 10 秒内连点“版本号”7 次后弹出二次确认
        if (minePackageVersion == null) return;
        // The window starts at the first tap and does not slide. Taps at 0 s through 6 s make the
        // seventh tap open the dialog. A tap at 11 s after a first tap at 0 s starts a new window
        // with a count of 1. The first tap ever always resets, because versionFirstTapAt starts at
        // 0.
        minePackageVersion.setOnClickListener(v -> {
            long now = System.currentTimeMillis();
            if (now - versionFirstTapAt > 10_000) { versionFirstTapAt = now; versionTapCount = 0; }
            versionTapCount++;
            if (versionTapCount < 7) return;
            versionTapCount = 0; // 必须重新连点满 7 次
            // The negative button has no listener, so it only dismisses the dialog. The positive
            // button goes to onCrashConfirmClick.
            new AlertDialog.Builder(requireContext())
                    .setTitle("受控崩溃自测")
                    .setMessage("将**故意触发一次主线程崩溃**，用于验收 CRASH-01（异常处理与自恢复）。\n\n" +
                       "预期：约 1.2 秒后应用以新进程自动回到首页。\n\n" +
                       "仅用于验收，请勿在正常使用中触发。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("触发", AboutUsFragment::onCrashConfirmClick)
                    .show();
        });
    }

    /** 用户二次确认后执行：触发一次崩溃。 */
    public static void onCrashConfirmClick(DialogInterface dialog, int which) {
        android.util.Log.e("CRASH-01", "受控触发：关于我们·连点版本号 7 次 + 确认（release 入口）");
        // Dialog click callbacks run on the main thread, so this exception is thrown there.
        // Nothing in this class catches it, so it reaches the thread's uncaught-exception
        // handling.
        throw new RuntimeException("CRASH-01 controlled self-test (release entry)");
    }

    /**
     * Binds every view field and attaches the shared click listener. The license button and the
     * serial-number update text start hidden, and contactUs is shown only for one brand name.
     */
    private void initView() {
        titleText = view.findViewById(R.id.title_text);
        contactUs = view.findViewById(R.id.contactUs);
        // TextUtils.equals returns false when the brand name is null, so a null brand hides the
        // contact entry. mineSmegmaSetBackGroud(true, …) repeats the same check so that returning
        // to the menu restores the same state.
        contactUs.setVisibility(TextUtils.equals("IXueSi", ProductInfo.getBrandName(requireActivity()))?View.VISIBLE:View.GONE);
        titleOneDirectory = view.findViewById(R.id.title_one_directory);
        titleTwoDirectory = view.findViewById(R.id.title_two_directory);
        userServiceAgreement = view.findViewById(R.id.user_service_agreement);
        contactUsFragment=view.findViewById(R.id.contactUsFragment);
        openUserServiceAgreement = view.findViewById(R.id.open_user_service_agreement);

        openUserPrivacyPolicy = view.findViewById(R.id.open_user_privacy_policy);
        openChildPrivacyPolicy = view.findViewById(R.id.open_child_privacy_policy);
        userback = view.findViewById(R.id.userback);
        userback2 = view.findViewById(R.id.userbackcontact);
        userback.setOnClickListener(onClickListener);
        userback2.setOnClickListener(onClickListener);

        webView = view.findViewById(R.id.idWebView);
        pageTitle = view.findViewById(R.id.page_title);
        minePackageVersion = view.findViewById(R.id.mine_package_version);
        minePackageName = view.findViewById(R.id.mine_package_name);
        licenseImg = view.findViewById(R.id.license_img);
        btnLicense = view.findViewById(R.id.btn_license);
        btnLicense.setVisibility(View.GONE);

        currentVersionUpdateContent = view.findViewById(R.id.current_version_update_content);
        btnCheckUpdate = view.findViewById(R.id.btn_check_update);
        textUpdate = view.findViewById(R.id.text_update);
        updateContent = view.findViewById(R.id.update_content);
        updateContentHead = view.findViewById(R.id.update_content_head);
        updateContentTime = view.findViewById(R.id.update_content_time);
        updateContentBody = view.findViewById(R.id.update_content_body);
        snUpdateText = view.findViewById(R.id.sn_update_text);
        snUpdateText.setVisibility(View.GONE);
        // Java调用JavaScript
        webView.getSettings().setJavaScriptEnabled(true);

        contactUs.setOnClickListener(onClickListener);
        btnLicense.setOnClickListener(onClickListener);// 资质证照公示链接
        currentVersionUpdateContent.setOnClickListener(onClickListener);
        openUserServiceAgreement.setOnClickListener(onClickListener);
        openUserPrivacyPolicy.setOnClickListener(onClickListener);
        openChildPrivacyPolicy.setOnClickListener(onClickListener);

        btnCheckUpdate.setOnClickListener(onClickListener);
    }

    /**
     * Dispatches every click on the view's resource id. The lint suppression covers switching on
     * R.id values, which are not constant in library modules.
     */
    @SuppressLint("NonConstantResourceId")
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                // The contact panel is shown by hiding each other view here directly, because
                // mineSmegmaSetBackGroud has no type for it. The userbackcontact back button is
                // what hides it again.
                case R.id.contactUs:
                    FragmentActivity activity = getActivity();
                    if(activity instanceof TitleBarHost)((TitleBarHost) activity).setTitleVisible(false);
                    contactUs.setVisibility(View.GONE);
                    titleText.setVisibility(View.GONE);
                    titleOneDirectory.setVisibility(View.GONE);
                    titleTwoDirectory.setVisibility(View.GONE);
                    userServiceAgreement.setVisibility(View.GONE);
                    webView.setVisibility(View.GONE);
                    licenseImg.setVisibility(View.GONE);
                    updateContent.setVisibility(View.GONE);
                    contactUsFragment.setVisibility(View.VISIBLE);
                    break;
                case R.id.btn_check_update:
                    checkAppVersionAndUpdate();
                    break;

                // Reuses content mode with type 2, so only the license image is shown. It sets the
                // title only and loads nothing into the web view.
                case R.id.btn_license:// 资质证照公示链接
                    mineSmegmaSetBackGroud(false, 2);
                    pageTitle.setText("资质证照公示");
                    break;

                // Each document case switches to the web-view panel (type 1) and then loads a page
                // bundled in the app's assets.
                case R.id.open_user_service_agreement:// 用户服务协议
                    mineSmegmaSetBackGroud(false, 1);
                    webView.loadUrl("file:///android_asset/serviceAgreement.html");
                    pageTitle.setText("用户服务协议");
                    break;

                case R.id.open_user_privacy_policy:// 隐私政策
                    mineSmegmaSetBackGroud(false, 1);
                    webView.loadUrl("file:///android_asset/userAgreement.html");
                    pageTitle.setText("隐私政策");
                    break;

                case R.id.open_child_privacy_policy:// 儿童隐私政策
                    mineSmegmaSetBackGroud(false, 1);
                    webView.loadUrl("file:///android_asset/childAgreement.html");
                    pageTitle.setText("儿童隐私政策");
                    break;

                case R.id.current_version_update_content:
                    // The request is asynchronous, so the panel shows its previous text until the
                    // handler delivers the reply and the host passes it on.
                    getAppVersionAndUpdate();
                    mineSmegmaSetBackGroud(false, 3);
                    pageTitle.setText("当前版本更新内容");
                    break;

                case R.id.userback:// 返回
                case R.id.userbackcontact:// 返回
                    // Both back buttons return to menu mode. The type argument is ignored when
                    // showTitle is true.
                    mineSmegmaSetBackGroud(true, 0);
                    break;
            }
        }
    };

    /**
     * The version text comes from the shared app info's version name, and the name line from the
     * app_name string resource.
     */
    private void initPackageInfo() {
        minePackageVersion.setText(ComAppInfo.versionName);
        minePackageName.setText(R.string.app_name);
    }

    /**
     * Hides the host title bar and the menu, contact, document and license views. It does not
     * touch updateContent.
     */
    private void mineSmegmaSetBackGroud() {
        ((TitleBarHost) getActivity()).setTitleVisible(false);
        contactUs.setVisibility(View.GONE);

        titleText.setVisibility(View.GONE);
        titleOneDirectory.setVisibility(View.GONE);
        titleTwoDirectory.setVisibility(View.GONE);
        userServiceAgreement.setVisibility(View.GONE);
        contactUsFragment.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        licenseImg.setVisibility(View.GONE);
    }

    /**
     * 个人中心切换页面展示
     *
     * @param showTitle true:显示title， false:显示内容
     * @param type      0:默认， 1:webView, 2:资质证照, 3:当前版本更新内容
     */
    private void mineSmegmaSetBackGroud(boolean showTitle, int type) {
        // When the activity does not implement TitleBarHost, only this fragment's own views
        // change.
        FragmentActivity activity = getActivity();
        if(activity instanceof TitleBarHost)((TitleBarHost) activity).setTitleVisible(showTitle);
        // Menu mode leaves webView, licenseImg and updateContent as they are; they are set only in
        // content mode.
        if (showTitle) {
            titleText.setVisibility(View.VISIBLE);// 个人设置
            titleOneDirectory.setVisibility(View.VISIBLE);
            titleTwoDirectory.setVisibility(View.VISIBLE);// 个人中心目录
            if (TextUtils.equals("IXueSi", ProductInfo.getBrandName(requireActivity())))
                contactUs.setVisibility(View.VISIBLE);// 联系我们
            contactUsFragment.setVisibility(View.GONE);
            userServiceAgreement.setVisibility(View.GONE);
        } else {
            contactUs.setVisibility(View.GONE);
            titleText.setVisibility(View.GONE);// 个人设置
            titleOneDirectory.setVisibility(View.GONE);
            titleTwoDirectory.setVisibility(View.GONE);// 个人中心目录
            userServiceAgreement.setVisibility(View.VISIBLE);// 页面内容
            // The type selects exactly one of the three panels: type 3 shows only updateContent.
            // Any value outside 1–3 hides all three and leaves the container empty.
            if (1 == type) {
                webView.setVisibility(View.VISIBLE);
                licenseImg.setVisibility(View.GONE);
                updateContent.setVisibility(View.GONE);
            } else if (2 == type) {
                webView.setVisibility(View.GONE);
                licenseImg.setVisibility(View.VISIBLE);
                updateContent.setVisibility(View.GONE);
            } else if (3 == type) {
                webView.setVisibility(View.GONE);
                licenseImg.setVisibility(View.GONE);
                updateContent.setVisibility(View.VISIBLE);
            } else {
                webView.setVisibility(View.GONE);
                licenseImg.setVisibility(View.GONE);
                updateContent.setVisibility(View.GONE);
            }
        }
    }

    /**
     * versionNum, versionName, content and downloadAddress are required. A missing one throws, and
     * the catch-all only logs it, so nothing is shown. isUpdate and forceUpdate default to -1, and
     * apkMD5 defaults to an empty string.
     */
    public void compareVersion(String message) {
        try {
            JSONObject jsonObject = new JSONObject(message);
            String versionNum = jsonObject.getString("versionNum");// 应用版本号
            String versionName = jsonObject.getString("versionName");// 应用版本名称
            String content = jsonObject.getString("content");// 应用描述
            String downloadAddress = jsonObject.getString("downloadAddress");// 文件下载地址
            /* 是否自动更新 */
            int isUpdate = -1;
            if (jsonObject.has("isUpdate")) {
                isUpdate = jsonObject.getInt("isUpdate");
            }
            /* 是否强制更新 */
            int forceUpdate = -1;
            if (jsonObject.has("forceUpdate")) {
                forceUpdate = jsonObject.getInt("forceUpdate");
            }

            String apkMD5 = "";
            if (jsonObject.has("apkMD5")) {
                apkMD5 = jsonObject.getString("apkMD5");
            }
            int versionCode = ComAppInfo.versionCode;
            // Compares integers. For example, versionNum "120" against a local versionCode of 118
            // opens the update dialog, while "118" shows textUpdate. A non-numeric versionNum
            // throws NumberFormatException, which the catch-all logs.
            if (Integer.parseInt(versionNum) > versionCode) {
                // An update without a checksum is not offered. The user gets a toast instead of
                // the dialog.
                if (!"".equals(apkMD5)) {
                    androidUpdateDialog.showUpdateDialog(versionName, content, downloadAddress, apkMD5, forceUpdate);
                } else {
                    popupWindow("服务器文件暂时丢失，请联系运营方或者稍后在试");
                }
            } else {
                textUpdate.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Log.e("AxsEdu", "exception", e);
        }
    }

    /**
     * Fills the release-notes panel in one of three ways: an "error" key gives the failure text, a
     * missing versionName gives the up-to-date text, and otherwise the version, date and notes are
     * shown. For example, {"error":"timeout"} gives the body "获取版本信息失败：timeout\n请检查网络后重试。".
     */
    public void makeShowContent(String message) {
        try {
            Log.e("", message);
            JSONObject jsonObject = new JSONObject(message);
            if (jsonObject.has("error")) {
                updateContentHead.setText("检查更新失败");
                updateContentTime.setText("");
                String err = jsonObject.optString("error", "");
                updateContentBody.setText("获取版本信息失败：" + err + "\n请检查网络后重试。");
                return;
            }
            if (!jsonObject.has("versionName")) {
                updateContentHead.setText("当前已是最新版本");
                updateContentTime.setText("");
                updateContentBody.setText("您目前使用的就是最新版本，无需更新。");
                return;
            }
            // All three getString calls come before any setText, so a missing content or
            // createTime leaves the panel unchanged and only logs.
            String versionName = jsonObject.getString("versionName");// 应用版本名称
            String content = jsonObject.getString("content");// 应用描述
            String createTime = jsonObject.getString("createTime");// 应用上传时间
            // The heading joins the app name, "V", the version name and "版本". A versionName of
            // "2.3.1" gives "<app name>V2.3.1版本".
            updateContentHead.setText(requireActivity().getString(R.string.app_name) + "V" + versionName + "版本");
            updateContentTime.setText("更新日期：" + createTime);
            updateContentBody.setText(content);
            //设置TextView文本过长时可以滚动
            updateContentBody.setMovementMethod(ScrollingMovementMethod.getInstance());
        } catch (JSONException e) {
            Log.e("AxsEdu", "exception", e);
        }
    }

    public void popupWindow(final String message) {
        // Posting through the handler lets callers off the main thread show the toast. The
        // injected handler is used when present, otherwise the global handler; with neither, nothing
        // is shown.
        Handler h = hostHandler();
        // getActivity is evaluated when the posted runnable runs, not when popupWindow is called.
        if (h != null) h.post(() -> Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show());
    }

    /**
     * 查看当前版本更新/下载内容
     */
    private void getAppVersionAndUpdate() {
        // The object exists before any put, so a put that fails is logged and the partly filled
        // request is still posted.
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("type", "getCurrent");
            jsonObject.put("versionName", ComAppInfo.versionName);
            jsonObject.put("versionNum", ComAppInfo.versionCode);
            // 产品编码
            jsonObject.put("productCode", ProductInfo.getProductCode(requireActivity()));
            // 本机类型、型号与序列号
            jsonObject.put("deviceType", DeviceInfo.getDeviceType());
            jsonObject.put("deviceModel", DeviceInfo.getDeviceModel());
            jsonObject.put("deviceSn", DeviceInfo.getDeviceSn(requireActivity()));
        } catch (Exception e) {
            Log.e("Json", "input error", e);
        }
        // The reply is not shown directly. Both callbacks turn it into a JSON string and send it
        // through the host handler.
        V3ApiClient.postAsync(getActivity(), "/uni/v3/edu/platform/android-version", jsonObject,
                new V3ApiClient.ResponseCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        try {
                            if (!(data instanceof JSONObject)) {
                                throw new JSONException("bad data");
                            }
                            JSONObject jsonObj = (JSONObject) data;
                            // Descends through nested "data" objects until it reaches a level that
                            // has versionNum, or one whose "data" is not an object. For example,
                            // {"data":{"data":{"versionNum":"120"}}} ends at the innermost object.
                            while (jsonObj.has("data") && jsonObj.opt("data") instanceof JSONObject
                                    && !jsonObj.has("versionNum")) {
                                jsonObj = jsonObj.getJSONObject("data");
                            }
                            Handler h = hostHandler();
                            // Sends message code 301 with the JSON string as its object. If no
                            // handler is available, the reply is dropped.
                            if (h != null) h.sendMessage(h.obtainMessage(301, jsonObj.toString()));
                        } catch (JSONException e) {
                            Log.e("update===>", "Json error: " + data, e);
                        }
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        Log.e("onfailure===>", "Json error: " + msg);
                        try {
                            JSONObject payload = new JSONObject();
                            // A null message is treated as empty. It takes the error branch, which
                            // gives {"error":""} and an empty reason in the failure text.
                            String m = msg == null ? "" : msg;
                            if (m.contains("不存在该包") || m.contains("已是最新")) {
                                // 渠道未推送该型号 / 已是最新：按"已是最新版本"展示，不当作错误。
                                // payload 不带 "error" 字段，makeShowContent 走 else-if(versionName) 分支，若无 versionName 再降级展示"已是最新"。
                            } else {
                                payload.put("error", m);
                            }
                            Handler h = hostHandler();
                            if (h != null) h.sendMessage(h.obtainMessage(301, payload.toString()));
                        } catch (Exception e) {
                            Log.e("onfailure===>", "build payload failed", e);
                        }
                    }
                });
    }

    /**
     * 检查APP版本
     */
    private void checkAppVersionAndUpdate() {
        // The callback may arrive off the main thread, so it is moved to the UI thread. It is
        // ignored once the fragment has no activity. Only codes 0 and 3 show the up-to-date toast;
        // other codes show nothing here.
        UpdateManager.checkForUpdate(requireActivity(), true, code -> {
            Activity ctx = getActivity();
            if (ctx == null) return;
            ctx.runOnUiThread(() -> {
                if (code == 0 || code == 3) {
                    popupWindow("您目前的版本已是最新版本");
                }
            });
        });
    }

    /** 获取 Handler：优先用注入值，否则回退到全局 Handler。 */
    private Handler hostHandler() {
        return handler != null ? handler : HandlerHolder.getHandler();
    }


    @SuppressLint("HardwareIds")
    private String getAndroidId() {
        // Reads the Settings.Secure ANDROID_ID value for this app through the activity's content
        // resolver.
        return Settings.Secure.getString(requireActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Without permission to request package installs, the path is saved under
     * "update_control"/"apkPath" and the unknown-sources settings screen is opened. Otherwise the
     * APK is opened with the system installer through a FileProvider content URI.
     */
    private void installApk(String path) {
        if (!getActivity().getPackageManager().canRequestPackageInstalls()) {
            // 存储地址
            getActivity().getSharedPreferences("update_control", Context.MODE_PRIVATE).edit().putString("apkPath", path).apply();
            Uri packageUri = Uri.parse("package:" + getActivity().getPackageName());
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
            // The request code must match the 333 checked in onActivityResult, or the saved path
            // is never resumed.
            startActivityForResult(intent, 333);
            return;
        }
        Log.e("check update", "installApk: ======>" + path);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File file = null;
        try {
            file = new File(path);
        } catch (Exception e) {
            Log.e(TAG, "installApk: ", e);
        }
        // The authority is the package name plus ".fileProvider", and it has to match a provider
        // that the app declares.
        Uri contentUri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".fileProvider", file);
        // The read-permission grant lets the installer open the content URI. setFlags replaces any
        // flags already on the intent.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 获取安装权限后继续安装
        Log.e("check update", "onActivityResult: ======>" + requestCode);
        // Resumes only on RESULT_OK for request 333. The saved path is read back and not cleared,
        // and an empty path does nothing.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 333) {
                String path = getActivity().getSharedPreferences("update_control", Context.MODE_PRIVATE).getString("apkPath", "");
                Log.e("check update", "onActivityResult: ======>" + path);
                if (path.length() > 0) {
                    installApk(path);
                }
            }
        }
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Adds nothing beyond the default creation step.
        super.onCreate(savedInstanceState);
    }
}
