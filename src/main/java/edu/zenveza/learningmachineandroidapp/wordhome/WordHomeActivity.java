/*
 * Shows a word-learning home screen that picks one plan from a server list and switches among
 * three top cards: a plan summary, a first-detection card when there is no plan, and an error card
 * with a retry button. onCreate fixes the subject and stage on Discipline, stores a textbook
 * choice, binds the views and registers the activity as the click listener. onResume calls
 * loadPlans each time the screen returns. loadPlans fetches asynchronously and hands the result to
 * the UI thread, where onPlansLoaded sets currentPlan and then updatePlanView or showError toggles
 * the cards. onClick reads currentPlan to choose a target screen and routes by class name through
 * ActivityNavigator, so its branches reflect the last completed load.
 */
package edu.zenveza.learningmachineandroidapp.wordhome;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ralvirix.common.CommonData.Discipline;
import com.ralvirix.common.bean.WordPlanInfo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.net.v3.V3ApiClient;

import edu.zenveza.learningmachineandroidapp.word.R;

import app.update.TextbookManager;
import app.update.ActivityNavigator;

import java.util.List;

import org.json.JSONArray;

/**
 * 单词学习主页：顶部卡显示当前学习计划概要（无计划时显示识别档次卡，加载失败时显示错误卡），
 * 下方为各功能入口。
 */
