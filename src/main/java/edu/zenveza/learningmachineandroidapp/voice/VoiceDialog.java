/*
 * Shows a full-screen assistant dialog where the user types or dictates a question, posts it to
 * the interactive-sessions endpoint, and lists the answers in a RecyclerView that can be read
 * aloud at a chosen speed. showAskDialog builds the views and listeners, checks the microphone
 * permission and loads up to 20 history entries. Each question goes through getAsk: beginAsk
 * disables input, a placeholder bubble is kept in mPendingAsk, and the request is posted. A
 * status-1 reply triggers one follow-up GET through reAsk. The success and failure branches end in
 * finishAsk, which sets the shared hasAskResult flag back to true, re-enables the buttons, and
 * either keeps the filled bubble or removes the placeholder and shows an error.
 */
package edu.zenveza.learningmachineandroidapp.voice;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvirix.common.CommonData.Discipline;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import edu.zenveza.learningmachineandroidapp.word.R;

import app.cache.FullScreenDialog;
import app.util.AppUtils;
import app.ui.loading.LoadingDialog;
import common.permission.request.PermissionRequester;

import app.net.v3.V3ApiClient;

import app.update.PopupHelper;
import app.core.update.guard.Channel;
import app.core.update.guard.ChannelGuard;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 语音助手 弹窗
 */
public class VoiceDialog {

    /**
     * The main dialog. canTouchUi requires it to be non-null and showing before any view is
     * touched.
     */
    private FullScreenDialog dialogAsk;
    private boolean isSpeaking;
    /**
     * Animated loading GIF. beginAsk shows it while a question is in flight, and finishAsk and the
     * handler hide it again.
     */
    private ImageView gitImg;
    /**
     * Send button. Its clickable state is turned off in beginAsk and back on in finishAsk.
     */
    private TextView find;
    private RecyclerView mRvMsg;
    private TextView mTvChatEmpty;
    private VoiceDialogAdapter dialogAdapter;
    /**
     * Created anew by each showAskDialog call. The cancel listener clears its queue and sets it to
     * null.
     */
    private MyHandler handler;
    private boolean isNewMsg;
    private Activity activity;
    private String mSpeakContent;
    private boolean isStop;
    /**
     * False only between beginAsk and finishAsk. The send, dictation and retry paths return early
     * while it is false, so only one question is in flight at a time.
     */
    private volatile boolean hasAskResult = true;
    /**
     * Set from the permission check in showAskDialog and from requestVoicePermission. It gates
     * both dictation and read-aloud.
     */
    private boolean hasVoicePermission = false;

    /**
     * Passed to the TTS init in showAskDialog and changed by the speed popup to 60, 35 or 15. The
     * field keeps its value across dialog openings.
     */
    private int speed = 35; //默认语速中

    private ImageView mVoiceBtn;
    private FullScreenDialog mPermissionExplainDialog;//申请麦克风权限说明弹窗
    private PopupHelper mPopUpWindow;
    private TextView mTvAskError;
    private TextView mTvAskRetry;
    /**
     * The most recent question text. The retry button resends it.
     */
    private String mLastAskText;
    /** 正在请求中的「待回答」气泡，失败时移除以免空白 */
    private VoiceDialogBean mPendingAsk;

    public VoiceDialog(Activity activity) {
        this.activity = activity;
    }


    /**
     * Runs on the activity's main looper and reaches the activity only through a weak reference. A
     * message is dropped when the dialog is no longer showing or the activity has been collected.
     */
    public class MyHandler extends Handler {
        private final WeakReference<Activity> content;

        private MyHandler(@NonNull Activity activity) {
            super(activity.getMainLooper());
            content = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            Activity activity = content.get();
            if (dialogAsk.isShowing() && activity != null) {
                String speak = (String) msg.obj;
                // Every handled message first hides the loading GIF and makes the send button
                // clickable again, before acting on its what code.
                gitImg.setVisibility(View.GONE);
                find.setClickable(true);
                switch (msg.what) {
                    // What 0 creates a LoadingDialog, what 1 toasts msg.obj, and what 2 appends a
                    // new empty bean and scrolls to the last row.
                    case 0:
                        new LoadingDialog(activity);
                        break;
                    case 1:
                        AppUtils.showToast(activity, speak);
                        break;
                    case 2:
                        String value = (String) msg.obj;
                        VoiceDialogBean voiceDialogBean = new VoiceDialogBean();
                        dialogAdapter.getMData().add(voiceDialogBean);
                        mRvMsg.scrollToPosition(mRvMsg.getAdapter().getItemCount() - 1);

                        break;

                }

            }
        }
    }

