/*
 * Runs a full-screen dialog where the user tags captured question images with error labels
 * (reason, source, knowledge module, topic type, grade, difficulty, mastery), or, when entryType
 * is "screen", picks filters for querying the wrong-book list. show() builds the dialog and calls
 * initViews, which installs a MainHandler and posts message 2. When the configuration enables the
 * new labels, message 2 fetches label groups from the server, or on failure from a bundled asset,
 * and message 3 hands them to applyLabelData, which fills the LabelAdapters. Row taps collect in
 * selectedFilters, and Next or Finish flush them into MapStateCache's record for the current
 * index. Finish then either queries the wrong books or uploads every image on a worker thread, and
 * results go back through DataCallback, an ActionCallback activity, or a RefreshEvent on EventBus.
 */
package app.state;

import com.bumptech.glide.Glide;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvirix.common.CommonData.Discipline;
import com.ralvirix.common.bean.Configuration;
import com.google.gson.Gson;

import app.cache.FullScreenDialog;
import app.download.AssetReader;
import app.executor.ChunkedLog;
import app.executor.ThreadPools;
import app.image.bitmap.BitmapCache;
import app.net.V3ApiClient;
import app.section.SectionProvider;
import app.ui.loading.LoadingDialog;
import app.update.ActionCallback;
import app.update.BatchUploader;
import app.update.CacheConfig;
import app.update.ColorIds;
import app.update.LayoutIds;
import app.update.ReservedHolder;
import app.update.StyleResIds;
import app.update.ViewIds;
import app.update.bean.GradeBean2;
import app.update.bean.ImageInfo;
import app.util.AppUtils;
import app.util.UserSession;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ErrorLabelDialog {
    public TextView titleText, headerText, countText;
    public ImageView backButton, closeImage;
    public ImageView loadingView;
    public TextView confirmButton, finishButton, prevButton, nextButton, manageButton, editButton;
    public RecyclerView reasonRecycler;
    public RecyclerView sourceRecycler;
    public RecyclerView moduleRecycler;
    public RecyclerView topicRecycler;
    public RecyclerView difficultyRecycler;
    public RecyclerView masteryRecycler;
    public RecyclerView gradeRecycler;
    public ImageView imageView;

    public LabelAdapter gradeAdapter;
    public LabelAdapter reasonAdapter;
    public LabelAdapter sourceAdapter;
    public LabelAdapter moduleAdapter;
    public LabelAdapter topicAdapter;
    public LabelAdapter difficultyAdapter;
    public LabelAdapter masteryAdapter;

    /**
     * Maps a label category (the item's label, such as "errorsource") to the chosen value, or to
     * "id_all" when the All row was tapped. It holds only the current question's pending choices
     * and is cleared whenever the dialog moves between questions.
     */
    public final ArrayMap<String, String> selectedFilters = new ArrayMap<>();
    /**
     * Set false while a submit is in flight so repeated Finish taps do not start a second upload.
     * submitWrongBooks and WrongBookAddCallback set it back to true when the body cannot be built
     * or the server answers.
     */
    public boolean canRequest = true;
    /**
     * A single edit-mode flag shared by the editLabel and manageLabel buttons, so toggling either
     * one also flips the other's notion of the state.
     */
    public boolean editing = false;

    public RelativeLayout bottomBar;

    public Context context;
    public Activity activity;
    public FullScreenDialog dialog;
    /**
     * Holds "screen", "correct", "crop" or another value. It chooses the header text, which
     * buttons are visible, and whether Finish queries or uploads.
     */
    public String entryType;

    public DataCallback dataCallback;

    public SectionProvider sectionProvider;
    public String suiteSessionId;
    /**
     * Must be set before refreshQuestion or a submit runs, because both index into it without a
     * null check. index selects the image being labelled.
     */
    public List<ImageInfo> imageList;
    /**
     * Optional; it is copied into the submit body only when it is non-null.
     */
    public JSONObject visionJson;

    /**
     * Position in imageList and the key of the MapStateCache record being edited. Previous and
     * Next move it by one, and refreshQuestion hides Previous at 0 and Next at the last image,
     * which keeps it in range.
     */
    public int index = 0;

    /**
     * Replaced by a MainHandler in initViews; the network callbacks post messages 0, 2 and 3 to
     * whatever handler is here.
     */
    public Handler handler = new Handler();

    public String textKey = "";
    public String subject;

    /**
     * Restored from the first stored record in initViews. When the new labels are off,
     * fetchWrongBooks writes them back before querying.
     */
    public String errorReason = "", errorSource = "";

    /**
     * Paths are relative; V3ApiClient receives them as given.
     */
    private static final String LABEL_ADD = "/uni/v3/edu/labels/add";
    // 获取新版标签数据
    private static final String LABEL_DATA = "/uni/v3/edu/labels/data";
    private static final String WRONG_BOOKS = "/uni/v3/edu/wrong-books/tie";

    /**
     * Receives the wrong-book query result wrapped as {"result": items}. The label and query
     * callbacks pass null to it when a request fails.
     */
    public interface DataCallback {
        void sendData(JSONObject jsonObject);
    }

    /**
     * Shared by every button in the dialog and dispatched on view id.
     */
    public final View.OnClickListener clickListener = new View.OnClickListener() {
        @SuppressLint({"NonConstantResourceId", "WrongConstant"})
        @Override
        public void onClick(View v) {
            // Drops taps that AppUtils judges too close together, so a double tap cannot advance
            // two questions or submit twice.
            if (AppUtils.isFastClick()) {
                return;
            }
            switch (v.getId()) {
                case ViewIds.close:
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    break;

                // Unlike Next, Previous discards the pending choices without saving them into the
                // current record.
                case ViewIds.previous:
                    // 取消选定
                    selectedFilters.clear();
                    // 更换题目
                    index--;
                    refreshQuestion();
                    break;

                case ViewIds.next:
                    // Saves each pending choice into the current index's record. An "id_all"
                    // choice removes that category from the record, so no filter is kept for it.
                    selectedFilters.forEach((k, v1) -> {
                        if (TextUtils.equals("id_all", v1)) {
                            MapStateCache.removeRecordKey(index, k);
                        } else {
                            MapStateCache.putRecordValue(k, v1, index);
                        }
                    });
                    selectedFilters.clear();
                    index++;
                    refreshQuestion();
                    break;

                case ViewIds.finish:
                    // Finish flushes the last question's choices in the same way Next does.
                    selectedFilters.forEach((k, v1) -> {
                        if (TextUtils.equals("id_all", v1)) {
                            MapStateCache.removeRecordKey(index, k);
                        } else {
                            MapStateCache.putRecordValue(k, v1, index);
                        }
                    });
                    // In screen mode the stored filters become a query and the dialog closes at
                    // once. Otherwise the upload starts only if no other upload is in flight.
                    if ("screen".equals(entryType)) {
                        fetchWrongBooks();
                        dialog.dismiss();
                    } else {
                        if (canRequest) {
                            canRequest = false;
                            startSubmit();
                        }
                    }
                    break;

                // Pushes edit mode to the reason, source, module and topic adapters only; the
                // difficulty, mastery and grade rows keep their current mode.
                case ViewIds.editLabel:
                    if (editing) {
                        editing = false;
                        editButton.setText("管理标签");
                        editButton.setTextColor(context.getColor(ColorIds.labelSelected));
                        editButton.setTypeface(Typeface.DEFAULT_BOLD);
                    } else {
                        editing = true;
                        editButton.setText("完成");
                        editButton.setTextColor(context.getColor(ColorIds.labelNormal));
                        editButton.setTypeface(Typeface.DEFAULT);
                    }
                    reasonAdapter.setEditMode(editing);
                    sourceAdapter.setEditMode(editing);
                    moduleAdapter.setEditMode(editing);
                    topicAdapter.setEditMode(editing);
                    break;

                // Flips the same editing flag and restyles its own button, but it does not pass
                // the mode to any adapter.
                case ViewIds.manageLabel:
                    if (editing) {
                        editing = false;
                        manageButton.setText("管理标签");
                        manageButton.setTextColor(context.getColor(ColorIds.labelSelected));
                        manageButton.setTypeface(Typeface.DEFAULT_BOLD);
                    } else {
                        editing = true;
                        manageButton.setText("完成");
                        manageButton.setTextColor(context.getColor(ColorIds.labelNormal));
                        manageButton.setTypeface(Typeface.DEFAULT);
                    }
                    break;
            }
        }
    };

    /**
     * Shows an animated loading image, then builds and posts the request on a pool thread. The
     * caller has already set canRequest to false.
     */
    public final void startSubmit() {
        loadingView.setVisibility(View.VISIBLE);
        Glide.with(activity).asGif().override(300, 300).load(CacheConfig.loadingGif).centerCrop().into(loadingView);
        ThreadPools.getExecutor().execute(this::submitWrongBooks);
    }

    private void hideLoadingView() {
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Runs on a pool thread. If building the body throws or yields null, Finish is re-enabled and
     * the loader is hidden on the UI thread; otherwise WrongBookAddCallback handles the reply.
     */
    private void submitWrongBooks() {
        JSONObject jsonObject;
        try {
            jsonObject = buildSubmitJson();
        } catch (Exception e) {
            Log.e("AxsEdu", "exception", e);
            jsonObject = null;
        }
        if (jsonObject == null) {
            canRequest = true;
            activity.runOnUiThread(this::hideLoadingView);
            return;
        }
        V3ApiClient.post(activity, WRONG_BOOKS, jsonObject, new WrongBookAddCallback());
    }

    /**
     * Installed as the dismiss listener in initViews; it unregisters from EventBus so a closed
     * dialog no longer receives events.
     */
    private void onDialogDismiss(DialogInterface dialogInterface) {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (closeImage != null) {
            closeImage.setVisibility(View.GONE);
        }
    }

    /**
     * Posted after a successful add, but only when the top activity's name contains
     * "ErrorBookActivity".
     */
    public static class RefreshEvent {
        public final boolean refreshed;

        public RefreshEvent(boolean refreshed) {
            this.refreshed = refreshed;
        }

        public boolean isRefreshed() {
            return refreshed;
        }
    }

    @SuppressLint("HandlerLeak")
    public class MainHandler extends Handler {
        public final WeakReference<Activity> refersActivity;

        public MainHandler(Activity activity) {
            super(activity.getMainLooper());
            this.refersActivity = new WeakReference<>(activity);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Activity activity = refersActivity.get();
            if (activity == null) {
                return;
            }

            switch (msg.what) {
                case 0: {
                    new LoadingDialog(activity);
                    break;
                }

                case 2: {
                    // Only when the configuration enables the new labels are the module, topic and
                    // grade rows and the edit button shown, the manage button hidden, and options
                    // fetched; otherwise message 2 changes nothing.
                    if (getConfiguration().errorBookNewLabel) {
                        dialog.findViewById(ViewIds.manageLabel).setVisibility(View.GONE);
                        dialog.findViewById(ViewIds.moduleList).setVisibility(View.VISIBLE);
                        dialog.findViewById(ViewIds.moduleHeader).setVisibility(View.VISIBLE);
                        dialog.findViewById(ViewIds.topicList).setVisibility(View.VISIBLE);
                        dialog.findViewById(ViewIds.topicHeader).setVisibility(View.VISIBLE);
                        dialog.findViewById(ViewIds.gradeList).setVisibility(View.VISIBLE);
                        dialog.findViewById(ViewIds.gradeHeader).setVisibility(View.VISIBLE);
                        dialog.findViewById(ViewIds.editLabel).setVisibility(View.VISIBLE);
                        fetchLabelOptions();
                    }
                    break;
                }

                case 3: {
                    try {
                        // Unchecked cast of the payload posted by LabelDataCallback or
                        // loadCachedLabels. Any exception from the cast or from applying the data
                        // is logged and the message is dropped.
                        List<GradeBean2> list = (List<GradeBean2>) msg.obj;
                        applyLabelData(list);
                    } catch (Exception e) {
                        Log.e("AxsEdu", "exception", e);
                    }
                    break;
                }
            }
        }
    }

    public class WrongBookAddCallback implements V3ApiClient.ApiCallback {

        @Override
        public void onFailure(int code, String error) {
            // Finish is re-enabled and the loader hidden before branching. The activity is always
            // told onFail; code -1 also reports onDone and closes the dialog, while other codes
            // show the error and leave the dialog open for a retry.
            canRequest = true;
            activity.runOnUiThread(ErrorLabelDialog.this::hideLoadingView);
            if (activity instanceof ActionCallback) {
                ((ActionCallback) activity).onFail();
            }
            if (code == -1) {
                if (activity instanceof ActionCallback) {
                    ((ActionCallback) activity).onDone();
                }
                dialog.dismiss();
            } else {
                AppUtils.showToast(activity, error);
            }
        }

        @Override
        public void onSuccess(Object result) {
            // A reply that is not a JSONObject only re-enables Finish and hides the loader; the
            // stored records stay.
            if (!(result instanceof JSONObject)) {
                activity.runOnUiThread(ErrorLabelDialog.this::hideLoadingView);
                canRequest = true;
                return;
            }
            JSONObject jsonObject = (JSONObject) result;
            activity.runOnUiThread(ErrorLabelDialog.this::hideLoadingView);
            canRequest = true;
            // Stored records are cleared as soon as a JSON reply arrives, before "result" is
            // checked, so an empty result also discards the labels the user entered.
            MapStateCache.clearRecords();
            ChunkedLog.logDebug("添加错题本：", jsonObject.toString());
            try {
                // A missing or empty "result" array counts as a failure: a toast is shown and the
                // dialog stays open.
                if (!jsonObject.has("result")) {
                    AppUtils.showToast(activity, "加入失败，请稍后再试");
                    return;
                }
                JSONArray results = jsonObject.getJSONArray("result");
                if (results.length() <= 0) {
                    AppUtils.showToast(activity, "加入失败，请稍后再试");
                    return;
                }
                // For every entry type except "correct", a success shows a toast, releases cached
                // bitmaps, closes the dialog, posts a refresh when the error-book screen is on
                // top, and finishes the host activity.
                if (!"correct".equals(entryType)) {
                    AppUtils.showToast(activity, "加入错题成功");
                    BitmapCache.releaseAll();
                    dialog.dismiss();

                    if (BatchUploader.getTopActivityName(activity).contains("ErrorBookActivity")) {
                        EventBus.getDefault().post(new RefreshEvent(true));
                    }
                    activity.finish();
                    return;
                }
            } catch (JSONException e) {
                Log.e("AxsEdu", "exception", e);
                return;
            }
            // In "correct" mode the flow ends as a finished code -1 does: the caller is told it is
            // done and the dialog closes.
            if (activity instanceof ActionCallback) {
                ((ActionCallback) activity).onDone();
            }
            dialog.dismiss();
        }
    }

    /**
     * On success, stores the new label's name under its category in the current record and reloads
     * the options. applyLabelData then passes that stored value as initValue, so the new row comes
     * back selected. For example, adding "Typo" on the source row stores errorsource=Typo, and
     * findItemIndex("Typo") selects it after the reload.
     */
    private final class AddLabelCallback implements V3ApiClient.ApiCallback {
        private final GradeBean2.GradeItem gradeItem;
        private final String labelName;

        private AddLabelCallback(String labelName, GradeBean2.GradeItem gradeItem) {
            this.labelName = labelName;
            this.gradeItem = gradeItem;
        }

        @Override
        public void onFailure(int code, String error) {
            // Any failure passes null to DataCallback. Code -1 posts message 0 to open a
            // LoadingDialog, and other codes show a generic toast.
            if (dataCallback != null) {
                dataCallback.sendData(null);
            }
            if (code == -1) {
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(0, error));
                }
            } else {
                AppUtils.showToast(activity, "请求数据返回异常。");
            }
        }

        @Override
        public void onSuccess(Object result) {
            MapStateCache.putRecordValue(gradeItem.label, labelName, index);
            handler.sendEmptyMessage(2);
        }
    }

    /**
     * Result handler for the screen-mode query. It copies the reply's "items" array under "result"
     * before handing it on; optJSONArray gives null when "items" is missing or is not an array.
     */
    private final class WrongBooksCallback implements V3ApiClient.ApiCallback {
        @Override
        public void onFailure(int code, String error) {
            if (dataCallback != null) {
                dataCallback.sendData(null);
            }
            AppUtils.showToast(activity, error);
        }

        @Override
        public void onSuccess(Object result) {
            if (dataCallback != null && result instanceof JSONObject) {
                JSONObject response = new JSONObject();
                try {
                    response.put("result", ((JSONObject) result).optJSONArray("items"));
                } catch (JSONException e) {
                    Log.e("AxsEdu", "exception", e);
                }
                dataCallback.sendData(response);
            }
        }
    }

    /**
     * A successful delete reloads the label options through message 2. With a code other than -1,
     * a failure is only logged.
     */
    private final class DeleteLabelCallback implements V3ApiClient.ApiCallback {
        @Override
        public void onFailure(int code, String error) {
            if (dataCallback != null) {
                dataCallback.sendData(null);
            }
            if (code == -1) {
                handler.sendMessage(handler.obtainMessage(0, error));
            } else {
                Log.e("errorDialog", "网络请求失败");
            }
        }

        @Override
        public void onSuccess(Object result) {
            handler.sendEmptyMessage(2);
        }
    }

    /**
     * Result handler for the label-option request. On failure it falls back to loadCachedLabels so
     * the rows still fill.
     */
    private final class LabelDataCallback implements V3ApiClient.ApiCallback {
        @Override
        public void onFailure(int code, String error) {
            if (dataCallback != null) {
                dataCallback.sendData(null);
            }
            // 本地解析
            loadCachedLabels();
            if (code == -1) {
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(0, error));
                }
            } else {
                AppUtils.showToast(activity, "数据获取失败，请重试或者终止操作。");
            }
        }

        @Override
        public void onSuccess(Object result) {
            // A reply without a "result" array does nothing. Otherwise Gson maps the array onto
            // GradeBean2 objects, and the list is posted as message 3 so applyLabelData runs on
            // the main looper.
            if (!(result instanceof JSONObject)) {
                return;
            }

            JSONObject jsonObject = (JSONObject) result;
            try {
                if (jsonObject.has("result")) {
                    JSONArray resultArray = jsonObject.getJSONArray("result");
                    Log.d("TAG", "getErrorLabelNew: " + resultArray);

                    Gson gson = new Gson();
                    GradeBean2[] labelGroups = gson.fromJson(resultArray.toString(), GradeBean2[].class);

                    handler.sendMessage(handler.obtainMessage(3, Arrays.asList(labelGroups)));
                }
            } catch (JSONException e) {
                Log.e("AxsEdu", "exception", e);
            }
        }
    }

    /**
     * Finds an application class by name through reflection and invokes its static no-argument
     * getConfiguration. Any failure, such as a missing class, a missing method or a throwing call,
     * yields null.
     */
    public final Configuration getConfiguration() {
        try {
            return (Configuration) Class.forName("edu.zenveza.learningmachineandroidapp.App").getMethod("getConfiguration").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads "errorLabel/items_<subject>.json" from assets, using Discipline.getSubject() when
     * subject is empty; for subject "math" that is errorLabel/items_math.json. The file's "result"
     * array goes through the same Gson mapping and message 3 as a server reply. Only JSONException
     * is caught here.
     */
    public final void loadCachedLabels() {
        try {
            String assetPath = "errorLabel/items_" + (TextUtils.isEmpty(subject) ? Discipline.getSubject() : subject) + ".json";
            String content = AssetReader.readAssetText(context, assetPath);
            JSONObject jsonObject = new JSONObject(content);
            JSONArray jsonArray = jsonObject.getJSONArray("result");
            Log.d("TAG", "getErrorLabelNew: " + jsonArray);

            Gson gson = new Gson();
            GradeBean2[] labelGroups = gson.fromJson(jsonArray.toString(), GradeBean2[].class);

            handler.sendMessage(handler.obtainMessage(3, Arrays.asList(labelGroups)));
        } catch (JSONException e) {
            Log.e("AxsEdu", "exception", e);
        }
    }

    public final void fetchWrongBooks() {
        try {
            // When the new labels are off, the plain errorSource and errorReason fields are
            // written into the current record first, so the query below can pick them up.
            if (!getConfiguration().errorBookNewLabel) {
                MapStateCache.putRecordValue("errorsource", errorSource, index);
                MapStateCache.putRecordValue("errorreason", errorReason, index);
            }

            // Asks for the first 100 wrong books, with subject and stage URL-encoded; a null
            // subject is sent as an empty value.
            StringBuilder builder = new StringBuilder("/uni/v3/edu/wrong-books?page=0&size=100");
            builder.append("&subject=").append(URLEncoder.encode(subject == null ? "" : subject, "UTF-8"));
            builder.append("&period=").append(URLEncoder.encode(Discipline.getStage(), "UTF-8"));
            // Filters come from record 0 only; in screen mode Next is hidden, so choices are
            // flushed at index 0. Keys are renamed by mapFilterKey and empty values are skipped.
            // For example, {errorreason: "A", grade: ""} adds only "&errorReason=A".
            Map<String, String> values = MapStateCache.getRecord(0);
            for (String key : values.keySet()) {
                String value = values.get(key);
                if (!TextUtils.isEmpty(value)) {
                    builder.append("&").append(mapFilterKey(key)).append("=").append(URLEncoder.encode(value, "UTF-8"));
                }
            }

            V3ApiClient.get(activity, builder.toString(), new WrongBooksCallback());
        } catch (Exception e) {
            Log.e("AxsEdu", "exception", e);
        }
    }

    /**
     * Requests every label type for the current subject and stage; LabelDataCallback handles the
     * reply.
     */
    public final void fetchLabelOptions() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("businessDiversion", "personal");
            jsonObject.put("labeltype", "wrongBook");
            jsonObject.put("type", "useCommon");
            jsonObject.put("subject", subject);
            jsonObject.put("period", Discipline.getStage());
            jsonObject.put("typename", "all");
            V3ApiClient.post(context, LABEL_DATA, jsonObject, new LabelDataCallback());
        } catch (JSONException e) {
            Log.e("AxsEdu", "exception", e);
        }
    }

    /**
     * gradeItem is the custom row being filled in; its label is the category sent as typename.
     */
    public final void addLabel(String label, GradeBean2.GradeItem gradeItem) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("businessDiversion", "personal");
            jsonObject.put("labeltype", "wrongBook");
            jsonObject.put("iscommon", "false");
            jsonObject.put("labelname", label);
            jsonObject.put("typename", gradeItem.label);
            jsonObject.put("period", Discipline.getStage());
            jsonObject.put("subject", subject);

            V3ApiClient.post(context, LABEL_ADD, jsonObject, new AddLabelCallback(label, gradeItem));
        } catch (JSONException e) {
            Log.e("AxsEdu", "exception", e);
        }
    }

    /**
     * Entry point: it creates the dialog and sets the context, activity, subject and entry type
     * before initViews and updateHeader read them. Set imageList beforehand if the header should
     * show the question count.
     */
    public void show(Context context, Activity activity, String entryType, String subject) {
        dialog = new FullScreenDialog(activity, StyleResIds.dialogStyle);
        dialog.setContentView(LayoutIds.dialogErrorLabel);
        this.subject = subject;
        this.context = context;
        this.activity = activity;
        this.entryType = entryType;

        initViews();
        updateHeader();
    }

    /**
     * Fixed grade rows by school stage: six for primary, three each for middle and high. Any other
     * stage yields an empty list, leaving only the All row in screen mode. The elapsed time is
     * logged.
     */
    public final List<GradeBean2.GradeItem> buildGradeItems() {
        long startTime = System.currentTimeMillis();
        List<GradeBean2.GradeItem> list = new ArrayList<>();
        switch (Discipline.getStage()) {
            case "primary":
                list.add(new GradeBean2.GradeItem("一年级"));
                list.add(new GradeBean2.GradeItem("二年级"));
                list.add(new GradeBean2.GradeItem("三年级"));
                list.add(new GradeBean2.GradeItem("四年级"));
                list.add(new GradeBean2.GradeItem("五年级"));
                list.add(new GradeBean2.GradeItem("六年级"));
                break;
            case "middle":
                list.add(new GradeBean2.GradeItem("七年级"));
                list.add(new GradeBean2.GradeItem("八年级"));
                list.add(new GradeBean2.GradeItem("九年级"));
                break;
            case "high":
                list.add(new GradeBean2.GradeItem("高一年级"));
                list.add(new GradeBean2.GradeItem("高二年级"));
                list.add(new GradeBean2.GradeItem("高三年级"));
                break;
        }
        Log.e("ErrorLabelViewHolder", "getGradeItemList: time consume: --------- "
                + (System.currentTimeMillis() - startTime));
        return list;
    }

    /**
     * studentuserid is subTypeName only when it is non-empty, the configuration's role flag is on
     * and the session has a teacher role; otherwise it is the logged-in user's id.
     */
    public final JSONObject buildSubmitJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        if (!"".equals(UserSession.subTypeName)
                && getConfiguration().role
                && UserSession.hasTeacherRole()) {
            jsonObject.put("studentuserid", UserSession.subTypeName);
        } else {
            jsonObject.put("studentuserid", app.prefs.UserSession.getUserId(activity));
        }

        jsonObject.put("subject", subject);
        jsonObject.put("period", Discipline.getStage());
        if (visionJson != null) {
            jsonObject.put("visionjson", visionJson);
        }

        // Builds one mark per image, from its caption and description, the shared session id,
        // textKey, and every non-empty key in that image's record. For two images the "wrongbooks"
        // array holds two marks, and the second one reads record 1.
        JSONArray markArray = new JSONArray();
        jsonObject.put("wrongbooks", markArray);
        for (int i = 0; i < imageList.size(); i++) {
            JSONObject mark = new JSONObject();
            mark.put("base64", imageList.get(i).caption);
            mark.put("notracebase64", imageList.get(i).description);
            mark.put("suitesessionid", suiteSessionId);
            if (sectionProvider != null) {
                throw null;
            }
            mark.put("sectionindex", "0");
            mark.put("textkey", textKey);

            Map<String, String> filterValues = MapStateCache.getRecord(i);
            for (String str : filterValues.keySet()) {
                if (!TextUtils.isEmpty(str)) {
                    mark.put(str, filterValues.get(str));
                }
            }

            // baseloc is added only when the image has at least one color value.
            JSONArray baseLoc = new JSONArray();
            for (int k : imageList.get(i).colors) {
                baseLoc.put(k);
            }
            if (baseLoc.length() > 0) {
                mark.put("baseloc", baseLoc);
            }
            mark.put("pageindex", 0);
            markArray.put(mark);
        }
        return jsonObject;
    }

    /**
     * Installs the main handler and posts message 2 first, so label data loads while the rest of
     * the dialog is wired up. Message 3 later touches the adapters, and those are created further
     * down on the same main thread before it can be handled.
     */
    public final void initViews() {
        handler = new MainHandler(activity);
        handler.sendEmptyMessage(2);

        // Sizes the window to 70% of the screen in each direction; a 1920×1200 screen gives a
        // 1344×840 window, with the fractions truncated to int.
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.width = (int) (AppUtils.getScreenWidth(activity) * 0.7);
        layoutParams.height = (int) (AppUtils.getScreenHeight(activity) * 0.7);
        dialog.getWindow().setAttributes(layoutParams);

        // Skips showing when the activity is already finishing, but the views are still looked up
        // and wired below.
        if (!activity.isFinishing()) {
            dialog.show();
        }

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        titleText = dialog.findViewById(ViewIds.title);
        bottomBar = dialog.findViewById(ViewIds.bottomBar);
        loadingView = dialog.findViewById(ViewIds.loading);
        imageView = dialog.findViewById(ViewIds.previewImage);
        confirmButton = dialog.findViewById(ViewIds.confirm);

        titleText.setText(UserSession.className + "-" + UserSession.schoolName);
        headerText = dialog.findViewById(ViewIds.header);
        countText = dialog.findViewById(ViewIds.count);
        confirmButton.setOnClickListener(clickListener);

        reasonRecycler = dialog.findViewById(ViewIds.reasonList);
        sourceRecycler = dialog.findViewById(ViewIds.sourceList);
        moduleRecycler = dialog.findViewById(ViewIds.moduleList);
        topicRecycler = dialog.findViewById(ViewIds.topicList);
        difficultyRecycler = dialog.findViewById(ViewIds.difficultyList);
        masteryRecycler = dialog.findViewById(ViewIds.masteryList);
        gradeRecycler = dialog.findViewById(ViewIds.gradeList);

        // Source, module, topic and grade use subclasses so their All and Custom rows carry the
        // right category. Reason, difficulty and mastery use the plain adapter, whose default rows
        // carry "errorreason". reasonAdapter is attached to its list only in applyLabelData.
        sourceAdapter = new ErrorSourceAdapter();
        reasonAdapter = new LabelAdapter();
        sourceRecycler.setAdapter(sourceAdapter);
        moduleAdapter = new KnowledgeModuleAdapter();
        moduleRecycler.setAdapter(moduleAdapter);
        topicAdapter = new TopicTypeAdapter();
        topicRecycler.setAdapter(topicAdapter);
        difficultyAdapter = new LabelAdapter();
        difficultyRecycler.setAdapter(difficultyAdapter);
        masteryAdapter = new LabelAdapter();
        masteryRecycler.setAdapter(masteryAdapter);
        gradeAdapter = new GradeAdapter();
        gradeRecycler.setAdapter(gradeAdapter);

        prevButton = dialog.findViewById(ViewIds.previous);
        prevButton.setOnClickListener(clickListener);

        nextButton = dialog.findViewById(ViewIds.next);
        nextButton.setOnClickListener(clickListener);

        finishButton = dialog.findViewById(ViewIds.finish);
        finishButton.setOnClickListener(clickListener);

        manageButton = dialog.findViewById(ViewIds.manageLabel);
        manageButton.setOnClickListener(clickListener);

        editButton = dialog.findViewById(ViewIds.editLabel);
        editButton.setOnClickListener(clickListener);

        backButton = dialog.findViewById(ViewIds.close);
        backButton.setOnClickListener(clickListener);

        // Drops choices left from an earlier show, then restores errorSource and errorReason from
        // the first stored record when one exists.
        selectedFilters.clear();

        List<Map<String, String>> list = MapStateCache.getRecords();
        if (!list.isEmpty()) {
            Map<String, String> map = list.get(0);
            for (String key : map.keySet()) {
                if ("errorsource".equals(key)) {
                    errorSource = map.get(key);
                }
                if ("errorreason".equals(key)) {
                    errorReason = map.get(key);
                }
            }
        }

        dialog.setOnDismissListener(this::onDialogDismiss);
    }

    /**
     * In screen mode the header becomes the filter title, and Finish replaces Next. In other modes
     * the header shows class and school when a class name is set, and a "current/total" counter
     * when imageList is known.
     */
    public final void updateHeader() {
        if ("screen".equals(entryType)) {
            headerText.setText("筛选错题");
            nextButton.setVisibility(View.GONE);
            finishButton.setVisibility(View.VISIBLE);
        } else {
            if (!TextUtils.isEmpty(UserSession.className)) {
                headerText.setText("添加标签/" + UserSession.className + "/"
                        + UserSession.schoolName);
            } else {
                headerText.setText("添加错题");
            }
            if (imageList != null) {
                countText.setText("题目数量:" + (index + 1) + "/" + imageList.size());
            }
        }
        // In "correct" mode the bottom bar and confirm button appear only for a teacher session
        // with the configuration's role flag on. In "crop" mode the counter is made visible.
        if ("correct".equals(entryType)) {
            if (getConfiguration().role && UserSession.hasTeacherRole()) {
                bottomBar.setVisibility(View.VISIBLE);
                confirmButton.setVisibility(View.VISIBLE);
            }
        } else if ("crop".equals(entryType)) {
            countText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The counter is updated only in crop mode. Previous hides at index 0, and Finish replaces
     * Next on the last image; with three images at index 2, Previous shows, Next hides and Finish
     * shows.
     */
    public final void refreshQuestion() {
        if ("crop".equals(entryType)) {
            countText.setText("题目数量:" + (index + 1) + "/" + imageList.size());
        }
        imageView.setImageBitmap(imageList.get(index).image);
        if (index == 0) {
            prevButton.setVisibility(View.GONE);
        } else {
            prevButton.setVisibility(View.VISIBLE);
        }
        if (index == imageList.size() - 1) {
            nextButton.setVisibility(View.GONE);
            finishButton.setVisibility(View.VISIBLE);
        } else {
            nextButton.setVisibility(View.VISIBLE);
            finishButton.setVisibility(View.GONE);
        }
        // Whatever each adapter still has selected is written into the new index's record, for
        // categories that record does not already hold.
        applyFilter(gradeAdapter.getSelectedItem());
        applyFilter(topicAdapter.getSelectedItem());
        applyFilter(moduleAdapter.getSelectedItem());
        applyFilter(sourceAdapter.getSelectedItem());
        applyFilter(reasonAdapter.getSelectedItem());
    }

    /**
     * Skips a null item, the custom row, and categories the record already holds, so a value
     * already in the record wins over the one carried from the previous question.
     */
    public final void applyFilter(GradeBean2.GradeItem gradeItem) {
        if (gradeItem != null && !TextUtils.equals("id_custom", gradeItem.key)
                && !MapStateCache.getRecord(index).containsKey(gradeItem.label)) {
            MapStateCache.putRecordValue(gradeItem.label, gradeItem.value, index);
        }
    }

    /**
     * In screen mode each row gets a leading All entry. Topic, source, reason and module also get
     * a trailing Custom entry, while grade, mastery and difficulty do not. The stored value for
     * each category from the current record is re-selected; mastery and difficulty are loaded
     * without one. Group names not listed are ignored.
     */
    public final void applyLabelData(List<GradeBean2> result) {
        boolean screenMode = TextUtils.equals(entryType, "screen");
        Map<String, String> record = MapStateCache.getRecord(index);
        gradeAdapter.setItemsWithSelection(buildGradeItems(), screenMode, false, record.get("grade"));

        for (int i = 0; i < result.size(); i++) {
            switch (result.get(i).gradeName) {
                case "topictype":
                    topicAdapter.setItemsWithSelection(result.get(i).items, screenMode, true, record.get("topictype"));
                    break;
                case "errorsource":
                    sourceAdapter.setItemsWithSelection(result.get(i).items, screenMode, true, record.get("errorsource"));
                    break;
                case "errorreason":
                    // Forces every reason item's category to "errorreason", so taps and additions
                    // on that row store under the key the record and query use.
                    for (int i1 = 0; i1 < result.get(i).items.size(); i1++) {
                        result.get(i).items.get(i1).label = "errorreason";
                    }
                    reasonAdapter.setItemsWithSelection(result.get(i).items, screenMode, true, record.get("errorreason"));
                    reasonRecycler.setAdapter(reasonAdapter);
                    break;
                case "mastery":
                    masteryAdapter.setItems(result.get(i).items, screenMode, false);
                    break;
                case "difficultlevel":
                    difficultyAdapter.setItems(result.get(i).items, screenMode, false);
                    break;
                case "knowledgemodule":
                    moduleAdapter.setItemsWithSelection(result.get(i).items, screenMode, true, record.get("knowledgemodule"));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Opens a confirmation dialog that cannot be cancelled by back or outside taps. Both buttons
     * close it, and only confirm sends the delete for the given label key.
     */
    public final void showDeleteDialog(String key) {
        Dialog dialog = new FullScreenDialog(activity, StyleResIds.dialogStyle);
        dialog.setCancelable(false);
        dialog.setContentView(LayoutIds.dialogDeleteConfirm);
        ((TextView) dialog.findViewById(ViewIds.dialogCancelText))
                .setText("取消");
        ((TextView) dialog.findViewById(ViewIds.dialogConfirmText))
                .setText("确定");
        ((TextView) dialog.findViewById(ViewIds.dialogMessage))
                .setText("确定删除此标签吗？");

        View.OnClickListener listener = v -> {
            int viewId = v.getId();
            dialog.dismiss();
            switch (viewId) {
                case ViewIds.dialogConfirm:
                    deleteLabel(key);
                    break;
            }
        };
        dialog.findViewById(ViewIds.dialogCancel).setOnClickListener(listener);
        dialog.findViewById(ViewIds.dialogConfirm).setOnClickListener(listener);
        dialog.show();
    }

    /**
     * The key is sent as a one-element "id" array; DeleteLabelCallback reloads the options after
     * it succeeds.
     */
    public final void deleteLabel(String key) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("businessDiversion", "personal");

            JSONArray array = new JSONArray();
            array.put(key);
            jsonObject.put("id", array);

            V3ApiClient.post(context, "/uni/v3/edu/labels/delete", jsonObject, new DeleteLabelCallback());
        } catch (JSONException e) {
            Log.w("AxsEdu", "swallowed JSONException", e);
        }
    }

    public void setDataCallback(DataCallback dataCallback) {
        this.dataCallback = dataCallback;
    }

    // 本地标签键名转换为接口查询参数名
    public final String mapFilterKey(String key) {
        switch (key) {
            case "errorreason":
                return "errorReason";
            case "errorsource":
                return "errorSource";
            case "subtypecmd":
                return "subTypeCmd";
            case "knowledgemodule":
                return "knowledgeModule";
            default:
                return key;
        }
    }

    /**
     * One selectable row of labels; selectedPosition -1 means nothing is selected. Taps write into
     * the dialog's selectedFilters, and the custom row turns into an input box that can add a new
     * label through the server.
     */
    public class LabelAdapter extends RecyclerView.Adapter<LabelAdapter.LabelViewHolder> implements LabelProvider {

        // 存储所有可点击的标签项
        public final List<GradeBean2.GradeItem> items = new ArrayList<>();
        /**
         * Index into items; rebuilt by setItemsWithSelection and changed by row taps.
         */
        public int selectedPosition = -1;

        // 是否可以有 默认项
        public boolean hasAllOption = true;
        // 是否可以有 自定义选项
        public boolean hasCustomOption = true;
        // 当前是否处于标签编辑状态
        public boolean isEditMode = false;

        public class LabelViewHolder extends RecyclerView.ViewHolder {

            public GradeBean2.GradeItem item;
            public int position;

            public TextView textView;
            public ImageView labelIcon, deleteIcon, addIcon;
            public EditText editText;

            /**
             * In edit mode every unselected row except All shows a delete icon. Outside edit mode
             * the icons and input are hidden and the text shown. The selected row uses the
             * selected color.
             */
            public void bindItem(GradeBean2.GradeItem item, int position) {
                this.item = item;
                this.position = position;

                textView.setText(item.value);
                if (isEditMode && selectedPosition != position && !TextUtils.equals("id_all", this.item.key)) {
                    deleteIcon.setVisibility(View.VISIBLE);
                } else {
                    deleteIcon.setVisibility(View.GONE);
                    editText.setVisibility(View.GONE);
                    addIcon.setVisibility(View.GONE);
                    labelIcon.setVisibility(View.GONE);
                    textView.setVisibility(View.VISIBLE);
                }

                boolean isSelected = selectedPosition == position;
                this.itemView.setSelected(isSelected);
                textView.setTextColor(context.getColor(isSelected ? ColorIds.labelSelected : ColorIds.labelNormal));

                // 选中“自定义”且不在编辑状态时显示输入框，否则显示普通样式
                if (this.item.key.equals("id_custom")) {
                    if (isSelected && !isEditMode) {
                        labelIcon.setVisibility(View.GONE);
                        textView.setVisibility(View.GONE);
                        editText.setVisibility(View.VISIBLE);
                        editText.requestFocus();
                        addIcon.setVisibility(View.VISIBLE);
                        addIcon.setSelected(editText.getText().length() > 0);
                    } else {
                        showSelectedState();
                    }
                }

            }

            public LabelViewHolder(View itemView) {
                super(itemView);

                textView = itemView.findViewById(ViewIds.labelText);
                labelIcon = itemView.findViewById(ViewIds.labelIcon);
                deleteIcon = itemView.findViewById(ViewIds.labelDelete);
                addIcon = itemView.findViewById(ViewIds.labelAdd);
                editText = itemView.findViewById(ViewIds.labelInput);

                // Taps are ignored in edit mode. Selecting the custom row only opens the input and
                // records nothing. All records "id_all", so the next flush removes that category,
                // and any other row records its value under its category. position and item come
                // from the row's last bind.
                itemView.setOnClickListener((__) -> {
                    // 编辑状态下点击选中 无效
                    if (isEditMode) {
                        return;
                    }
                    selectedPosition = position;
                    notifyDataSetChanged();
                    if (TextUtils.equals("id_custom", item.key)) {
                        return;
                    }
                    if (TextUtils.equals("id_all", item.key)) {
                        selectedFilters.put(item.label, item.key);
                    } else {
                        selectedFilters.put(item.label, item.value);
                    }
                });

                editText.addTextChangedListener((SimpleTextWatcher) (editable) -> {
                    addIcon.setSelected(editable.length() > 0);
                });

                // The category is removed from the current record before the confirmation dialog
                // opens, so it stays removed even if the user cancels.
                deleteIcon.setOnClickListener((__) -> {
                    MapStateCache.removeRecordKey(index, this.item.label);
                    showDeleteDialog(this.item.key);
                });
                // Acts only when the add icon is enabled, that is when the input is non-empty. It
                // closes the input afterwards unless validation rejects the text.
                addIcon.setOnClickListener((__) -> {
                    if (addIcon.isSelected()) {
                        // 添加标签函数
                        String str = editText.getText().toString().trim();
                        // Accepts 1 to 32 characters made of ASCII letters, digits or CJK
                        // ideographs in U+4E00 to U+9FA5; "ab_1" is rejected for its underscore.
                        Pattern pattern = Pattern.compile("^[a-zA-Z0-9\u4E00-\u9FA5]{1,32}+$");
                        if (!pattern.matcher(str).find()) {
                            AppUtils.showToast(activity, "输入应只包含数字、汉字或字母，请重试");
                            return;
                        }
                        // 是否重复
                        for (GradeBean2.GradeItem data : items) {
                            if (TextUtils.equals(str, data.value)) {
                                AppUtils.showToast(activity, "已有相同标签，请检查输入并重试");
                                return;
                            }
                        }
                        addLabel(str, this.item);
                    }
                    showSelectedState();
                });
            }

            public final void showSelectedState() {
                deleteIcon.setVisibility(View.GONE);
                editText.setVisibility(View.GONE);
                addIcon.setVisibility(View.GONE);
                labelIcon.setVisibility(View.VISIBLE);
                textView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Returns null when nothing is selected; refreshQuestion and applyFilter depend on that.
         */
        public GradeBean2.GradeItem getSelectedItem() {
            if (selectedPosition == -1) {
                return null;
            }
            return items.get(selectedPosition);
        }

        @Override
        public LabelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.itemErrorLabel, parent, false);
            return new LabelViewHolder(view);
        }

        @Override
        public void onBindViewHolder(LabelViewHolder holder, int position) {
            GradeBean2.GradeItem item = items.get(position);
            holder.bindItem(item, position);
        }

        /**
         * Passes no initial value, so a selection survives only when there is no All row and the
         * old choice's value is still in the new list.
         */
        public void setItems(List<GradeBean2.GradeItem> items, boolean withAllOption, boolean withCustomOption) {
            setItemsWithSelection(items, withAllOption, withCustomOption, "");
        }

        /**
         * 可在开头加入“全部”项、在末尾加入“自定义”项，并按 initValue 选中
         *
         * @param items 数据
         */
        @SuppressLint("NotifyDataSetChanged")
        public void setItemsWithSelection(List<GradeBean2.GradeItem> items, boolean withAllOption, boolean withCustomOption, String initValue) {
            // A reload keeps a choice by its value; its old position may point at another row or past the end.
            String keptValue = selectedPosition >= 0 && selectedPosition < this.items.size()
                    ? this.items.get(selectedPosition).value : null;
            this.items.clear();
            selectedPosition = -1;

            this.hasAllOption = withAllOption;
            this.hasCustomOption = withCustomOption;

            // With an All row it starts selected at 0, but an initValue overrides that. For items
            // [A, B] with All, Custom and initValue "B", the list becomes [All, A, B, Custom] with
            // 2 selected; an initValue not in the list gives -1, so not even All is selected.
            if (withAllOption) {
                this.items.add(allItem());
                selectedPosition = 0;
            }

            this.items.addAll(items);

            if (hasCustomOption) {
                this.items.add(customItem());
            }

            if (!TextUtils.isEmpty(initValue)) {
                selectedPosition = findItemIndex(initValue);
            } else if (!withAllOption && keptValue != null) {
                selectedPosition = findItemIndex(keptValue);
            }
            notifyDataSetChanged();
        }

        /**
         * Matches on display value, not key, so the argument is a label text.
         * Returns the first match, or -1.
         */
        public final int findItemIndex(String value) {
            Log.d("TAG", "findIndex: " + value + "-------------> ");
            for (int i = 0; i < items.size(); i++) {
                GradeBean2.GradeItem item = items.get(i);
                if (TextUtils.equals(item.value, value)) {
                    Log.d("TAG", "findIndex: " + value + "-------------> " + i);
                    return i;
                }
            }
            return -1;
        }

        /**
         * Rebinds every row so delete icons and the custom input reflect the new mode.
         */
        public void setEditMode(boolean editMode) {
            isEditMode = editMode;
            notifyDataSetChanged();
        }
    }

    /**
     * Overrides both default rows so All and Custom carry "errorsource", the key their taps store
     * under.
     */
    public class ErrorSourceAdapter extends LabelAdapter {
        @Override
        public GradeBean2.GradeItem allItem() {
            return new GradeBean2.GradeItem("id_all", "全部", "errorsource");
        }

        @Override
        public GradeBean2.GradeItem customItem() {
            return new GradeBean2.GradeItem("id_custom", "自定义", "errorsource");
        }
    }

    /**
     * The All and Custom rows carry "knowledgemodule".
     */
    public class KnowledgeModuleAdapter extends LabelAdapter {
        @Override
        public GradeBean2.GradeItem allItem() {
            return new GradeBean2.GradeItem("id_all", "全部", "knowledgemodule");
        }

        @Override
        public GradeBean2.GradeItem customItem() {
            return new GradeBean2.GradeItem("id_custom", "自定义", "knowledgemodule");
        }
    }

    /**
     * The All and Custom rows carry "topictype".
     */
    public class TopicTypeAdapter extends LabelAdapter {
        @Override
        public GradeBean2.GradeItem allItem() {
            return new GradeBean2.GradeItem("id_all", "全部", "topictype");
        }

        @Override
        public GradeBean2.GradeItem customItem() {
            return new GradeBean2.GradeItem("id_custom", "自定义", "topictype");
        }
    }

    /**
     * Overrides only the All row; applyLabelData never adds a custom row to the grade list.
     */
    public class GradeAdapter extends LabelAdapter {
        @Override
        public GradeBean2.GradeItem allItem() {
            return new GradeBean2.GradeItem("id_all", "全部", "grade");
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessageEvent(ReservedHolder task) {
        throw null;
    }

}