public class WordHomeActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "WordHome";

    public View planCard;          // 顶部进度卡（有计划时显示）
    public View detectCard;        // 顶部「首次识别」卡（无计划时显示）
    /**
     * Shown only by showError and hidden again by updatePlanView, so a later successful load
     * replaces it.
     */
    public View errorCard;

    public TextView planNameView;
    public TextView planBookView;
    public TextView wordsCountView;
    public TextView learnedCountView;
    public TextView dateRangeView;
    public TextView versionView;

    // 当前计划：为 null 时显示空态。
    public WordPlanInfo currentPlan;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 初始化 Discipline 及教材版本
        Discipline.setSubject("english");
        Discipline.setStage("primary");
        // Saving the textbook is best effort: any exception from loading or saving is only logged,
        // so the screen still builds.
        try {
            // The textbook is loaded for the stage set just above and saved under the subject, so
            // setStage must run before this call.
            TextbookManager.saveTextbook(Discipline.getSubject(),
                    TextbookManager.loadTextbook(this, Discipline.getStage()));
        } catch (Exception e) {
            Log.i(TAG, "init textbook version skipped: " + e);
        }

        // The layout must be set before any findViewById below, or those lookups return null.
        setContentView(R.layout.activity_word_home);

        planCard = findViewById(R.id.word_home_card_plan);
        detectCard = findViewById(R.id.word_home_card_detect);
        errorCard = findViewById(R.id.word_home_card_error);
        // The retry button sits on the error card; its click reaches onClick, which calls
        // loadPlans again.
        findViewById(R.id.word_home_btn_retry).setOnClickListener(this);

        planNameView = findViewById(R.id.word_home_tv_plan_name);
        planBookView = findViewById(R.id.word_home_tv_plan_book);
        wordsCountView = findViewById(R.id.word_home_tv_words_count);
        learnedCountView = findViewById(R.id.word_home_tv_learned_count);
        dateRangeView = findViewById(R.id.word_home_tv_date_range);
        versionView = findViewById(R.id.word_home_tv_version);

        // 功能按钮点击
        findViewById(R.id.word_home_btn_continue).setOnClickListener(this);
        findViewById(R.id.word_home_btn_detect).setOnClickListener(this);
        findViewById(R.id.word_home_btn_switch_plan).setOnClickListener(this);
        findViewById(R.id.word_home_btn_new_plan).setOnClickListener(this);
        findViewById(R.id.word_home_btn_report).setOnClickListener(this);
        findViewById(R.id.word_home_ll_companion).setOnClickListener(this);
        findViewById(R.id.word_home_ll_about).setOnClickListener(this);

        // getVersionName returns an empty string on failure, so the format always gets a value.
        versionView.setText(getString(R.string.word_home_version_fmt, getVersionName()));
    }

    @Override
    public void onResume() {
        super.onResume();
        // 每次回到主页刷新计划。
        loadPlans();
    }

    /**
     * 拉取单词学习计划列表；失败时显示错误态（可重试），无计划时显示空态。
     */
    public final void loadPlans() {
        // Each callback passes its work to runOnUiThread before touching views, since views may
        // only be changed on the UI thread.
        V3ApiClient.getAsync(this, "/uni/v3/edu/word-learning-plans",
                new V3ApiClient.ResponseCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        // 仅接受 JSONArray 形式的计划列表
                        List<WordPlanInfo> plans = null;
                        // Any other payload, including null or an object, leaves plans null, which
                        // onPlansLoaded treats like an empty list and so shows the detect card.
                        if (data instanceof JSONArray) {
                            // The TypeToken keeps the generic element type, so Gson builds
                            // WordPlanInfo objects rather than untyped maps.
                            plans = new Gson().fromJson(data.toString(),
                                    new TypeToken<List<WordPlanInfo>>() {
                                    }.getType());
                        }
                        // The lambda needs an effectively final variable, and plans is reassigned
                        // above.
                        final List<WordPlanInfo> plansFinal = plans;
                        runOnUiThread(() -> onPlansLoaded(plansFinal));
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        Log.i(TAG, "loadPlans fail code=" + code + " msg=" + message);
                        // A null message makes showError fall back to the default error string.
                        runOnUiThread(() -> showError(null));
                    }

                    @Override
                    public void onFailureDetailed(int code, String message, Object data, boolean httpReceived) {
                        // 收到 HTTP 响应时按错误码给出提示：凭据失效 vs 服务端异常；否则用默认提示。
                        Log.i(TAG, "loadPlans fail code=" + code + " httpReceived=" + httpReceived + " msg=" + message);
                        // Stays null when no HTTP response arrived, which gives the default tip in
                        // showError.
                        String errorMsg = null;
                        if (httpReceived) {
                            // These four codes are treated as an expired login; any other code
                            // with a response gets the server-side message.
                            if (code == 401 || code == 403 || code == 1001 || code == 1002) {
                                errorMsg = "登录状态已失效，请重新登录后再试";
                            } else {
                                errorMsg = "服务器暂时取不到背诵计划，请稍后重试";
                            }
                        }
                        final String msgFinal = errorMsg;
                        runOnUiThread(() -> showError(msgFinal));
                    }
                });
    }

    /**
     * Uses the first plan whose active flag is set, or else the first plan in the list. For
     * example, [A inactive, B active, C active] gives B, and [A, C] both inactive gives A. A null
     * or empty list leaves currentPlan null, which shows the detect card.
     */
    public final void onPlansLoaded(List<WordPlanInfo> plans) {
        WordPlanInfo active = null;
        if (plans != null && !plans.isEmpty()) {
            for (WordPlanInfo p : plans) {
                if (p.active) {
                    active = p;
                    break;
                }
            }
            if (active == null) {
                active = plans.get(0);
            }
        }
        currentPlan = active;
        // Here empty is true exactly when currentPlan is null.
        updatePlanView(active == null);
    }

    /**
     * 通过反射打开语音陪伴对话框 {@code VoiceDialog}；模块不可用时提示。
     */
    public final void showVoiceCompanion() {
        // The class is loaded by name at run time. Any failure ends in the catch and a toast,
        // whether it is a missing class, constructor or method, or an exception thrown inside
        // showAskDialog (wrapped by reflection).
        try {
            Class<?> cls = Class.forName(
                    "edu.zenveza.learningmachineandroidapp.voice.VoiceDialog");
            Object dlg = cls.getConstructor(android.app.Activity.class).newInstance(this);
            cls.getMethod("showAskDialog").invoke(dlg);
        } catch (Exception e) {
            Log.i(TAG, "companion unavailable: " + e);
            android.widget.Toast.makeText(this,
                    R.string.word_home_companion_unavailable,
                    android.widget.Toast.LENGTH_SHORT).show();
        }
    }

    public final void updatePlanView(boolean empty) {
        // The error card is hidden first, so a reload after an error clears it.
        errorCard.setVisibility(View.GONE);
        planCard.setVisibility(empty ? View.GONE : View.VISIBLE);
        detectCard.setVisibility(empty ? View.VISIBLE : View.GONE);
        // The currentPlan check also protects direct callers that pass false while no plan is set.
        if (empty || currentPlan == null) return;

        planNameView.setText(TextUtils.isEmpty(currentPlan.name)
                ? getString(R.string.word_home_plan_default) : currentPlan.name);

        // Joins grade and press with a separator. For example, grade "3" with press "X" gives "3 ·
        // X", press alone gives "X", and neither gives the unknown-book string.
        StringBuilder book = new StringBuilder();
        if (!TextUtils.isEmpty(currentPlan.grade)) book.append(currentPlan.grade);
        if (!TextUtils.isEmpty(currentPlan.press)) {
            if (book.length() > 0) book.append(" · ");
            book.append(currentPlan.press);
        }
        planBookView.setText(book.length() == 0
                ? getString(R.string.word_home_plan_book_unknown) : book.toString());
        wordsCountView.setText(String.valueOf(currentPlan.wordsCount));
        learnedCountView.setText(String.valueOf(currentPlan.wordsMasteryCount));
        // Both dates are required. Otherwise the text is cleared so a previous plan's range does
        // not linger.
        if (!TextUtils.isEmpty(currentPlan.startDate) && !TextUtils.isEmpty(currentPlan.endDate)) {
            dateRangeView.setText(getString(R.string.word_home_date_range_fmt,
                    currentPlan.startDate, currentPlan.endDate));
        } else {
            dateRangeView.setText("");
        }
    }

    public final void showError(String msg) {
        planCard.setVisibility(View.GONE);
        detectCard.setVisibility(View.GONE);
        errorCard.setVisibility(View.VISIBLE);
        // Null-checked, so a layout without this text view still shows the error card.
        TextView tv = findViewById(R.id.word_home_tv_error);
        if (tv != null) {
            tv.setText(msg == null ? getString(R.string.word_home_error_tips) : msg);
        }
    }

    /**
     * 打开指定类名的 Activity（经 {@link ActivityNavigator#open} 路由）。
     */
    public final void openActivity(String qualifiedName) {
        // A null Bundle means the target opens with no extras.
        openActivityWithArgs(qualifiedName, null);
    }

    /** 带透传参数的 {@link #openActivity(String)}。 */
    public final void openActivityWithArgs(String qualifiedName, android.os.Bundle args) {
        ActivityNavigator.open(this, qualifiedName, args);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // getResourceEntryName throws for ids with no resource entry; the log line is then skipped
        // and the click still runs.
        try {
            Log.i(TAG, "click " + getResources().getResourceEntryName(id));
        } catch (Exception ignore) {}
        if (id == R.id.word_home_btn_continue) {
            // 有计划：进入今日计划；无计划：进入测试档次
            if (currentPlan == null) {
                openActivity("edu.zenveza.learningmachineandroidapp.wordbook.StartChallengeActivity");
            } else {
                // The plan id is passed to the next screen under the key "plan_id".
                Bundle args = new Bundle();
                args.putString("plan_id", currentPlan.id);
                openActivityWithArgs(
                        "edu.zenveza.learningmachineandroidapp.wordbook.TodayPlanActivity", args);
            }
        } else if (id == R.id.word_home_btn_report) {
            // 先把 currentPlan 写入 WordConstants，再打开 PlanDetailsActivity；无计划时提示。
            if (currentPlan == null) {
                android.widget.Toast.makeText(this, R.string.word_home_report_need_plan,
                        android.widget.Toast.LENGTH_SHORT).show();
            } else {
                // setWordPlan is a static method invoked by reflection with a null target. If it
                // fails, the failure is only logged and PlanDetailsActivity still opens.
                try {
                    Class<?> c = Class.forName(
                            "edu.zenveza.learningmachineandroidapp.wordbook.WordConstants");
                    c.getMethod("setWordPlan", WordPlanInfo.class).invoke(null, currentPlan);
                } catch (Exception e) {
                    Log.i(TAG, "setWordPlan failed: " + e);
                }
                openActivity("edu.zenveza.learningmachineandroidapp.wordbook.PlanDetailsActivity");
            }
        } else if (id == R.id.word_home_btn_retry) {
            loadPlans();
        } else if (id == R.id.word_home_btn_detect) {
            // 首次识别档次：复用 StartChallengeActivity
            openActivity("edu.zenveza.learningmachineandroidapp.wordbook.StartChallengeActivity");
        } else if (id == R.id.word_home_btn_switch_plan) {
            openActivity("edu.zenveza.learningmachineandroidapp.wordbook.AllPlansActivity");
        } else if (id == R.id.word_home_btn_new_plan) {
            openActivity("edu.zenveza.learningmachineandroidapp.wordbook.UnitSelectActivity");
        } else if (id == R.id.word_home_ll_companion) {
            showVoiceCompanion();
        } else if (id == R.id.word_home_ll_about) {
            // 「关于」= 应用名 + 版本
            new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle(R.string.word_home_about)
                    .setMessage(getString(R.string.word_home_about_body,
                            getString(edu.zenveza.learningmachineandroidapp.user.R.string.app_name),
                            getVersionName()))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    public final String getVersionName() {
        try {
            // Any exception from the package lookup returns an empty string instead of
            // propagating.
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }
}
