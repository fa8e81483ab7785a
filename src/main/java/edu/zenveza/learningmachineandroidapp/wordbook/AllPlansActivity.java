/*
 * Shows the user's word-learning plans in a two-column grid and lets them open, rename or delete a
 * plan, or go to plan creation or test history. On each resume the list is read from
 * PlanInfoManager, and a GET request is made only when that list is null or empty; a non-empty
 * server result is written back to the same cache. Deleting and renaming send DELETE and PUT
 * requests and, on success, take the updated list back from PlanInfoManager and redraw it through
 * initAllPans. Network callbacks switch to the UI thread with runOnUiThread before touching views,
 * and the nested adapter reports taps back through OnWordPlanItemProcessListener.
 */
package edu.zenveza.learningmachineandroidapp.wordbook;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.feedback.view.FeedbackDialog;

import app.cache.FullScreenDialog;
import app.prefs.UserSession;
import app.util.AppUtils;
import app.net.V3ApiClient;
import com.ralvirix.common.CommonData.Discipline;
import com.ralvirix.common.bean.WordPlanInfo;
import com.bumptech.glide.Glide;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import edu.zenveza.shared.bean.TextbookBean;
import edu.zenveza.shared.bean.TextbookNodeBean;

import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllPlansActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "AllPlansActivity";
    /**
     * Created in initData, shown in every onResume and released in every onPause, so it exists
     * only while the screen is in the foreground.
     */
    private FeedbackDialog mFloatMenu;
    private ImageView mIvBack;
    private ImageView mIvProgress;
    private LinearLayout mLlCreatePlan;
    private LinearLayout mLlMyVocabulary;
    private RecyclerView mRvPlans;
    private PlanAdapter mPlanAdapter;
    /**
     * The list currently on screen; it is replaced by cache reads, server results and the lists
     * PlanInfoManager returns after a delete or rename.
     */
    private List<WordPlanInfo> mWordPlanList;
    /**
     * At most one delete dialog and one edit dialog are kept; opening a new one dismisses and
     * replaces the old, and onPause dismisses and clears any that is showing.
     */
    private FullScreenDialog mDeleteDialog;
    private FullScreenDialog mEditDialog;

    /**
     * initView must run first because initListener and initData both use the views it finds, and
     * onResume relies on mFloatMenu being created in initData.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_all_plans);
        AppUtils.setFullScreen(getWindow());

        initView();
        initListener();
        initData();
    }

    private void initView() {
        mIvBack = findViewById(R.id.activity_all_plans_iv_back);
        mIvProgress = findViewById(R.id.activity_all_plans_iv_progress);
        mLlCreatePlan = findViewById(R.id.activity_all_plans_ll_create_plan);
        mLlMyVocabulary = findViewById(R.id.activity_all_plans_ll_my_vocabulary);
        mRvPlans = findViewById(R.id.activity_all_plans_rv_plans);
    }

    private void initListener() {
        mIvBack.setOnClickListener(this);
        mLlCreatePlan.setOnClickListener(this);
        mLlMyVocabulary.setOnClickListener(this);
    }

    private void initData() {
        mFloatMenu = new FeedbackDialog(this);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
        mRvPlans.setLayoutManager(gridLayoutManager);
        mRvPlans.addItemDecoration(new SpaceItemDecoration(this, 12, 12));
    }

    /**
     * Loading happens here, not in onCreate, so coming back to this activity re-reads the cache
     * and shows changes made through PlanInfoManager elsewhere.
     */
    @Override
    public void onResume() {
        super.onResume();

        mFloatMenu.showView();

        mWordPlanList = PlanInfoManager.getPlanInfoList();
        Log.i(TAG, "onResume: PlanInfoManager.getPlanInfoList");

        // An empty cached list counts as missing, so it triggers a server query instead of an
        // empty grid.
        if (mWordPlanList != null && !mWordPlanList.isEmpty()) {
            Log.i(TAG, "onResume: data size = " + mWordPlanList.size());
            initAllPans(mWordPlanList);
        } else {
            queryWorPlanList();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mFloatMenu != null) {
            mFloatMenu.release();
        }

        // Only a dialog that is still showing is dismissed and nulled; the next tap builds a fresh
        // one anyway.
        if (mDeleteDialog != null && mDeleteDialog.isShowing()) {
            mDeleteDialog.dismiss();
            mDeleteDialog = null;
        }
        if (mEditDialog != null && mEditDialog.isShowing()) {
            mEditDialog.dismiss();
            mEditDialog = null;
        }
    }

    /**
     * With no user id this returns before any view change; otherwise it hides the grid and shows
     * the spinner until the request answers.
     */
    private void queryWorPlanList() {
        String userId = UserSession.getUserId(this);
        if (TextUtils.isEmpty(userId)) {
            return;
        }

        mRvPlans.setVisibility(View.GONE);
        mIvProgress.setVisibility(View.VISIBLE);

        // Loads the animated wait GIF at 300x300 into the progress view; the delete and rename
        // requests repeat this block.
        Glide.with(getBaseContext())
                .asGif()
                .override(300, 300)
                .load(R.drawable.wait)
                .centerCrop()
                .into(mIvProgress);

        V3ApiClient.get(this, "/uni/v3/edu/word-learning-plans",
                new V3ApiClient.ApiCallback() {
                    // Only the spinner is reset here, so the grid hidden above stays hidden and
                    // the user sees just the toast.
                    @Override
                    public void onFailure(int code, String message) {
                        Log.i(TAG, "queryWorPlanList_v3_onFailure code=" + code + " msg=" + message);
                        runOnUiThread(() -> {
                            mIvProgress.setVisibility(View.GONE);
                            Toast.makeText(AllPlansActivity.this,
                                    "获取计划列表数据失败！", Toast.LENGTH_SHORT).show();
                        });
                    }

                    // Gson parses the payload before the switch to the UI thread; any payload that
                    // is not a JSONArray leaves parsed null and ends in the failure toast.
                    @Override
                    public void onSuccess(Object data) {
                        Log.i(TAG, "queryWorPlanList_v3_onSuccess");
                        List<WordPlanInfo> parsed = null;
                        if (data instanceof JSONArray) {
                            parsed = new Gson().fromJson(data.toString(),
                                    new TypeToken<List<WordPlanInfo>>() {
                                    }.getType());
                        }
                        // Copied into an effectively final local so the lambda below can capture
                        // it.
                        List<WordPlanInfo> finalParsed = parsed;
                        runOnUiThread(() -> {
                            mIvProgress.setVisibility(View.GONE);
                            if (finalParsed != null) {
                                mWordPlanList = finalParsed;
                                // Only a non-empty result is cached; an empty one reaches
                                // initAllPans, which returns early, so the grid stays hidden.
                                if (mWordPlanList != null && !mWordPlanList.isEmpty()) {
                                    PlanInfoManager.setPlanInfoList(mWordPlanList);
                                }
                                initAllPans(mWordPlanList);
                            } else {
                                Toast.makeText(AllPlansActivity.this,
                                        "获取计划列表数据失败！", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
    }

    /**
     * A null or empty list returns without touching visibility; otherwise the list is sorted in
     * place by createDate, oldest first, so plan numbers follow creation order.
     */
    private void initAllPans(List<WordPlanInfo> planList) {
        if (planList == null || planList.isEmpty()) {
            return;
        }

        mIvProgress.setVisibility(View.GONE);
        mRvPlans.setVisibility(View.VISIBLE);

        // Comparator.comparing calls compareTo on the keys, so a plan with a null createDate
        // throws here.
        planList.sort(Comparator.comparing(planInfo -> planInfo.createDate));

        // The adapter and its listener are built once; later calls only swap the data through
        // updateData.
        if (mPlanAdapter == null) {
            mPlanAdapter = new PlanAdapter(this, planList, new OnWordPlanItemProcessListener() {
                @Override
                public void onItemClick(WordPlanInfo wordPlanInfo) {
                    Intent intent;
                    // Type 1 plans always open TodayPlanActivity; other plans compare the recall
                    // end date, or endDate when that is blank, with today: a past date opens
                    // PlanDetailsActivity, anything else TodayPlanActivity.
                    if (wordPlanInfo.type == 1) {
                        intent = new Intent(AllPlansActivity.this, TodayPlanActivity.class);
                    } else {
                        String recallEndDate = wordPlanInfo.recallEndDate;
                        if (recallEndDate == null || TextUtils.isEmpty(recallEndDate)) {
                            recallEndDate = wordPlanInfo.endDate;
                        }
                        if (AppUtils.isPastDate(recallEndDate)) {
                            intent = new Intent(AllPlansActivity.this, PlanDetailsActivity.class);
                        } else {
                            intent = new Intent(AllPlansActivity.this, TodayPlanActivity.class);
                        }
                    }
                    // The target gets the plan id as the "plan_id" extra, and the whole plan is
                    // also stored through WordConstants.setWordPlan before the launch.
                    Bundle bundle = new Bundle();
                    bundle.putString("plan_id", wordPlanInfo.id);
                    WordConstants.setWordPlan(wordPlanInfo);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }

                @Override
                public void onItemDelete(int position) {
                    // The position is the one captured when the row was bound, looked up in the
                    // adapter's current data.
                    showDeleteDialog(mPlanAdapter.getPlanInfo(position));
                }

                @Override
                public void onItemEditName(int position) {
                    showEditDialog(mPlanAdapter.getPlanInfo(position));
                }
            });
            mRvPlans.setAdapter(mPlanAdapter);
        } else {
            mPlanAdapter.updateData(planList);
        }
    }

    /**
     * Replaces any earlier delete dialog, fills the prompt with the plan name and stays
     * cancelable, so back or an outside tap closes it without deleting.
     */
    private void showDeleteDialog(WordPlanInfo wordPlanInfo) {
        if (mDeleteDialog != null) {
            if (mDeleteDialog.isShowing()) {
                mDeleteDialog.dismiss();
            }
            mDeleteDialog = null;
        }

        mDeleteDialog = new FullScreenDialog(this, R.style.mydialog);
        View view = getLayoutInflater().inflate(R.layout.dialog_delete_word_plan, null);
        TextView tvContent = view.findViewById(R.id.dialog_delete_word_plan_tv_content);
        TextView tvCancel = view.findViewById(R.id.dialog_delete_word_plan_tv_cancel);
        TextView tvSubmit = view.findViewById(R.id.dialog_delete_word_plan_tv_submit);

        tvContent.setText(String.format(getString(R.string.submit_delete_plan), wordPlanInfo.name));
        // The lambdas read the mDeleteDialog field at click time, which still points at this
        // dialog unless a newer one replaced it.
        tvCancel.setOnClickListener(view14 -> mDeleteDialog.dismiss());
        // The dialog is dismissed before the request starts, so the spinner is not covered by it.
        tvSubmit.setOnClickListener(view13 -> {
            mDeleteDialog.dismiss();
            doDeleteWordPlan(wordPlanInfo);
        });

        mDeleteDialog.setContentView(view);
        mDeleteDialog.setCancelable(true);
        mDeleteDialog.show();
    }

    /**
     * Unlike the query and rename, this shows the spinner without hiding the grid.
     */
    private void doDeleteWordPlan(WordPlanInfo wordPlanInfo) {
        String userId = UserSession.getUserId(this);
        if (TextUtils.isEmpty(userId)) {
            return;
        }

        mIvProgress.setVisibility(View.VISIBLE);
        Glide.with(getBaseContext())
                .asGif()
                .override(300, 300)
                .load(R.drawable.wait)
                .centerCrop()
                .into(mIvProgress);

        // The server is addressed by the plan's id, while the cache entry below is removed by
        // objectId.
        V3ApiClient.delete(this, "/uni/v3/edu/word-learning-plans/" + wordPlanInfo.id,
                new V3ApiClient.ApiCallback() {
                    @Override
                    public void onFailure(int code, String message) {
                        Log.i(TAG, "doDeleteWordPlan_v3_onFailure code=" + code + " msg=" + message);
                        runOnUiThread(() -> {
                            mIvProgress.setVisibility(View.GONE);
                            Toast.makeText(AllPlansActivity.this,
                                    "删除计划数据失败！", Toast.LENGTH_SHORT).show();
                        });
                    }

                    @Override
                    public void onSuccess(Object data) {
                        runOnUiThread(() -> {
                            mIvProgress.setVisibility(View.GONE);
                            Toast.makeText(AllPlansActivity.this,
                                    "删除计划数据成功！", Toast.LENGTH_SHORT).show();
                            // When no plans remain, the user is sent to StartChallengeActivity and
                            // this activity finishes, so back does not return to an empty grid.
                            mWordPlanList = PlanInfoManager.deletePlanById(wordPlanInfo.objectId);
                            if (mWordPlanList == null || mWordPlanList.isEmpty()) {
                                startActivity(new Intent(AllPlansActivity.this,
                                        StartChallengeActivity.class));
                                finish();
                            } else {
                                initAllPans(mWordPlanList);
                            }
                        });
                    }
                });
    }

    /**
     * Returns for a null plan, which getPlanInfo yields for an out-of-range position; otherwise it
     * replaces any earlier edit dialog and pre-fills the current name.
     */
    private void showEditDialog(WordPlanInfo wordPlanInfo) {
        if (wordPlanInfo == null) {
            return;
        }

        if (mEditDialog != null) {
            if (mEditDialog.isShowing()) {
                mEditDialog.dismiss();
            }
            mEditDialog = null;
        }

        mEditDialog = new FullScreenDialog(this, R.style.mydialog);
        View view = getLayoutInflater().inflate(R.layout.dialog_edit_plan_name, null);
        TextInputEditText etContent = view.findViewById(R.id.dialog_edit_plan_name_et_content);
        TextView tvCancel = view.findViewById(R.id.dialog_edit_plan_name_tv_cancel);
        TextView tvSubmit = view.findViewById(R.id.dialog_edit_plan_name_tv_submit);

        etContent.setText(wordPlanInfo.name);
        // The watcher is added after setText, so a stored name longer than 15 characters is shown
        // in full until the user edits it.
        etContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // count is the number of characters inserted by one change, so pasting a
                // 15-character string clears focus while typing one letter at a time never does.
                if (count >= 15) {
                    etContent.clearFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Truncates to 15 characters: pasting 20 characters keeps the first 15, and at
                // exactly 15 the delete removes nothing.
                if (editable.length() >= 15) {
                    editable.delete(15, editable.length());
                }
            }
        });
        tvCancel.setOnClickListener(view12 -> mEditDialog.dismiss());
        tvSubmit.setOnClickListener(view1 -> {
            mEditDialog.dismiss();

            // A null text becomes "" and the text is trimmed, so blank input is rejected by
            // doEditPlanName with a toast.
            String content = "";
            if (etContent.getText() != null) {
                content = etContent.getText().toString().trim();
            }
            doEditPlanName(wordPlanInfo.id, content);
        });

        mEditDialog.setContentView(view);
        mEditDialog.setCancelable(true);
        mEditDialog.show();
    }

    /**
     * Requires a user id and a trimmed name of 1 to 15 characters; an unedited name longer than 15
     * fails this check even though the dialog showed it.
     */
    private void doEditPlanName(String planId, String planName) {
        String userId = UserSession.getUserId(this);
        if (TextUtils.isEmpty(userId)) {
            return;
        }

        if (TextUtils.isEmpty(planName) || planName.length() > 15) {
            Toast.makeText(this, getString(R.string.input_valid_plan_name),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // The body is {"name": planName}; if it cannot be built the method returns silently with
        // no request.
        JSONObject nameBody = new JSONObject();
        try {
            nameBody.put("name", planName);
        } catch (JSONException e) {
            return;
        }

        mRvPlans.setVisibility(View.GONE);
        mIvProgress.setVisibility(View.VISIBLE);

        Glide.with(getBaseContext())
                .asGif()
                .override(300, 300)
                .load(R.drawable.wait)
                .centerCrop()
                .into(mIvProgress);

        // Sends a PUT to the plan's path with the name body, after hiding the grid and showing the
        // spinner.
        V3ApiClient.send(this, "PUT", "/uni/v3/edu/word-learning-plans/" + planId, nameBody,
                new V3ApiClient.ApiCallback() {
                    @Override
                    public void onFailure(int code, String message) {
                        Log.i(TAG, "doEditPlanName_v3_onFailure code=" + code + " msg=" + message);
                        // Restores both views, so the old list stays visible after a failed
                        // rename.
                        runOnUiThread(() -> {
                            mIvProgress.setVisibility(View.GONE);
                            mRvPlans.setVisibility(View.VISIBLE);
                            Toast.makeText(AllPlansActivity.this,
                                    "修改计划名称失败！", Toast.LENGTH_SHORT).show();
                        });
                    }

                    @Override
                    public void onSuccess(Object data) {
                        Log.i(TAG, "doEditPlanName_v3_onSuccess");
                        // The cache is updated by plan id, and initAllPans makes the grid visible
                        // and hides the spinner again only when the returned list is non-empty.
                        runOnUiThread(() -> {
                            mRvPlans.setVisibility(View.GONE);
                            mWordPlanList = PlanInfoManager.updatePlanNameById(planId, planName);
                            initAllPans(mWordPlanList);
                        });
                    }
                });
    }

    /**
     * isFastClick drops rapid repeated taps so a double tap cannot start two activities.
     */
    @Override
    public void onClick(View v) {
        if (AppUtils.isFastClick()) {
            return;
        }

        if (v.getId() == R.id.activity_all_plans_iv_back) {
            finish();
        } else if (v.getId() == R.id.activity_all_plans_ll_create_plan) {
            startActivity(new Intent(AllPlansActivity.this, UnitSelectActivity.class));
        } else if (v.getId() == R.id.activity_all_plans_ll_my_vocabulary) {
            startActivity(new Intent(AllPlansActivity.this, WordTestHistoryActivity.class));
        }
    }

    /**
     * Callbacks from PlanAdapter to the activity: a row tap passes the plan itself, while delete
     * and rename pass the adapter position.
     */
    public interface OnWordPlanItemProcessListener {
        void onItemClick(WordPlanInfo wordPlanInfo);

        void onItemDelete(int position);

        void onItemEditName(int position);
    }

    /**
     * Keeps the list it is given, not a copy, and sizes every item to a width computed once from
     * the screen width.
     */
    public static class PlanAdapter extends RecyclerView.Adapter<PlanViewHolder> {
        private final OnWordPlanItemProcessListener mListener;
        private final Context mContext;
        private List<WordPlanInfo> mData;
        private final int mItemWidth;

        public PlanAdapter(Context context, List<WordPlanInfo> data, OnWordPlanItemProcessListener listener) {
            mContext = context;
            mData = data;
            mListener = listener;
            // Half of the screen width minus 120dp: if dpToPx(120) gives 360 on a 1080-pixel
            // screen, each item is (1080 − 360) × 0.5 = 360 px wide.
            mItemWidth = (int) ((AppUtils.getScreenWidth(mContext) -
                    AppUtils.dpToPx(mContext, 120.0f)) * 0.5f);
        }

        @Override
        public PlanViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.layout_all_plans_item, parent, false);
            return new PlanViewHolder(view);
        }

        @SuppressLint({"ResourceType", "UseCompatLoadingForDrawables", "SetTextI18n"})
        @Override
        public void onBindViewHolder(PlanViewHolder holder, int position) {
            // Fresh layout params on every bind force the fixed width over whatever the item
            // layout declares.
            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                    mItemWidth, ConstraintLayout.LayoutParams.WRAP_CONTENT);

            holder.itemView.setLayoutParams(params);

            WordPlanInfo mPlanInfo = mData.get(position);

            // Numbering starts at 1 and follows list order, which initAllPans sorts by creation
            // date.
            holder.mTvPlanNum.setText(String.format(mContext.getString(R.string.plan_num_index), position + 1));
            holder.mTvPlanName.setText(mPlanInfo.name);

            // The span covers characters 0 up to the digit count of the mastered number, e.g. 23
            // mastered gives 2 colored characters, so it lines up only when the format string puts
            // that number first.
            String wordAllCount = String.format(mContext.getString(R.string.plan_master_total_num),
                    mPlanInfo.wordsMasteryCount, mPlanInfo.wordsCount);
            setMultiColorText(mContext, holder.mTvPlanWordsOutline, wordAllCount, 0,
                    String.valueOf(mPlanInfo.wordsMasteryCount).length());

            // Rounds up, so 1 of 3 words gives 33.33, shown as 34; with zero words, 0 mastered
            // gives NaN, which casts to 0, and any positive mastered count casts to
            // Integer.MAX_VALUE.
            int progress = (int) Math.ceil(mPlanInfo.wordsMasteryCount * 100.0 / mPlanInfo.wordsCount);
            holder.mTvPlanProgress.setText(String.format(mContext.getString(R.string.plan_learn_progress),
                    progress) + "%");
            holder.mPbPlanLearnProgress.setProgress(progress);

            holder.mTvPlanWordsNum.setText(String.format(mContext.getString(R.string.plan_total_words),
                    mPlanInfo.wordsCount));

            holder.mTvPlanVocabularySources.setText(getPlanVocabularySources(mContext, mPlanInfo));

            // The plan-type label is shown only for plans with a non-empty vocabularyEvaluationId.
            holder.mTvPlanType.setVisibility(mPlanInfo.vocabularyEvaluationId == null ||
                    TextUtils.isEmpty(mPlanInfo.vocabularyEvaluationId) ? View.GONE : View.VISIBLE);

            Drawable drawable;
            // Covers cycle through four images by position: positions 0, 4 and 8 get the first,
            // position 5 the second.
            if (position % 4 == 0) {
                drawable = mContext.getDrawable(R.drawable.img_plan_word_1);
            } else if (position % 4 == 1) {
                drawable = mContext.getDrawable(R.drawable.img_plan_word_2);
            } else if (position % 4 == 2) {
                drawable = mContext.getDrawable(R.drawable.img_plan_word_3);
            } else {
                drawable = mContext.getDrawable(R.drawable.img_plan_word_4);
            }
            holder.mFlPlanCover.setBackground(drawable);

            holder.itemView.setOnClickListener(v -> {
                if (mListener != null) {
                    mListener.onItemClick(mPlanInfo);
                }
            });

            // Delete and edit capture the position at bind time, while the row click captures the
            // plan object itself.
            holder.mPlanDelete.setOnClickListener(view -> {
                if (mListener != null) {
                    mListener.onItemDelete(position);
                }
            });

            holder.mIvPlanEdit.setOnClickListener(view -> {
                if (mListener != null) {
                    mListener.onItemEditName(position);
                }
            });
        }

        /**
         * Builds stage name, press and grade, then the names of units whose ruleUri appears in the
         * plan's chapters joined by "/", e.g. units A and B give "…A/B".
         */
        private String getPlanVocabularySources(Context context, WordPlanInfo wordPlanInfo) {
            // The return value of this call is not used; it runs before getSelectedPressNode is
            // read below.
            TextbookUtils.getVersionByGlobalVersion(context, wordPlanInfo.period,
                    "english", wordPlanInfo.press);
            StringBuilder sb = new StringBuilder();
            sb.append(Discipline.stageName(wordPlanInfo.period));
            TextbookBean textbookBean = TextbookUtils.getSelectedPressNode();
            if (textbookBean != null) {
                sb.append(textbookBean.press).append(wordPlanInfo.grade);
            }

            TextbookNodeBean textbookNodeBean = TextbookUtils.getBookNodeInfo(wordPlanInfo.grade);
            if (textbookNodeBean != null) {
                List<TextbookNodeBean> units = TextbookUtils.getChapterList(textbookNodeBean.id);
                if (units != null && !units.isEmpty()) {
                    // Units are appended in chapter-list order, not in the order of the plan's
                    // chapters, and a plan with no chapters adds none.
                    for (TextbookNodeBean unitNode : units) {
                        if (!wordPlanInfo.chapters.isEmpty() && unitNode.attribute != null &&
                                wordPlanInfo.chapters.contains(unitNode.attribute.ruleUri)) {
                            sb.append(unitNode.name).append("/");
                        }
                    }
                }
            }

            String plan = sb.toString();
            // Removes the separator left after the last unit; when no unit matched there is
            // nothing to strip.
            if (sb.toString().endsWith("/")) {
                plan = sb.delete(plan.length() - 1, plan.length()).toString();
            }

            return String.format(mContext.getString(R.string.vocabulary_source_info), plan);
        }

        /**
         * The last argument is used as the span's end index, not as a length, which matches only
         * because callers pass start 0.
         */
        @SuppressLint("ResourceType")
        private void setMultiColorText(Context context, TextView textView, String text, int start, int length) {
            SpannableString spannable = new SpannableString(text);
            int color = context.getColor(R.color.blue_32de);
            ForegroundColorSpan span = new ForegroundColorSpan(color);
            spannable.setSpan(span, start, length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            textView.setText(spannable);
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }

        /**
         * Positions at or past the end return null; a negative position is passed to List.get,
         * which throws.
         */
        public WordPlanInfo getPlanInfo(int position) {
            if (position >= mData.size()) {
                return null;
            }
            return mData.get(position);
        }

        /**
         * Replaces the list reference and redraws every row, since no per-item change is computed.
         */
        @SuppressLint("NotifyDataSetChanged")
        public void updateData(List<WordPlanInfo> planList) {
            mData = planList;

            notifyDataSetChanged();
        }
    }

    /**
     * Looks up every child view once per inflated item so binding never repeats findViewById.
     */
    public static class PlanViewHolder extends RecyclerView.ViewHolder {
        public TextView mTvPlanNum;
        public TextView mTvPlanName;
        public TextView mTvPlanWordsOutline;
        public TextView mTvPlanProgress;
        public ProgressBar mPbPlanLearnProgress;
        public TextView mTvPlanWordsNum;
        public TextView mTvPlanVocabularySources;
        public ImageView mPlanDelete;
        public ImageView mIvPlanEdit;
        public FrameLayout mFlPlanCover;
        public TextView mTvPlanType;

        public PlanViewHolder(View itemView) {
            super(itemView);

            mTvPlanNum = itemView.findViewById(R.id.layout_all_plans_item_tv_num);
            mTvPlanType = itemView.findViewById(R.id.layout_all_plans_item_tv_plan_type);
            mFlPlanCover = itemView.findViewById(R.id.layout_all_plans_item_fl_cover);
            mTvPlanWordsNum = itemView.findViewById(R.id.layout_all_plans_item_tv_words_num);
            mTvPlanName = itemView.findViewById(R.id.layout_all_plans_item_tv_name);
            mTvPlanVocabularySources = itemView.findViewById(R.id.layout_all_plans_item_tv_vocabulary_sources);
            mTvPlanProgress = itemView.findViewById(R.id.layout_all_plans_item_tv_learned_progress);
            mTvPlanWordsOutline = itemView.findViewById(R.id.layout_all_plans_item_tv_words_outline);
            mPbPlanLearnProgress = itemView.findViewById(R.id.layout_all_plans_item_pb_learned_progress);
            mPlanDelete = itemView.findViewById(R.id.layout_all_plans_item_iv_delete);
            mIvPlanEdit = itemView.findViewById(R.id.layout_all_plans_item_iv_edit);
        }
    }
}
