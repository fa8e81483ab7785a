/*
 * Shows a list of other apps supplied through setApps and opens the tapped one, putting a
 * parental-control check by SMS code in front of entries whose path contains "launcher". The app
 * list is held in otherApps and handed by reference to AppAdapter, and updateEmptyState toggles
 * the empty-state text from that same list. A guarded tap runs verifyParentControl, which builds
 * the dialog kept in the dialog field. Its send button calls sendOtp to request a code and start a
 * countdown, and its confirm button calls confirm, whose success callback opens the app and then
 * dismisses that same dialog. onCreateView must run first, since every helper uses the context
 * field it sets, and onViewCreated must run before onResume, which uses the adapter.
 */
package edu.zenveza.learningmachineandroidapp.subjectFragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import edu.zenveza.learningmachineandroidapp.MainActivity;
import edu.zenveza.learningmachineandroidapp.test.R;

import app.cache.FullScreenDialog;
import app.net.V3ApiClient;
import app.update.TextbookManager;
import app.update.ActivityNavigator;
import app.update.CodeCountDownTimer;
import app.update.bean.AppItem;
import app.util.AppUtils;
import app.util.UserSession;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OtherFragment extends Fragment {
    private AppAdapter adapter;
    /**
     * Host activity captured in onCreateView; toasts, dialogs, requests and item inflation all go
     * through it.
     */
    private FragmentActivity context;
    /**
     * Never null after setApps, which swaps null for an empty list; the adapter receives this same
     * list object rather than a copy.
     */
    private List<AppItem> otherApps = new ArrayList<>();
    private TextView emptyView;
    /**
     * Replaced by each verifyParentControl call, so sendOtp and confirm act on the dialog from the
     * latest guarded tap.
     */
    private FullScreenDialog dialog;

    /**
     * Checks the code typed into the dialog against the server and, when it is accepted, opens
     * packageName. Rapid repeat taps are dropped by isFastClick, and an empty code only shows a
     * prompt toast, so no request is sent in either case.
     */
    private void confirm(String code, final String packageName) {
        AppUtils.hideKeyboard(this.context);
        if (!AppUtils.isFastClick()) {
            if (TextUtils.isEmpty(code)) {
                showToast("请输入验证码");
                return;
            }
            JSONObject json = new JSONObject();
            try {
                json.put("verifyCode", code);
                json.put("type", "parentalControl");
            } catch (JSONException e) {
                Log.e("AxsEdu", "exception", e);
            }
            // The request is sent even if building the JSON failed, since the catch above only
            // logs.
            V3ApiClient.post(this.context, "/uni/v3/edu/users/me/verify-code", json, new V3ApiClient.ApiCallback() {
                @Override // app.net.V3ApiClient.ApiCallback
                public void onFailure(int i, String message) {
                    OtherFragment.this.showToast(message);
                }

                @Override // app.net.V3ApiClient.ApiCallback
                public void onSuccess(Object result) {
                    // Anything other than a JSONObject, or one without a true "valid", counts as a
                    // wrong code.
                    boolean valid = false;
                    if (result instanceof JSONObject) {
                        valid = ((JSONObject) result).optBoolean("valid");
                    }
                    if (valid) {
                        // The app is started before the dialog is dismissed; on a wrong code the
                        // dialog stays open for another try.
                        OtherFragment.this.jumpAndroid(packageName);
                        OtherFragment.this.dialog.dismiss();
                        return;
                    }
                    OtherFragment.this.showToast("验证码错误，请重新检测验证码");
                }
            });
        }
    }

    /**
     * Builds a MAIN intent limited to packageName with the HOME and DEFAULT categories, so it
     * resolves to that package's home-screen activity rather than its usual launch entry.
     */
    private void jumpAndroid(String packageName) {
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.setPackage(packageName);
        intent.setFlags(268435456);
        intent.addCategory("android.intent.category.HOME");
        intent.addCategory("android.intent.category.DEFAULT");
        startActivity(intent);
    }

    public static OtherFragment newInstance() {
        return new OtherFragment();
    }

    /**
     * Asks the server to send a code to the phone number stored in the user info; view is the
     * tapped send button, which the countdown timer drives.
     */
    private void sendOtp(View view) {
        if (!AppUtils.isFastClick()) {
            JSONObject json = new JSONObject();
            try {
                // If the stored user info has no phoneNumber, getString throws before either put,
                // and no request is sent.
                json.put("phoneNumber", TextbookManager.getUserInfo(this.context).getString("phoneNumber"));
                json.put("type", "parentalControl");
            } catch (JSONException e) {
                Log.e("AxsEdu", "exception", e);
                return;
            }
            // The confirm button is enabled and the countdown started before the request result is
            // known, so both happen even when the request later fails.
            this.dialog.findViewById(R.id.text_one).setEnabled(true);
            new CodeCountDownTimer((TextView) view, this.context).start();
            V3ApiClient.post(this.context, "/uni/v3/edu/auth/code", json, new V3ApiClient.ApiCallback() {
                @Override // app.net.V3ApiClient.ApiCallback
                public void onFailure(int i, String message) {
                    OtherFragment.this.showToast(message);
                }

                @Override // app.net.V3ApiClient.ApiCallback
                public void onSuccess(Object result) {
                    // Switches to the UI thread for the toast, as showToast does.
                    OtherFragment.this.context.runOnUiThread(() -> Toast.makeText(OtherFragment.this.context, "验证码发送成功", Toast.LENGTH_SHORT).show());
                }
            });
        }
    }

    /**
     * Only tells the user where apps can be removed; nothing is taken out of the list.
     */
    private void showDeleteDialog() {
        this.context.runOnUiThread(() -> new AlertDialog.Builder(OtherFragment.this.context).setTitle("删除应用").setMessage("可前往安卓桌面删除应用").setPositiveButton("确定", (dialogInterface, i) -> dialogInterface.dismiss()).show());
    }

    /**
     * Goes through runOnUiThread so network callbacks can call it; the toast is shown at once when
     * already on the UI thread.
     */
    private void showToast(String message) {
        this.context.runOnUiThread(() -> Toast.makeText(OtherFragment.this.context, message, Toast.LENGTH_SHORT).show());
    }

    /**
     * getLaunchIntentForPackage returns null when the package is missing or has no launcher
     * activity; the exception startActivity then throws is caught and logged, so such a path just
     * does nothing.
     */
    public static void startThirdApp(Context context, String packageName) {
        try {
            context.startActivity(context.getPackageManager().getLaunchIntentForPackage(packageName));
        } catch (Exception e) {
            Log.e("AxsEdu", "exception", e);
        }
    }

    /**
     * Does nothing until onViewCreated has found the empty view, so a setApps call made before
     * that relies on onResume to update it later.
     */
    private void updateEmptyState() {
        if (this.emptyView != null) {
            List<AppItem> list = this.otherApps;
            boolean hasApps = true;
            // hasApps is false for a null or empty list, and that flag alone picks the visibility
            // value.
            if (list == null || list.isEmpty()) {
                hasApps = false;
            }
            this.emptyView.setVisibility(hasApps ? 8 : 0);
        }
    }

    /**
     * Builds a new full-screen dialog for this package each time it is called. Because it is not
     * cancelable, only the back button or an accepted code closes it.
     */
    private void verifyParentControl(String packageName) {
        this.dialog = new FullScreenDialog(this.context, edu.zenveza.learningmachineandroidapp.word.R.style.mydialog);
        this.dialog.setCancelable(false);
        this.dialog.setContentView(R.layout.dialog_disable_parental_control);
        EditText editText = (EditText) this.dialog.findViewById(R.id.dialogEdit);
        this.dialog.findViewById(R.id.back_btn).setOnClickListener(view -> OtherFragment.this.dialog.dismiss());
        ((TextView) this.dialog.findViewById(R.id.dialog_text)).setText("家长管控验证");
        JSONObject userInfo = TextbookManager.getUserInfo(this.context);
        try {
            ((TextView) this.dialog.findViewById(R.id.textView14)).setText("现绑手机号：" + userInfo.getString("phoneNumber"));
        } catch (JSONException e) {
            // A missing phone number is only logged and leaves the label as the layout sets it.
            Log.e("AxsEdu", "exception", e);
        }
        this.dialog.findViewById(R.id.tv_send_code).setOnClickListener(view -> OtherFragment.this.sendOtp(view));
        // The code is read and trimmed when the button is tapped, not when the dialog is built.
        this.dialog.findViewById(R.id.text_one).setOnClickListener(view -> OtherFragment.this.confirm(editText.getText().toString().trim(), packageName));
        this.dialog.show();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        this.context = getActivity();
        return layoutInflater.inflate(edu.zenveza.learningmachineandroidapp.word.R.layout.fragment_other, viewGroup, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        List<AppItem> list = this.otherApps;
        if ((list == null || list.isEmpty()) && (this.context instanceof MainActivity)) {
            // When empty, try to refresh other apps from activity (if available)
            ((MainActivity) this.context).refreshOtherApps();
        }
        // The adapter is reset from otherApps on every resume, whether or not a refresh was
        // requested.
        this.adapter.setData(this.otherApps);
        updateEmptyState();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        RecyclerView recyclerView = view.findViewById(edu.zenveza.learningmachineandroidapp.word.R.id.lv_main);

        this.adapter = new AppAdapter();
        recyclerView.setAdapter(this.adapter);

        this.emptyView = view.findViewById(edu.zenveza.learningmachineandroidapp.word.R.id.tv_other_empty);
    }

    public void setApps(List<AppItem> list) {
        // May be called before the view exists: the list is kept, and the adapter and empty view
        // are updated only once they have been set.
        this.otherApps = list == null ? new ArrayList<>() : list;
        if (this.adapter != null) {
            this.adapter.setData(this.otherApps);
        }
        updateEmptyState();
    }

    /**
     * Shows one icon-and-name cell per AppItem and decides how a tap opens it.
     */
    public class AppAdapter extends RecyclerView.Adapter<AppAdapter.MyViewHolder> {
        private List<AppItem> data = new ArrayList<>();

        public AppAdapter() {}

        @Override // androidx.recyclerview.widget.RecyclerView.Adapter
        public int getItemCount() {
            return this.data.size();
        }

        /**
         * Removes from the list shared with otherApps, so the fragment's list shrinks as well.
         */
        public void removeApp(int i) {
            this.data.remove(i);
            notifyItemRemoved(i);
        }

        /**
         * Keeps the given reference and redraws every row; null becomes a fresh empty list.
         */
        public void setData(List<AppItem> list) {
            this.data = list == null ? new ArrayList<>() : list;
            notifyDataSetChanged();
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            public ImageView imageView;
            public TextView textView;

            public MyViewHolder(View view) {
                super(view);
                this.imageView = (ImageView) view.findViewById(edu.zenveza.learningmachineandroidapp.word.R.id.iv_item_icon);
                this.textView = (TextView) view.findViewById(edu.zenveza.learningmachineandroidapp.word.R.id.tv_item_name);
            }
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View inflate = View.inflate(OtherFragment.this.context, edu.zenveza.learningmachineandroidapp.word.R.layout.item_main, null);
            return new MyViewHolder(inflate);
        }

        @Override
        public void onBindViewHolder(MyViewHolder myViewHolder, @SuppressLint("RecyclerView") int i) {
            AppItem appItem = this.data.get(i);
            myViewHolder.imageView.setImageDrawable(appItem.icon);
            myViewHolder.textView.setText(appItem.name);
            // The item is read at bound position i when the icon is tapped. For a "launcher" path,
            // a teacher role or disabled parental control skips verification, and the app then
            // opens only for an initialized session, with login otherwise; e.g. with parental
            // control on and no teacher role, the path goes to verifyParentControl. Any other path
            // is started through its launch intent.
            myViewHolder.imageView.setOnClickListener(view -> {
                String s = this.data.get(i).path;
                // Launcher entries may need parental-control verification before opening
                if (s.contains("launcher")) {
                    if (UserSession.hasTeacherRole() || !TextbookManager.isParentalControlEnabled(context)) {
                        if (UserSession.initialized) {
                            OtherFragment.this.jumpAndroid(s);
                        } else {
                            ActivityNavigator.startActivity(context, "edu.zenveza.learningmachineandroidapp.user.LoginActivity", null);
                        }
                    } else {
                        verifyParentControl(s);
                    }
                } else {
                    OtherFragment.startThirdApp(context, s);
                }
            });
            // Returning true consumes the long press, so the click listener does not also fire.
            myViewHolder.imageView.setOnLongClickListener(view -> {
                OtherFragment.this.showDeleteDialog();
                return true;
            });
        }
    }
}
