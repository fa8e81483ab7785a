/*
 * Base for subject pages. It loads knowledge-graph nodes for the selected chapter and their
 * per-node mastery, then shows mastered, weak and undiagnosed counts in three labels. getKGData
 * builds a request from getUri, which also sets the chapter label, and posts it to present-node.
 * It stores the parsed nodes in kgNodes and calls getKgStatus. getKgStatus posts the nodes' rule
 * URIs to personal-mastery and writes averMastery onto each node. On the UI thread it then drops
 * level-1 nodes, groups the rest and calls updateBottomBar. Subclasses must set activity and the
 * four TextViews before any response arrives.
 */
package edu.zenveza.learningmachineandroidapp.subjectFragment;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ralvirix.common.CommonData.Discipline;
import com.google.gson.Gson;

import edu.zenveza.learningmachineandroidapp.MainActivity;
import edu.zenveza.learningmachineandroidapp.mine.R;
import edu.zenveza.shared.bean.TextbookBean;
import edu.zenveza.shared.bean.TextbookNodeBean;

import app.net.V3ApiClient;
import app.update.TextbookManager;
import app.feedback.view.StringPair;
import app.feedback.view.SyncStudyView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseFragment extends Fragment {
    /**
     * Set by subclasses in onCreateView. getKgStatus uses it to post the label update to the UI
     * thread.
     */
    public FragmentActivity activity;
    public TextView tvMasteryCount,tvWeakCount,tvDiagnosisCount,tvChapterName;
    /**
     * Replaced on each successful present-node response. getKgStatus then mutates the same object,
     * writing mastery and removing nodes.
     */
    public TextbookBean kgNodes;
    public SyncStudyView ksvMath;
    public final Gson gson = new Gson();

    /**
     * Reads the local config, takes the object keyed by the current textbook, and picks
     * selectedJoint, then selectedChapter, then the default rule URI. It throws JSONException if
     * the config or the key is missing.
     */
    private String getUri() throws JSONException {
        JSONObject subObj= new JSONObject(TextbookManager.getLocalConfig(getContext())).getJSONObject(Discipline.getTextbook());
        String chapterUri;
        if (subObj.has("selectedJoint")) {
            chapterUri = subObj.getString("selectedJoint");
        } else if (subObj.has("selectedChapter")) {
            chapterUri = subObj.getString("selectedChapter");
        } else {
            chapterUri = TextbookManager.getDefaultRuleUri(getContext());
        }
        // Example: "g/Ch1#k" gives a start of 2 and an end of 5, so the label becomes "Ch1". If
        // '#' comes before the first '/', the label is left as it was.
        if(chapterUri != null && chapterUri.contains("/") && chapterUri.contains("#")) {
            int start = chapterUri.indexOf("/") + 1;
            int end = chapterUri.indexOf("#");
            if(start < end) {
                tvChapterName.setText(chapterUri.substring(start, end));
            }
        }
        return chapterUri;
    }

    /**
     * 根据知识图谱信息更新底部列表
     * @param nodeLists  所有知识点列表
     */
    private void updateBottomBar(List<List<TextbookNodeBean>> nodeLists) {
        // A null or empty list leaves all three labels as they were.
        if(nodeLists != null && !nodeLists.isEmpty()) {
            int masteryCount = 0, weakCount = 0, diagnosisCount = 0;
            for(List<TextbookNodeBean> nodeList : nodeLists) {
                for (TextbookNodeBean temp : nodeList) {
                    // 底部栏统计掌握, 未掌握, 未诊断的数据
                    if(temp.attribute.averMastery != null) {
                        // A value of at least 85 counts as mastered, 0 up to 85 counts as weak,
                        // and a negative value or null counts as undiagnosed. Example: 90, 40, -2
                        // and null give 1 mastered, 1 weak and 2 undiagnosed.
                        float countMastery = temp.attribute.averMastery;
                        if (countMastery >= 85) {
                            masteryCount++;
                        } else if(countMastery >= 0) {
                            weakCount++;
                        } else {
                            diagnosisCount++;
                        }
                    } else {
                        diagnosisCount++;
                    }
                }
            }
            String noDiagnosis = String.valueOf(diagnosisCount);
            // A label whose count is zero is hidden instead of showing 0.
            if(diagnosisCount == 0) {
                tvDiagnosisCount.setVisibility(View.GONE);
            }else {
                tvDiagnosisCount.setVisibility(View.VISIBLE);
            }
            if(masteryCount == 0) {
                tvMasteryCount.setVisibility(View.GONE);
            }else {
                tvMasteryCount.setVisibility(View.VISIBLE);
            }
            if(weakCount == 0) {
                tvWeakCount.setVisibility(View.GONE);
            }else {
                tvWeakCount.setVisibility(View.VISIBLE);
            }

            // 添加特定文本
            SpannableString ssDiag = new SpannableString(getString(R.string.string_main_no_diagnosis_count, noDiagnosis));
            // The span enlarges the leading characters of the formatted text, as many as the count
            // has digits. For example, a count of 12 enlarges the first two characters to 1.5
            // times their size.
            ssDiag.setSpan(new RelativeSizeSpan(1.5f), 0, noDiagnosis.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


            String m = String.valueOf(masteryCount);
            SpannableString ssm = new SpannableString(getString(R.string.string_main_mastery_count, m));
            ssm.setSpan(new RelativeSizeSpan(1.5f), 0, m.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            String wc = String.valueOf(weakCount);
            SpannableString ssw = new SpannableString(getString(R.string.string_main_weak_count, wc));
            ssw.setSpan(new RelativeSizeSpan(1.5f), 0, wc.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            tvDiagnosisCount.setText(ssDiag);
            tvMasteryCount.setText(ssm);
            tvWeakCount.setText(ssw);
        }
    }
    /**
     * 获取知识图谱数据
     */
    public void getKGData() {
        // The "other" subject has no knowledge graph, so no request is sent.
        if (TextUtils.equals("other", Discipline.getSubject())){
            return;
        }

        // Captured so the callbacks can drop responses that arrive after the user has switched
        // subjects.
        String currentSub = Discipline.getSubject();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("uri", getUri());
            jsonObject.put("isTrue", true);
            jsonObject.put("isFatherTrue", false);
            jsonObject.put("layers", 2);
            jsonObject.put("version", 2);
        }catch (JSONException e) {
            // If getUri throws, the later fields are not set and no request is sent.
            Log.e("AcmeStudy", "exception", e);
            return;
        }
        Log.e("getKGData: ", "start to request ai map: " + jsonObject.toString());
        // The request carries the chapter URI with its layer and version fields. Failures are only
        // logged, so the labels keep their previous values.
        V3ApiClient.post(this.getContext(), "/uni/v3/edu/kg/present-node", jsonObject, new V3ApiClient.ApiCallback() {
            @Override
            public void onSuccess(Object dataObj) {
                // Any payload other than a JSON object is ignored.
                if (!(dataObj instanceof JSONObject)) {
                    return;
                }
                JSONObject d = (JSONObject) dataObj;
                if (!TextUtils.equals(currentSub, Discipline.getSubject())) {
                    return;
                }
                Log.e("onResponse: ", d.toString());
                // Gson maps the whole response onto TextbookBean. The mastery request is then sent
                // for the same subject.
                kgNodes = gson.fromJson(d.toString(), TextbookBean.class);

                getKgStatus(currentSub);
            }

            @Override
            public void onFailure(int code, String msg) {
                Log.e("TAG", "onFailure: " + msg);
            }
        });
    }

    /**
     * 获取知识图谱学情数据，更新知识点掌握情况
     */
    public void getKgStatus(String currentSub) {
        // The outer catch logs any exception thrown while building or sending the mastery request,
        // for example when kgNodes has no node list.
        try {
            JSONObject root = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            // The request lists each node's ruleUri in node order. The response is matched back to
            // nodes by that URI.
            for (TextbookNodeBean temp : kgNodes.nodes) {
                jsonArray.put(temp.attribute.ruleUri);
            }
            root.put("kgnodes", jsonArray);

            V3ApiClient.post(this.getActivity(), "/uni/v3/edu/kg/personal-mastery", root, new V3ApiClient.ApiCallback() {
                @Override
                public void onSuccess(Object dataObj) {
                    if (!(dataObj instanceof JSONObject)) {
                        return;
                    }
                    JSONObject d = (JSONObject) dataObj;
                    if (!TextUtils.equals(currentSub, Discipline.getSubject())) {
                        return;
                    }

                    // 获取每个知识点的学情数据
                    try {
                        if (d.has("studyStatistics")) {
                            JSONObject jObj = d.getJSONObject("studyStatistics");
                            if (jObj.has("kgNode")) {
                                JSONArray jNodes = jObj.getJSONArray("kgNode");
                                // Each pair holds a rule URI in first and mastery text in second.
                                StringPair[]  array = gson.fromJson(jNodes.toString(), StringPair[].class);
                                // For each node the first pair with the same URI wins. A node with
                                // no matching pair keeps whatever averMastery it already had.
                                for(TextbookNodeBean node : kgNodes.nodes) {
                                    for(StringPair strPair : array) {
                                        if(TextUtils.equals(node.attribute.ruleUri, strPair.first)) {
                                            // Text without "%" stores -2, which updateBottomBar
                                            // counts as undiagnosed. "73.5%" splits at the dot and
                                            // gives 73, and "60%" gives 60.
                                            float mastery = -2;
                                            if(strPair.second.contains("%")) {
                                                if(strPair.second.contains(".")) {
                                                    String[] split = strPair.second.split("\\.");
                                                    mastery = Integer.parseInt(split[0]);
                                                }else {
                                                    mastery = Integer.parseInt(strPair.second.replace("%", ""));
                                                }
                                            }
                                            node.attribute.averMastery = mastery;
                                            break;
                                        }
                                    }
                                }
                                Log.e("onResponse: ", kgNodes.toString());
                                // Labels may only be changed on the UI thread. The check inside
                                // skips the update if the host activity is gone or finishing.
                                activity.runOnUiThread(() -> {
                                    if(getActivity() == null || getActivity().isFinishing()) {
                                        return;
                                    }
                                    // Level-1 nodes are removed only when there is more than one
                                    // node, so a lone node is still counted.
                                    if(kgNodes.nodes.size() > 1) {
                                        kgNodes.nodes.removeIf(node -> node.attribute.level == 1);
                                    }
                                    List<List<TextbookNodeBean>> nodeList = TextbookBean.getKgNodeList("", "", kgNodes);
                                    updateBottomBar(nodeList);
                                });
                            } else {
                                // A response missing either field is only logged, so the labels
                                // keep their previous values.
                                Log.e(getTag(), "缺少kgNode字段!");
                            }
                        } else {
                            Log.e(getTag(), "缺少studyStatistics字段!");
                        }
                    } catch(JSONException ex) {
                        Log.e("AcmeStudy", "exception", ex);
                    }
                }

                @Override
                public void onFailure(int code, String msg) {
                    // ignore
                }
            });
        }catch(Exception e) {
            Log.e("AcmeStudy", "exception", e);
        }
    }

    /**
     * Does nothing unless the fragment is hosted by MainActivity.
     */
    public void gotoOldExamTestPage() {
        // 进入老版组卷页
        if (requireActivity() instanceof MainActivity) {
            ((MainActivity) requireActivity()).gotoOldExamTestPage();
        }
    }
}