    /**
     * Resets hasAskResult and mPendingAsk on each call, so a new dialog does not start in the busy
     * state or carry a placeholder from an earlier one.
     */
    public void showAskDialog() {
        SpeechUtil.init(activity);
        hasAskResult = true;
        mPendingAsk = null;
        handler = new MyHandler(activity);

        dialogAsk = new FullScreenDialog(activity,
                R.style.mydialog);
        dialogAsk.setContentView(R.layout.dialog_ask);
        EditText input = dialogAsk.findViewById(R.id.user_text);
        // Returning true for IME_ACTION_SEND consumes the keyboard's send action. The question
        // itself is sent only by the find button.
        input.setOnEditorActionListener((textView, i, keyEvent) -> i == EditorInfo.IME_ACTION_SEND);
        ImageView voice = dialogAsk.findViewById(R.id.voice);
        mVoiceBtn = voice;
        find = dialogAsk.findViewById(R.id.find);
        ViewGroup cl_speed = dialogAsk.findViewById(R.id.cl_speed);
        ImageView iv_speed = dialogAsk.findViewById(R.id.iv_speed);
        mRvMsg = dialogAsk.findViewById(R.id.sv_voice);
        // The adapter starts with an empty list. getAskHistory later replaces it through setData.
        dialogAdapter = new VoiceDialogAdapter(activity,
                new ArrayList<>(), R.layout.dialog_ask_item);
        dialogAdapter.setActivity(activity);
        dialogAdapter.setRecyclerView(mRvMsg);
        mRvMsg.setLayoutManager(new LinearLayoutManager(activity));
        mRvMsg.setAdapter(dialogAdapter);

        mTvChatEmpty = dialogAsk.findViewById(R.id.tv_chat_empty);
        // Keeps the empty-chat hint in sync when items are added, removed or reset.
        // notifyItemChanged does not change the count, and it fires none of these three callbacks.
        dialogAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                updateChatEmptyState();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                updateChatEmptyState();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                updateChatEmptyState();
            }
        });
        // The observer only reacts to later changes, so the hint is set once here for the initial
        // empty list.
        updateChatEmptyState();

        //初始化TTS，语速为当前 speed
        AltemexSpeechUtil.init(activity, 50, speed);
        ImageView speak = dialogAsk.findViewById(R.id.speak);
        gitImg = dialogAsk.findViewById(R.id.git_img);
        mTvAskError = dialogAsk.findViewById(R.id.tv_ask_error);
        mTvAskRetry = dialogAsk.findViewById(R.id.btn_ask_retry);
        // The retry view may be absent from the layout. When present, it resends mLastAskText only
        // while the UI is alive and no request is pending. It clears the error line first.
        if (mTvAskRetry != null) {
            mTvAskRetry.setOnClickListener(v -> {
                if (!canTouchUi() || TextUtils.isEmpty(mLastAskText) || !hasAskResult) {
                    return;
                }
                String lastQuestion = mLastAskText;
                showAskError("", false);
                getAsk(lastQuestion);
            });
        }
        ImageView back = dialogAsk.findViewById(edu.zenveza.learningmachineandroidapp.mine.R.id.btn_dialog_back);
        /*
设置过滤器：用正则表达式拒绝包含中文字符的输入
         */
        input.setFilters(new InputFilter[]{new RegexInputFilter("[^\\u4e00-\\u9fa5]*")});


        // One listener serves the voice, send, read-aloud and back views and branches on the
        // clicked view's id.
        View.OnClickListener onClickListener = v -> {
            Log.e("requestVoicePermission", "麦克风权限" + (hasVoicePermission ? "已获取" : "被拒绝"));
            int id = v.getId();
            if (id == voice.getId()) {
                //语音输入
                //判断是否有麦克风权限并设置相应操作
                if (hasVoicePermission) {
                    // Dictation is ignored while a question is in flight, the same guard the send
                    // button uses.
                    if (!hasAskResult) {
                        return;
                    }
                    // Callbacks can arrive after the dialog closed, so each one checks canTouchUi
                    // first. A cancel error only resets the button. A network error shows the wifi
                    // hint, and any other error shows the empty-voice text. A non-blank result
                    // goes straight to getAsk without passing through the input box.
                    SpeechUtil.startDictation(new SpeechUtil.SpeechCallback() {
                        @Override
                        public void dictationError(int errorCode, @NonNull String errorMessage) {
                            if (!canTouchUi()) {
                                return;
                            }
                            mVoiceBtn.setSelected(false);
                            if (SpeechUtil.isCancelSpeechError(errorCode)) {
                                return;
                            }
                            showAskError(activity.getString(
                                    SpeechUtil.isNetworkSpeechError(errorCode)
                                            ? edu.zenveza.learningmachineandroidapp.mine.R.string.wifi_hint
                                            : edu.zenveza.learningmachineandroidapp.mine.R.string.ask_voice_empty));
                        }

                        @Override
                        public void dictationResults(@NonNull String resultStr) {
                            if (!canTouchUi()) {
                                return;
                            }
                            mVoiceBtn.setSelected(false);
                            if (resultStr == null || resultStr.trim().isEmpty()) {
                                showAskError(activity.getString(edu.zenveza.learningmachineandroidapp.mine.R.string.ask_voice_empty));
                                return;
                            }
                            getAsk(resultStr);
                        }
                    });
                    // Marks the voice button as listening. The dictation callbacks and finishAsk
                    // clear the mark.
                    voice.setSelected(true);

                } else {
                    AppUtils.showToast(activity, "麦克风权限申请失败，请进入设置->应用->权限管理进行权限设置!");
                }

            } else if (id == find.getId()) {
                //查找
                if (!hasAskResult) {
                    return;
                }
                // The text is trimmed, so input made only of spaces counts as empty and shows a
                // toast instead of a request.
                String question = input.getText().toString().trim();
                if (TextUtils.isEmpty(question)) {
                    AppUtils.showToast(activity, "输入问题为空，请检查输入");
                } else {
                    // The keyboard is hidden only when some view in the dialog holds focus, then
                    // the question is sent.
                    if (dialogAsk.getCurrentFocus() != null) {
                        InputMethodManager inputMethodManager = (InputMethodManager) dialogAsk.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);      //强制隐藏键盘
                    }
                    getAsk(question);
                }

            } else if (id == speak.getId()) {
                //语音朗读
                if (!hasVoicePermission) {
                    AppUtils.showToast(activity, "麦克风权限申请失败，请进入设置->应用->权限管理进行权限设置!");
                    return;
                }

                // Read-aloud always uses the last item in the list, which after an answer is the
                // newest reply.
                int size = dialogAdapter.getMData().size();
                if (size == 0) {
                    return;
                }
                VoiceDialogBean data = dialogAdapter.getMData().get(size - 1);
                String mSpeakContent = data.getOriginalAnswerText();

                // An empty answer does nothing. Otherwise the player status decides the action: -1
                // and 4 start playing the text from the start, 3 and 6 pause, 5 resumes, and any
                // other status is ignored.
                if (!mSpeakContent.isEmpty()) {
                    //根据播放状态切换：开始、暂停或继续朗读
                    if (AltemexSpeechUtil.getPlayStatus() == -1) {
                        AltemexSpeechUtil.playTTS(mSpeakContent, false);

                    } else if (AltemexSpeechUtil.getPlayStatus() == 3 || AltemexSpeechUtil.getPlayStatus() == 6) {
                        AltemexSpeechUtil.pause();

                    } else if (AltemexSpeechUtil.getPlayStatus() == 4) {
                        AltemexSpeechUtil.playTTS(mSpeakContent, false);

                    } else if (AltemexSpeechUtil.getPlayStatus() == 5) {
                        AltemexSpeechUtil.resume();

                    }
                }

            } else if (id == edu.zenveza.learningmachineandroidapp.mine.R.id.btn_dialog_back) {
                // cancel rather than dismiss, so the cancel listener reports usage time before the
                // dismiss listener releases speech resources.
                dialogAsk.cancel();

            }
        };

        voice.setOnClickListener(onClickListener);
        find.setOnClickListener(onClickListener);
        speak.setOnClickListener(onClickListener);
        back.setOnClickListener(onClickListener);

        // 记录进入的时间
        long startTime = System.currentTimeMillis();
        //设置窗口大小
        WindowManager.LayoutParams layoutParams = dialogAsk.getWindow().getAttributes();
        // The window takes 70% of the screen width and 80% of the height. For example, a 1920×1200
        // screen gives 1344×960.
        layoutParams.width = (int) (AppUtils.getScreenWidth(activity) * 0.7);
        layoutParams.height = (int) (AppUtils.getScreenHeight(activity) * 0.8);
        dialogAsk.getWindow().setAttributes(layoutParams);
        // 取消时记录时间，并发送时间给服务器
        dialogAsk.setOnCancelListener(
                dia -> {
                    // 发送请求
                    sendVoiceTime(startTime);
                    // Runs on cancel only. The time report above uses the startTime captured when
                    // the dialog was built.
                    voice.setSelected(false);
                    input.requestFocus();
                    input.setSelection(input.getText().length());
                    if (SpeechUtil.isSpeaking()) {
                        SpeechUtil.stopVoiceBroadcast();
                    }
                    if (handler != null) {
                        // Clearing queued messages and dropping the handler keeps pending messages
                        // from updating the closed dialog.
                        handler.removeCallbacksAndMessages(null);
                        handler = null;
                    }
                }
        );
        // Runs on every close, cancel included. It destroys the TTS engine that showAskDialog
        // initialises, so reopening calls init again.
        dialogAsk.setOnDismissListener(dialog -> {
            SpeechUtil.stopVoiceBroadcast();
            AltemexSpeechUtil.destroy();
        });

        // The permission check runs after show, so the explanation dialog opens over the ask
        // dialog.
        dialogAsk.show();
        //判断是否有麦克风权限
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            //没有录音权限
            hasVoicePermission = false;
            showPermissionExplainDialog();
        } else {
            //已经有录音权限
            hasVoicePermission = true;

        }

        cl_speed.setOnClickListener(v -> {
            //显示语速
            showPopUpWindow(cl_speed, iv_speed);

        });


        // The history load is asynchronous. A question sent before it returns survives because
        // getAskHistory re-appends mPendingAsk after replacing the list.
        getAskHistory();

    }


    /**
     * The hint is shown when the adapter or its list is null or empty. It is skipped before the
     * hint view exists.
     */
    private void updateChatEmptyState() {
        if (mTvChatEmpty == null) {
            return;
        }
        boolean empty = dialogAdapter == null
                || dialogAdapter.getMData() == null
                || dialogAdapter.getMData().isEmpty();
        mTvChatEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
    }


    /**
     * Merges a recognition result into an EditText. An empty result writes a placeholder if the
     * box is empty, otherwise it toasts. A non-empty result fills an empty box, or asks whether to
     * replace the old text. Choosing No joins them with a comma: old "hello" plus result "world"
     * gives "hello,world". The return value is always true.
     */
    private boolean voice2StringShow(EditText editText, String result) {
        String oldText = editText.getText().toString();

        if (TextUtils.isEmpty(result)) {
            if (TextUtils.isEmpty(oldText)) {
                editText.setText("当前没有讲话哦！");
                editText.requestFocus();
                editText.setSelection(editText.getText().toString().length());
            } else {
                AppUtils.showToast(activity, "当前没有讲话哦！");
            }

        } else {
            //识别不为空时
            //判断原来的编辑框是否有文字
            if (TextUtils.isEmpty(oldText)) {
                //原来无字  直接设置
                editText.setText(result);
                editText.requestFocus();
                editText.setSelection(result.length());
            } else {
                //原来有字

                //进行弹框显示
                new AlertDialog.Builder(activity)
                        .setTitle("提示")
                        .setMessage("是否需要删除原有内容")
                        .setCancelable(false)
                        .setPositiveButton("是", (dialogInterface, i) -> {
                            editText.setText(result);
                            editText.requestFocus();
                            editText.setSelection(result.length());
                            dialogInterface.dismiss();
                        })
                        .setNegativeButton("否", (dialogInterface, i) -> {
                            editText.setText(oldText + "," + result);
                            editText.setSelection(editText.getText().toString().length());
                            dialogInterface.dismiss();
                        }).create().show();
            }
        }
        return true;
    }


    // 过滤器
    public static class RegexInputFilter implements InputFilter {

        /**
         * The whole-string pattern that inserted text must match in full.
         */
        private final String regexPattern;

        public RegexInputFilter(String regexPattern) {
            this.regexPattern = regexPattern;
        }

        /**
         * Tests the entire source text, not just the start-to-end slice. Returning "" drops the
         * insertion, and null keeps it unchanged. With the pattern set in showAskDialog, pasting
         * "ab中" is rejected as a whole, while "abc" is accepted.
         */
        @Nullable
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            if (!source.toString().matches(regexPattern)) {
                return "";
            }
            return null;
        }
    }

    /**
     * 发送语音使用时长
     *
     * @param startTime 进入弹窗的时间
     */
    private void sendVoiceTime(long startTime) {
        // Posts the time spent in the dialog as whole seconds, using integer division: 95,400 ms
        // gives 95. The success reply is ignored, a failure is only logged, and a JSON build error
        // skips the request.
        try {
            JSONObject object = new JSONObject();
            object.put("subject", Discipline.getSubject());
            object.put("businessDiversion", "personal");
            object.put("correctduration", (System.currentTimeMillis() - startTime) / 1000);

            V3ApiClient.postAsync(activity, "/uni/v3/edu/learning-situation/record", object, new V3ApiClient.ResponseCallback() {
                @Override
                public void onSuccess(Object response) {
                }

                @Override
                public void onFailure(int code, String msg) {
                    Log.e("请求发送失败", "");
                }
            });
        } catch (JSONException e) {
            Log.e("SampleTutor", "exception", e);
        }
    }


    /**
     * The order matters. beginAsk disables input first. A placeholder bean is appended, then
     * onSend is called, and whichever item is last afterwards becomes mPendingAsk. The answer is
     * later written into that last slot, or the bubble is removed on failure.
     */
    private void getAsk(String question) {
        mLastAskText = question;
        beginAsk();
        dialogAdapter.getMData().add(new VoiceDialogBean());
        dialogAdapter.onSend(question);
        mPendingAsk = dialogAdapter.getMData().get(dialogAdapter.getItemCount() - 1);

        // The server sees the question with a fixed English-answer instruction in front of it,
        // while the list shows the user's original text.
        String question2 = "please give me english answer : " + question;

        JSONObject askContent = getAskContent(question2);
        // A null body means the JSON could not be built. It ends the ask as failure code -1
        // without a request.
        if (askContent == null) {
            finishAsk(false, -1, null);
            return;
        }
        V3ApiClient.postAsync(activity, "/uni/v3/edu/interactive-sessions/ask", askContent, new V3ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(Object response) {
                // The reply is handled on the UI thread because it edits the adapter list and
                // views.
                activity.runOnUiThread(() -> {
                    if (!(response instanceof JSONObject)) {
                        finishAsk(false, -1, null);
                        return;
                    }
                    VoiceDialogBean voiceDialogBean = new Gson().fromJson(response.toString(), VoiceDialogBean.class);

                    // Status 0 replaces the last list item with the parsed answer, relying on the
                    // pending bubble still being last. Status 1 polls once more through reAsk with
                    // the returned id. Any other status fails with code -1.
                    if (voiceDialogBean.getStatus() == 0) {
                        if (canTouchUi()) {
                            dialogAdapter.getMData().set(dialogAdapter.getItemCount() - 1, voiceDialogBean);
                            dialogAdapter.notifyItemChanged(dialogAdapter.getItemCount() - 1);
                            mRvMsg.scrollToPosition(dialogAdapter.getItemCount() - 1);
                        }
                        finishAsk(true, 0, null);

                    } else if (voiceDialogBean.getStatus() == 1) {
                        reAsk(voiceDialogBean.getId());

                    } else {
                        finishAsk(false, -1, null);
                    }

                });

            }

            @Override
            public void onFailure(int code, String msg) {
                // No thread switch is needed here, because finishAsk posts its UI work to the UI
                // thread itself.
                finishAsk(false, code, msg);
            }
        });
    }

    /**
     * 请求完成（成功/失败/取消）时恢复输入与图标状态，并记录是否可发送下一条问题
     */
    private void finishAsk(boolean success, int code, @Nullable String msg) {
        // The flag is reset before the UI check, so a later question is allowed even if the dialog
        // has already gone.
        hasAskResult = true;
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            if (!canTouchUi()) {
                return;
            }
            gitImg.setVisibility(View.GONE);
            find.setClickable(true);
            mVoiceBtn.setClickable(true);
            mVoiceBtn.setSelected(false);
            if (success) {
                mPendingAsk = null;
            } else {
                // Code 4021 shows the trial-expired prompt and 4022 the quota prompt. Both remove
                // the placeholder and show no inline error or retry.
                if (code == 4021 || code == 4022) {
                    if (code == 4021) {
                        ChannelGuard.showTrialExpired(activity, Channel.AITALK);
                    } else {
                        ChannelGuard.showQuotaExceeded(activity, Channel.AITALK);
                    }
                    removePendingAskBubble();
                    return;
                }
                // Only transport and server errors offer retry. Code 503 shows the
                // service-unavailable text with retry, while code 400 with message "bad" shows
                // "bad" without retry.
                boolean retryable = isNonBusinessError(code);
                showAskError(resolveFailText(code, msg), retryable);
                removePendingAskBubble();
            }
        });
    }

    /**
     * True for -1, for 5000, and for any code from 500 through 599.
     */
    private boolean isNonBusinessError(int code) {
        return code == -1 || code == 5000
                || (code >= 500 && code <= 599);
    }

    /** 发起新请求：隐藏旧错误，并在请求期间禁用发送与语音按钮 */
    private void beginAsk() {
        // Returns without disabling anything when the UI is gone or the AITALK channel is blocked.
        // Otherwise each ask is counted with recordUsage before hasAskResult turns false.
        if (!canTouchUi()) {
            return;
        }
        if (ChannelGuard.isBlocked(activity, Channel.AITALK, null)) {
            return;
        }
        ChannelGuard.recordUsage(activity, Channel.AITALK);
        hasAskResult = false;
        mTvAskError.setVisibility(View.GONE);
        mTvAskError.setText("");
        if (mTvAskRetry != null) {
            mTvAskRetry.setVisibility(View.GONE);
        }
        // Starts the loading GIF in gitImg. finishAsk hides it again.
        Glide.with(activity).asGif().load(R.drawable.pingceji).into(gitImg);
        gitImg.setVisibility(View.VISIBLE);
        find.setClickable(false);
        mVoiceBtn.setClickable(false);
        // Clears the speech pause flag, so a new ask does not start in a paused state.
        SpeechUtil.isPauseStatus = false;
    }

    /**
     * The one-argument form never shows the retry button.
     */
    private void showAskError(@Nullable String message) {
        showAskError(message, false);
    }


    /**
     * @param allowRetry 网络/服务等可重试错误为 true；业务错误为 false
     */
    private void showAskError(@Nullable String message, boolean allowRetry) {
        // Posts to the UI thread, so it can be called from network callbacks. A null or empty
        // message hides the error line, and the retry button follows allowRetry.
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            if (!canTouchUi()) {
                return;
            }
            mTvAskError.setText(message);
            mTvAskError.setVisibility(message == null || message.isEmpty()
                    ? View.GONE : View.VISIBLE);
            if (mTvAskRetry != null) {
                mTvAskRetry.setVisibility(allowRetry ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * True only when the activity is alive and the dialog is showing. The view fields are also
     * checked, because they stay null until showAskDialog has run.
     */
    private boolean canTouchUi() {
        return activity != null
                && !activity.isDestroyed()
                && !activity.isFinishing()
                && dialogAsk != null
                && dialogAsk.isShowing()
                && gitImg != null
                && find != null
                && mVoiceBtn != null
                && mTvAskError != null;
    }

    /** 将服务端/网络错误映射为界面文案 */
    private String resolveFailText(int code, @Nullable String serverMsg) {
        // Code -1 maps to the wifi hint, and 5000 or any 5xx to service-unavailable. Any other
        // code uses the trimmed server message, falling back to the generic failure text when it
        // is blank. For example, code 4000 with "  quota  " gives "quota".
        if (code == -1) {
            return activity.getString(edu.zenveza.learningmachineandroidapp.mine.R.string.wifi_hint);
        }
        if (code == 5000
                || (code >= 500 && code <= 599)) {
            return activity.getString(edu.zenveza.learningmachineandroidapp.mine.R.string.ask_service_unavailable);
        }
        String trimmed = serverMsg == null ? "" : serverMsg.trim();
        return trimmed.isEmpty() ? activity.getString(edu.zenveza.learningmachineandroidapp.mine.R.string.ask_answer_failed) : trimmed;
    }

    /** 请求失败时移除空白「待回答」气泡 */
    private void removePendingAskBubble() {
        // Finds the bubble by reference with ==, so another bean with the same content is never
        // removed. notifyItemRemoved also updates the empty hint through the observer. mPendingAsk
        // is cleared even when the bubble is no longer in the list.
        if (mPendingAsk == null || dialogAdapter == null) {
            return;
        }
        int index = -1;
        for (int i = 0; i < dialogAdapter.getMData().size(); i++) {
            if (dialogAdapter.getMData().get(i) == mPendingAsk) {
                index = i;
                break;
            }
        }
        if (index >= 0) {
            dialogAdapter.getMData().remove(index);
            dialogAdapter.notifyItemRemoved(index);
            if (mRvMsg != null) {
                mRvMsg.scrollToPosition(dialogAdapter.getItemCount() - 1);
            }
        }
        mPendingAsk = null;
    }

    /**
     * Fetches the answer by session id. A reply still at status 1 ends as failure -1. Any other
     * status is written into the last list item as the answer and ends as success.
     */
    private void reAsk(String uuid) {
        V3ApiClient.getAsync(activity, "/uni/v3/edu/interactive-sessions/" + uuid + "/ask", new V3ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(Object response) {
                activity.runOnUiThread(() -> {
                    if (!(response instanceof JSONObject)) {
                        finishAsk(false, -1, null);
                        return;
                    }
                    VoiceDialogBean voiceDialogBean = new Gson().fromJson(response.toString(), VoiceDialogBean.class);
                    if (voiceDialogBean.getStatus() == 1) {
                        finishAsk(false, -1, null);
                        return;
                    }
                    if (canTouchUi()) {
                        dialogAdapter.getMData().set(dialogAdapter.getItemCount() - 1, voiceDialogBean);

                        dialogAdapter.notifyItemChanged(dialogAdapter.getItemCount() - 1);
                        mRvMsg.scrollToPosition(dialogAdapter.getItemCount() - 1);
                    }
                    finishAsk(true, 0, null);

                });
            }

            @Override
            public void onFailure(int code, String msg) {
                finishAsk(false, code, msg);
            }
        });
    }

    private void updateAsk(VoiceDialogBean voiceDialogBean) {
    }

    /**
     * Wraps the text as the userQuestion field. Returns null only when JSONObject.put throws.
     */
    private JSONObject getAskContent(String question) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("userQuestion", question);
            return jsonObject;

        } catch (JSONException e) {
            return null;
        }

    }

    /**
     * 获取问答历史记录
     */
    private void getAskHistory() {
        // Requests the first page of 20 sessions. A reply without an items key leaves the list
        // unchanged but still scrolls to the bottom.
        V3ApiClient.getAsync(activity, "/uni/v3/edu/interactive-sessions?pageIndex=0&pageSize=20", new V3ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(Object response) {
                activity.runOnUiThread(() -> {
                    try {
                        if (response instanceof JSONObject) {
                            JSONObject obj = (JSONObject) response;
                            if (obj.has("items")) {
                                JSONArray items = obj.getJSONArray("items");
                                ArrayList<VoiceDialogBean> askHistoryBeans = new ArrayList<>();
                                Gson gson = new Gson();
                                for (int i = 0; i < items.length(); i++) {
                                    askHistoryBeans.add(gson.fromJson(String.valueOf(items.get(i)), VoiceDialogBean.class));

                                }
                                // Replaces the whole list, which drops any placeholder added
                                // before the history arrived. The next step restores it.
                                dialogAdapter.setData(askHistoryBeans);
                                if (mPendingAsk != null) {
                                    // After setData's sort, so the pending bubble stays last, where the answer is written.
                                    dialogAdapter.getMData().add(mPendingAsk);
                                    dialogAdapter.notifyItemInserted(dialogAdapter.getItemCount() - 1);
                                }
                            }
                        }
                        dialogAdapter.scrollToPositionBottom(dialogAdapter.getItemCount() - 1);

                    } catch (JSONException e) {
                        Log.e("SampleTutor", "exception", e);
                    }
                });

            }

            @Override
            public void onFailure(int code, String msg) {
                // A failure is always logged. The toast appears only when the UI is alive and no
                // question is pending, so it does not pile onto an in-flight ask.
                Log.e("VoiceDialog", "getAskHistory fail code=" + code + " msg=" + msg);
                if (activity == null || !canTouchUi() || !hasAskResult) {
                    return;
                }
                AppUtils.showToast(activity, activity.getString(edu.zenveza.learningmachineandroidapp.mine.R.string.wifi_hint));
            }
        });
    }

    /**
     * 显示弹框窗口
     *
     * @param anchorView 触发按钮
     * @param speedView  语速图标，用来设置图标
     */
    private void showPopUpWindow(View anchorView, ImageView speedView) {

        //弹框
        //自定义布局
        View contentView = LayoutInflater.from(activity).inflate(R.layout.article_popupwindow, null);
        // Fixed popup size handed to PopupHelper. It opens below the anchor, offset by -30
        // horizontally and 10 vertically.
        int width = 300;
        int height = 300;

        mPopUpWindow = new PopupHelper.Builder(activity)
                .setContentView(contentView)
                .setSize(width, height)
                .setAnimationStyle(3)
                .setFocusable(true)
                .setOutsideTouchable(false)
                .create();
        mPopUpWindow.showAsDropDown(anchorView, -30, 10);

        TextView mTv_level1 = contentView.findViewById(R.id.article_popupwindow_tv_level1);
        TextView mTv_level2 = contentView.findViewById(R.id.article_popupwindow_tv_level2);
        TextView mTv_level3 = contentView.findViewById(R.id.article_popupwindow_tv_level3);


        // Each option saves the speed, applies it to the TTS engine, stops any current playback,
        // swaps the speed icon and closes the popup. The three values are 60 for fast, 35 for
        // medium and 15 for slow.
        mTv_level1.setText("语速：快");
        mTv_level1.setOnClickListener(v -> {
            speed = 60;
            AltemexSpeechUtil.setSpeed(speed);
            AltemexSpeechUtil.stop();
            speedView.setImageResource(R.drawable.icon_dialog_ask_speed_fast);
            mPopUpWindow.dismiss();
        });
        mTv_level2.setText("语速：中");
        mTv_level2.setOnClickListener(v -> {

            speed = 35;
            AltemexSpeechUtil.setSpeed(speed);
            AltemexSpeechUtil.stop();

            speedView.setImageResource(R.drawable.icon_dialog_ask_speed_middle);
            mPopUpWindow.dismiss();
        });
        mTv_level3.setText("语速：慢");
        mTv_level3.setOnClickListener(v -> {
            speed = 15;
            AltemexSpeechUtil.setSpeed(speed);
            AltemexSpeechUtil.stop();

            speedView.setImageResource(R.drawable.icon_dialog_ask_speed_slow);
            mPopUpWindow.dismiss();
        });
    }

    /**
     * 显示申请麦克风权限说明弹窗
     */
    private void showPermissionExplainDialog() {
        // Any earlier explanation dialog is closed and discarded first, so only one is ever shown.
        if (mPermissionExplainDialog != null) {
            if (mPermissionExplainDialog.isShowing()) mPermissionExplainDialog.dismiss();
            mPermissionExplainDialog = null;
        }
        mPermissionExplainDialog = new FullScreenDialog(activity, R.style.mydialog);
        // Not cancelable, so only the two buttons close it. Cancel leaves hasVoicePermission
        // false, while submit starts the system permission request.
        mPermissionExplainDialog.setCancelable(false);
        mPermissionExplainDialog.setContentView(edu.zenveza.learningmachineandroidapp.mine.R.layout.dialog_permission_explain);
        TextView title = mPermissionExplainDialog.findViewById(edu.zenveza.learningmachineandroidapp.mine.R.id.dialog_permission_explain_tb_title);
        TextView content = mPermissionExplainDialog.findViewById(edu.zenveza.learningmachineandroidapp.mine.R.id.dialog_permission_explain_tb_content);
        title.setText("麦克风权限说明");
        content.setText(activity.getString(edu.zenveza.learningmachineandroidapp.user.R.string.app_name) + "需要通过获取麦克风权限进行语音输入和语音播报");
        View.OnClickListener onClickListener = v -> {
            if (v.getId() == edu.zenveza.learningmachineandroidapp.mine.R.id.dialog_permission_explain_tv_cancel) {
                mPermissionExplainDialog.dismiss();
            } else if (v.getId() == edu.zenveza.learningmachineandroidapp.mine.R.id.dialog_permission_explain_tv_submit) {
                mPermissionExplainDialog.dismiss();
                //去获取录音权限
                requestVoicePermission();
            }
        };
        mPermissionExplainDialog.findViewById(edu.zenveza.learningmachineandroidapp.mine.R.id.dialog_permission_explain_tv_cancel).setOnClickListener(onClickListener);
        mPermissionExplainDialog.findViewById(edu.zenveza.learningmachineandroidapp.mine.R.id.dialog_permission_explain_tv_submit).setOnClickListener(onClickListener);
        mPermissionExplainDialog.show();

    }

    /**
     * 申请麦克风权限
     */
    @SuppressLint("CheckResult")
    private void requestVoicePermission() {
        // The result updates hasVoicePermission for later taps. A denial also toasts the settings
        // hint. The value returned by subscribe is not kept.
        PermissionRequester requester = new PermissionRequester(activity);
        requester
                .request(Manifest.permission.RECORD_AUDIO)
                .subscribe(granted -> {
                    if (granted) {
                        Log.e("requestVoicePermission", "请求麦克风权限 Succeed！");
                        hasVoicePermission = true;
                    } else {
                        Log.e("requestVoicePermission", "请求麦克风权限 Failed！");
                        hasVoicePermission = false;
                        AppUtils.showToast(activity, "麦克风权限申请失败，请进入设置->应用->权限管理进行权限设置!");
                    }
                });
    }


}
