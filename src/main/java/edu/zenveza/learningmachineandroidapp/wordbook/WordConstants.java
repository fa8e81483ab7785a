/*
 * Holds, in static fields, the state of one word-book study session: the chosen plan, its daily
 * goals split into new-word (type 0) and recall (type 1) lists, the matching-exercise words with a
 * result per word, and the current title and phase. init loads the goals. getCurShowGoal then
 * picks the first goal to show for a date and sets selectDate, the title, nowTime and the done
 * flag. getNextGoal, given the current goal id and phase, moves on from there using the same
 * lists. New-word groups follow a four-round spaced order from getEbbinghausList, then a retest
 * pass over groups not yet fully correct, tracked through addGoalId; the other getters turn the
 * same lists into per-date counts, durations and summary rows.
 */
package edu.zenveza.learningmachineandroidapp.wordbook;

import android.text.TextUtils;
import android.util.Log;

import com.ralvirix.common.bean.DailyGoalInfo;
import com.ralvirix.common.bean.GoalRecordInfo;
import com.ralvirix.common.bean.GoalSummaryInfo;
import com.ralvirix.common.bean.WordInfo;
import com.ralvirix.common.bean.WordPlanInfo;
import com.ralvirix.common.bean.WordRecordInfo;

import app.util.AppUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * 学习词书时记录数据
 */
public class WordConstants {
    // 已选中
    public static final int STATUS_SELECTED = 1;
    // 未选中
    public static final int STATUS_DEFAULT = 0;
    // 配对正确
    public static final int STATUS_MATCH_OK = 2;
    // 配对错误
    public static final int STATUS_MATCH_ERROR = -1;
    // 配对正确+最后一个
    public static final int STATUS_MATCH_OK_LAST = 3;
    // 配对错误+最后一个
    public static final int STATUS_MATCH_ERROR_LAST = -2;
    /**
     * 学习阶段
     * 0：正常学习阶段
     * 1：学后测试阶段
     * 2：当日复习阶段
     */
    public static final int TIME_STUDY = 0;
    public static final int TIME_FIRST_PRACTICE = 1;
    public static final int TIME_OTHER_PRACTICE = 2;

    /**
     * Title of the current step, rewritten by getCurShowGoal and getNextGoal; empty after clearAll
     * or clearSome.
     */
    public static String learningWordsTitle = "";
    /**
     * Goal type last passed to getCurShowGoal or getNextGoal; -1 means none has been set since the
     * last reset.
     */
    public static int goalType = -1;
    /**
     * Date chosen in getCurShowGoal; getNextGoal reuses it when it has to build mLearningGoalList,
     * so getCurShowGoal should run first.
     */
    private static String selectDate;
    /**
     * Current phase, one of the TIME_ constants, or -1 when no phase has been set.
     */
    private static int nowTime = -1;
    private static boolean isToMatchPage;
    private static WordPlanInfo mWordPlan; // 用户当前选择词书的缓存
    /**
     * Words of the current matching exercise; setWords replaces the list object, so a list fetched
     * earlier through getLearningWordsCollection keeps the old words.
     */
    private static List<WordInfo> wordInfoList = new ArrayList<>();
    /**
     * Key 0 or 1 is the goal type; true means the last search for that type found no goal left to
     * show.
     */
    private static Map<Integer, Boolean> goalStudyStatusMap = new HashMap<>();
    // 学词页面单次学习一组单词Collection: Key<String> goalId;  Value<List<WordInfo>> wordInfoList
    private static Map<String, List<WordInfo>> goalId2WordListMap = new HashMap<>();
    private static List<DailyGoalInfo.GoalInfo> goalInfoPlanList = new ArrayList<>(); // dailyGoalInfoList中提取出来的计划学习的goalInfo
    /**
     * Filled by addGoalId and read by getNextGoal in the retest phase, so groups already tested in
     * this pass are skipped.
     */
    private static List<String> curTestUsedPlanGoalIds = new ArrayList<>(); // 当前正在进行的自测计划的目标id
    private static List<String> curTestUsedReCallGoalIds = new ArrayList<>(); // 当前正在进行的自测复习的目标id
    private static List<DailyGoalInfo.GoalInfo> dailyGoalInfoList = new ArrayList<>(); // 用户的完整的学习计划
    private static List<DailyGoalInfo.GoalInfo> goalInfoReCallList = new ArrayList<>(); // dailyGoalInfoList中提取出来的计划反复忘记的goalInfo
    // 当天的学习集合
    private static List<DailyGoalInfo.GoalInfo> mLearningGoalList = null;
    // 当天的复习集合
    private static List<DailyGoalInfo.GoalInfo> mRecallGoalList = null;

    // 配对题对应Map <单词，配对结果(-2 错误(最后一个)，-1 错误, 0 未选中， 1 已选中，2 正确，3 正确(最后一个)）>
    private static final Map<String, Integer> wordMatchResultMap = new ConcurrentHashMap<>();

    /**
     * Type 0 goes to the plan list and 1 to the recall list; any other type is ignored. A repeated
     * id is appended again, which does not change the contains checks in getNextGoal.
     */
    public static void addGoalId(String mCurrentGoalId, int goalType){
        if (goalType == 0){
            curTestUsedPlanGoalIds.add(mCurrentGoalId);
        }else if (1 == goalType){
            curTestUsedReCallGoalIds.add(mCurrentGoalId);
        }
    }

    /**
     * Resets every session field to its start value, including the loaded goal lists and the
     * cached plan; mLearningGoalList is left as it is, and clearLearningGoalCollection or init
     * resets it.
     */
    public static void clearAll() {
        goalType = -1;
        mWordPlan = null;
        wordInfoList.clear();
        wordMatchResultMap.clear();
        learningWordsTitle = "";
        selectDate = null;
        goalInfoPlanList.clear();
        goalInfoReCallList.clear();
        goalId2WordListMap.clear();
        goalStudyStatusMap.clear();
        dailyGoalInfoList.clear();
        curTestUsedReCallGoalIds.clear();
        curTestUsedPlanGoalIds.clear();
        nowTime = -1;
        isToMatchPage = false;
    }

    /**
     * Drops the cached group list so the next getCurShowGoal or getNextGoal rebuilds it from
     * goalInfoPlanList.
     */
    public static void clearLearningGoalCollection() {
        // 先清空之前的学习集合
        if (mLearningGoalList != null){
            mLearningGoalList.clear();
            mLearningGoalList = null;
        }
    }

    /**
     * Resets only the per-exercise fields; the plan, the loaded goal lists, the per-goal word
     * lists and the done flags stay, so a new exercise can start on the same data.
     */
    public static void clearSome() {
        goalType = -1;
        wordInfoList.clear();
        wordMatchResultMap.clear();
        learningWordsTitle = "";
        selectDate = null;
        curTestUsedReCallGoalIds.clear();
        curTestUsedPlanGoalIds.clear();
        nowTime = -1;
        isToMatchPage = false;
    }

    /**
     * Finds the goal to show first for date in the given type, setting selectDate, goalType, the
     * title, nowTime and the done flag on the way. An empty date returns null with nothing
     * changed; a type other than 0 or 1 returns null after only selectDate and goalType are set.
     */
    public static DailyGoalInfo.GoalInfo getCurShowGoal(String date, int type){
        if (TextUtils.isEmpty(date))
            return null;
        selectDate = date;
        goalType = type;
        DailyGoalInfo.GoalInfo resGoalInfo = null;
        // 是否在学后测试环节中查找
        boolean needToWordsContent = false;
        // 优先找学习计划 找第一条未完成的
        if (type == 0){ // 学习计划
            // Built once and cached: groups of selectDate that are type 0 and not complete by
            // isGoalComplete. It stays fixed until init or clearLearningGoalCollection runs, so
            // groups finished later in the session remain in it.
            if (mLearningGoalList == null){
                mLearningGoalList = new ArrayList<>();
                for (DailyGoalInfo.GoalInfo goalInfo: goalInfoPlanList){
                    // 当前日期的type为 0 未完成的才入队
                    if (goalInfo.type == 0 && TextUtils.equals(selectDate, goalInfo.plannedDate)){
                        if (!isGoalComplete(goalInfo)){
                            mLearningGoalList.add(goalInfo);
                        }
                    }
                }
            }
            // 查找当天type=0的数据
            List<DailyGoalInfo.GoalInfo> mList = new ArrayList<>();
            // mList keeps the cached order; a group's index in mList is the group number used by
            // getEbbinghausList and shown in the title.
            for (DailyGoalInfo.GoalInfo goalInfo: mLearningGoalList){
                if (TextUtils.equals(goalInfo.plannedDate, date)){
                    if (goalInfo.type == 0){
                        mList.add(goalInfo);
                    }
                }
            }
            boolean isStudyPage = true;
            // 新学习计划
            // 已学过的组：组序号 -> 已学轮数
            Map<Integer,Integer> remainIndexAndGoalTimesMap = new HashMap<>();
            // A group with remainingLearningTimes 4 has no rounds done and gets no entry; for
            // example remaining 3 maps to 1 round done.
            for (int i = 0; i<mList.size(); i++){
                if (mList.get(i).remainingLearningTimes != 4){
                    remainIndexAndGoalTimesMap.put(i, 4 - mList.get(i).remainingLearningTimes);
                }
            }
            for (Integer key: remainIndexAndGoalTimesMap.keySet()){
                Log.d("AxsEdu", "key: " + key + " value: " + remainIndexAndGoalTimesMap.get(key));
            }
            // Copy kept intact for the title, because the loop below counts the original map down.
            Map<Integer,Integer> tempRemainIndexAndGoalTimesMap = new HashMap<>(remainIndexAndGoalTimesMap);
            // 学习计划传入groupCount，获得学习组顺序（参照艾宾浩斯遗忘曲线，学习四轮）
            List<Integer> studyPlanList = getEbbinghausList(mList.size());
            Log.d("AxsEdu",String.valueOf(studyPlanList));
            // 遍历学习计划，当前集合中的可以作为新词学习的序列
            for (Integer tempIndex: studyPlanList){
                if (!remainIndexAndGoalTimesMap.containsKey(tempIndex)){
                    resGoalInfo = mList.get(tempIndex);
                    learningWordsTitle = "新词第" + (tempIndex + 1) + "组第" +
                            ((tempRemainIndexAndGoalTimesMap.get(tempIndex) == null) ? 1 : tempRemainIndexAndGoalTimesMap.get(tempIndex) + 1 ) + "轮学习";
                    break;
                }
                else {
                    int remainCount = remainIndexAndGoalTimesMap.get(tempIndex) - 1;
                    if (remainCount == 0){
                        remainIndexAndGoalTimesMap.remove(tempIndex);
                    }else {
                        remainIndexAndGoalTimesMap.put(tempIndex, remainCount);
                    }
                }
            }
            // No round is left in the spaced order, or mList is empty. Fall back to the first
            // group of the date with no record yet or with learnPhase 1, and leave isStudyPage
            // true so that this case gets the test-step title.
            if (resGoalInfo == null){
                // 遍历当天type=0的数据
                for (DailyGoalInfo.GoalInfo goalInfo: mLearningGoalList){
                    // 找到当前日期的type=0的未学习的数据
                    if (TextUtils.equals(goalInfo.plannedDate, selectDate)){
                        if (goalInfo.latestRecord == null || 1 == goalInfo.latestRecord.learnPhase){
                            resGoalInfo = goalInfo;
                            break;
                        }
                    }
                }
            }else {
                // 新词学习阶段
                nowTime = TIME_STUDY;
                // Marks that the choice came from the spaced order, so the test-step title below
                // does not overwrite the round title.
                isStudyPage = false;
            }
            // 学后测试
            if (resGoalInfo == null){
                // 遍历当天type=0的数据
                for (DailyGoalInfo.GoalInfo goalInfo: mLearningGoalList){
                    // 找到当前日期的type=0的未全部答对的数据
                    if (TextUtils.equals(goalInfo.plannedDate, selectDate)){
                        // Retest pass: groups without a record are skipped. A group is skipped as
                        // done only when every word record has scoreDegree 1 and correctRate
                        // equals 1. An empty record list counts as all correct, so it too is
                        // skipped only when correctRate equals 1.
                        if (goalInfo.latestRecord == null){
                            continue;
                        }
                        int tempCorrectCount = 0;
                        for (WordRecordInfo record: goalInfo.latestRecord.wordRecords){
                            if (record.scoreDegree == 1){
                                tempCorrectCount ++;
                            }
                        }
                        if (tempCorrectCount == goalInfo.latestRecord.wordRecords.size()){
                            if (goalInfo.latestRecord.correctRate == 1){
                                continue;
                            }
                        }
                        resGoalInfo = goalInfo;
                        break;
                    }
                }
                // Set even when no group is found; the title and phase below change only when a
                // group was found.
                needToWordsContent = true;
            }else {
                if (isStudyPage){
                    // 上一步新词练习结束
                    learningWordsTitle = "新词整体测试环节";
                    nowTime = TIME_FIRST_PRACTICE;
                }
            }
            // 学后测进入
            if (resGoalInfo != null && needToWordsContent){
                learningWordsTitle = "新词整体测试环节";
                nowTime = TIME_OTHER_PRACTICE;
            }
            // The type 0 done flag is true only when all three searches found nothing.
            if (resGoalInfo != null){
                goalStudyStatusMap.put(0, false);
            }else {
                goalStudyStatusMap.put(0, true);
            }
        }else if (1 == type){ // 反复忘记
            // 1-based position of the chosen recall group among the entries that passed the
            // filter, shown in the title.
            int recallCount = 0;
            for (DailyGoalInfo.GoalInfo goalInfo: goalInfoReCallList){
                // Entries pass when their plannedDate equals date or their type is not 1. The
                // first passing entry with no record or with learnPhase 1 is chosen for the
                // practice step.
                if (TextUtils.equals(goalInfo.plannedDate, date) || goalInfo.type != 1){
                    recallCount++;
                    if (goalInfo.latestRecord == null){
                        resGoalInfo = goalInfo;
                        break;
                    }
                    else if (goalInfo.latestRecord.learnPhase == 1){
                        resGoalInfo = goalInfo;
                        break;
                    }
                }
            }
            // 复习正式测试
            if (resGoalInfo == null){
                // Recounts from zero for the retest pass. That pass looks only at entries of
                // selectDate and uses the same fully-correct rule as the new-word retest.
                recallCount = 0;
                for (DailyGoalInfo.GoalInfo goalInfo: goalInfoReCallList){
                    // 找到当前日期的未全部答对的复习数据
                    if (TextUtils.equals(goalInfo.plannedDate, selectDate)){
                        recallCount++;
                        if (goalInfo.latestRecord == null){
                            continue;
                        }
                        int tempCorrectCount = 0;
                        for (WordRecordInfo record: goalInfo.latestRecord.wordRecords){
                            if (record.scoreDegree == 1){
                                tempCorrectCount ++;
                            }
                        }
                        if (tempCorrectCount == goalInfo.latestRecord.wordRecords.size()){
                            if (goalInfo.latestRecord.correctRate == 1){
                                continue;
                            }
                        }
                        resGoalInfo = goalInfo;
                        break;
                    }
                }
                needToWordsContent = true;
            }else {
                learningWordsTitle = "抗遗忘训练第"+recallCount+"组";
                nowTime = TIME_FIRST_PRACTICE;
            }
            // Found in the retest pass: same title form, with phase TIME_OTHER_PRACTICE.
            if (resGoalInfo != null && needToWordsContent){
                learningWordsTitle = "抗遗忘训练第"+recallCount+"组";
                nowTime = TIME_OTHER_PRACTICE;
            }
            if (resGoalInfo != null){
                goalStudyStatusMap.put(1, false);
            }else {
                goalStudyStatusMap.put(1, true);
            }
        }
        return resGoalInfo;
    }

    /**
     * 根据日期拿当日学习数据
     */
    public static List<List<DailyGoalInfo.GoalInfo>> getDailyGoalData(String date){
        // Returns null when no goals are loaded or the date is empty. Otherwise it returns two
        // lists: index 0 holds the type-0 goals and index 1 the type-1 goals of that date. Either
        // may be empty, and both keep init's sorted order.
        if (dailyGoalInfoList == null || dailyGoalInfoList.isEmpty() || date == null || TextUtils.isEmpty(date))
            return null;
        List<DailyGoalInfo.GoalInfo> planList = new ArrayList<>();
        List<DailyGoalInfo.GoalInfo> reCallList = new ArrayList<>();
        List<List<DailyGoalInfo.GoalInfo>> list = new ArrayList<>();
        for (DailyGoalInfo.GoalInfo tempGoalInfo: dailyGoalInfoList){
            if (TextUtils.equals(date, tempGoalInfo.plannedDate)){
                if (tempGoalInfo.type == 0){
                    planList.add(tempGoalInfo);
                }else if (tempGoalInfo.type == 1){
                    reCallList.add(tempGoalInfo);
                }
            }
        }
        list.add(planList);
        list.add(reCallList);
        return list;
    }

    /**
     * 艾宾浩斯曲线传入当天计划组数，输出组序列
     * @param taskCount 传入组数
     */
    private static List<Integer> getEbbinghausList(int taskCount) {
        // The result lists group indexes in study order, each group exactly four times. Up to
        // three groups just repeat in order: taskCount 2 gives 0,1,0,1,0,1,0,1, and taskCount 0
        // gives an empty list.
        List<Integer> resList = new ArrayList<>();
        // 不满足艾宾浩斯复习次数条件，按顺序学习四轮
        if (taskCount <= 3){
            for (int i = 0; i < 4; i++){
                for (int j = 0; j< taskCount; j++){
                    resList.add(j);
                }
            }
            return resList;
        }else { // 满足艾宾浩斯复习次数条件
            // For more groups, group i sits in slots i, i+2, i+5 and i+11; slots come out in
            // ascending order, and groups sharing a slot come out highest index first. taskCount 4
            // gives slots 0:[0] 1:[1] 2:[2,0] 3:[3,1] 4:[2] 5:[3,0] 6:[1] 7:[2] 8:[3] 11:[0]
            // 12:[1] 13:[2] 14:[3], so 0,1,2,0,3,1,2,3,0,1,2,3,0,1,2,3.
            Map<Integer, List<Integer>> demoStudyPlan = new HashMap<>();
            Map<Integer, List<Integer>> temp = new HashMap<>();
            for (int i = 0; i<taskCount; i++){
                // 每组的前 4 轮序列号
                int finalI = i;
                demoStudyPlan.put(i, new ArrayList<Integer>(){{
                    // 第一轮
                    add(finalI);
                    // 第二轮 间隔为 2
                    add(finalI + 2);
                    // 第三轮 间隔为 3
                    add(finalI + 2 + 3);
                    // 第四轮 间隔为 6
                    add(finalI + 2 + 3 + 6);
                }});
            }
            for (Map.Entry<Integer, List<Integer>> entry: demoStudyPlan.entrySet()){
                Integer key = entry.getKey();
                List<Integer> value = entry.getValue();
                for (Integer valueOth: value){
                    if (temp.containsKey(valueOth)){
                        temp.get(valueOth).add(key);
                    }else {
                        temp.put(valueOth, new ArrayList<Integer>(){{
                            add(key);
                        }});
                    }
                }
            }
            // temp is a HashMap, so its slots are sorted here to fix the order; the descending
            // sort inside each slot makes the result independent of map iteration order as well.
            List<Integer> keyList = new ArrayList<>(temp.keySet());
            Collections.sort(keyList);
            for (Integer keyValue: keyList){
                List<Integer> integers = temp.get(keyValue);
                integers.sort((o1, o2) -> o2 - o1);
                resList.addAll(integers);
            }
            return resList;
        }
    }

    /**
     * 根据goalId找到单个计划目标
     */
    public static DailyGoalInfo.GoalInfo getGoalInfoByGoalId(String goalId) {
        // Searches the new-word list first, then the recall list. Returns null when the id is in
        // neither, including goals of other types, which init keeps only in dailyGoalInfoList.
        DailyGoalInfo.GoalInfo resGoalInfo = null;
        for (DailyGoalInfo.GoalInfo tempGoalInfo: goalInfoPlanList){
            if (TextUtils.equals(tempGoalInfo.id, goalId)){
                resGoalInfo = tempGoalInfo;
                break;
            }
        }
        if (resGoalInfo != null){
            return resGoalInfo;
        }
        for (DailyGoalInfo.GoalInfo tempGoalInfo: goalInfoReCallList){
            if (TextUtils.equals(tempGoalInfo.id, goalId)){
                resGoalInfo = tempGoalInfo;
                break;
            }
        }
        return resGoalInfo;
    }

    /**
     * Builds one summary row per planned date of the loaded goals. Returns null when nothing is
     * loaded or no word plan is cached.
     */
    public static List<GoalSummaryInfo> getGoalSummaryList(){
        if (dailyGoalInfoList.isEmpty()){
            return null;
        }
        WordPlanInfo wordPlanInfo = getWordPlan();
        if (wordPlanInfo == null){
            return null;
        }
        int planCount = 0;
        // 按日期分组
        Map<String, List<DailyGoalInfo.GoalInfo>> groupByDate = dailyGoalInfoList.stream()
                .collect(Collectors.groupingBy(goalInfo -> goalInfo.plannedDate));
        // Sorting compares the date strings as text, so rows come out in ascending string order of
        // plannedDate.
        List<Map.Entry<String, List<DailyGoalInfo.GoalInfo>>> entries = new ArrayList<>(groupByDate.entrySet());
        entries.sort(Map.Entry.comparingByKey());
        String startDate = "";
        // 日历
        int index = 1;
        List<GoalSummaryInfo> goalSummaryInfos = new ArrayList<>();
        for (int i = 0; i< entries.size(); i++){
            Map.Entry<String, List<DailyGoalInfo.GoalInfo>> entry = entries.get(i);
            // index is the 1-based day number counted from the first date: a date three days after
            // it gets 4. When AppUtils.daysBetween returns -1, the row position i+1 is used
            // instead.
            if (i == 0){
                startDate = entry.getKey(); // 起始日期
            }else {
                int daysBetween = AppUtils.daysBetween(startDate, entry.getKey()); // 相比起始日期的天数
                if (daysBetween != -1){
                    index = daysBetween + 1;
                }else {
                    index = i+1;
                }
            }
            List<DailyGoalInfo.GoalInfo> dailyGoals = entry.getValue();
            if (dailyGoals == null || dailyGoals.isEmpty()){
                break;
            }
            GoalSummaryInfo goalSummaryInfo = new GoalSummaryInfo();
            // The row's id, planId and date come from the first goal of that date.
            DailyGoalInfo.GoalInfo mainGoalInfo = dailyGoals.get(0);
            goalSummaryInfo.id = mainGoalInfo.id;
            goalSummaryInfo.planId = mainGoalInfo.planId;
            goalSummaryInfo.plannedDate = mainGoalInfo.plannedDate;
            goalSummaryInfo.index = index;

            // Per-date counters: goal counts by type and how many of them isGoalComplete accepts,
            // plus word counts split into all, correct and not yet tested.
            int newLearn = 0; // 新词任务
            int realNewLearn = 0; // 真实新词任务
            int okNewLearn = 0; // 新词学习结束
            int unTestNewLearn = 0; // 新词任务未做
            int reviewLearn = 0; // 复习任务
            int okReviewLearn = 0; // 复习任务结束
            int reviewWordsCount = 0; // 复习单词数
            int correctNewWordCount = 0; // 新词学对数
            int correctReWCount = 0; // 复习学对数
            int unTestReWCount = 0; // 复习未学
            for (DailyGoalInfo.GoalInfo tempGoal: dailyGoals){
                if (tempGoal.type == 0){
                    newLearn++;
                    if (wordPlanInfo.type == 1){
                        if (tempGoal.words != null){
                            planCount += tempGoal.words.size();
                        }
                    }
                    if (tempGoal.words != null){
                        realNewLearn += tempGoal.words.size();
                    }
                    // A goal with words but no record adds all its words to the untested count and
                    // is not checked further. Correct words are counted only for goals that
                    // isGoalComplete accepts.
                    if (tempGoal.latestRecord == null && tempGoal.words != null){
                        unTestNewLearn += tempGoal.words.size();
                        continue;
                    }
                    if (isGoalComplete(tempGoal)) {
                        {
                            for (WordRecordInfo record: tempGoal.latestRecord.wordRecords){
                                if (record.scoreDegree == 1){
                                    correctNewWordCount++;
                                }
                            }
                        }
                        okNewLearn++;
                    }
                }else if (tempGoal.type == 1){
                    reviewLearn++;
                    if (tempGoal.words != null){
                        reviewWordsCount += tempGoal.words.size();
                    }
                    if (tempGoal.latestRecord == null && tempGoal.words != null){
                        unTestReWCount += tempGoal.words.size();
                        continue;
                    }
                    if (isGoalComplete(tempGoal)) {
                        {
                            for (WordRecordInfo record: tempGoal.latestRecord.wordRecords){
                                if (record.scoreDegree == 1){
                                    correctReWCount++;
                                }
                            }
                        }
                        okReviewLearn++;
                    }
                }
            }
            // 判断新词学习情况
            if (newLearn == 0){
                // Status codes: 0 means no goals of this kind, 1 none complete, 2 some complete, 3
                // all complete. reviewStatus below uses the same codes.
                goalSummaryInfo.newStatus = 0;
            }else {
                if (okNewLearn == 0){
                    goalSummaryInfo.newStatus = 1;
                }
                else if (okNewLearn < newLearn){
                    goalSummaryInfo.newStatus = 2;
                }else {
                    goalSummaryInfo.newStatus = 3;
                }
            }
            // 判断复习情况
            if (reviewLearn == 0){
                goalSummaryInfo.reviewStatus = 0;
            }else {
                if (okReviewLearn == 0){
                    goalSummaryInfo.reviewStatus = 1;
                }
                else if (okReviewLearn < reviewLearn){
                    goalSummaryInfo.reviewStatus = 2;
                }else {
                    goalSummaryInfo.reviewStatus = 3;
                }
            }
            goalSummaryInfo.newWordsNum = realNewLearn;
            goalSummaryInfo.newOKNum = correctNewWordCount;
            goalSummaryInfo.newUnTestNum = unTestNewLearn;
            goalSummaryInfo.newWordsAccuracy = 0F;
            // Accuracy is a whole percent: the long division truncates before BigDecimal sees it,
            // so 2 correct of 3 words gives 200/3 = 66 and 66.0.
            if (realNewLearn > 0 && correctNewWordCount > 0){
                goalSummaryInfo.newWordsAccuracy = BigDecimal.valueOf(correctNewWordCount * 100L / realNewLearn)
                        .setScale(0, RoundingMode.HALF_UP).floatValue();
            }
            goalSummaryInfo.reviewWordsNum = reviewWordsCount;
            goalSummaryInfo.reviewOKNum = correctReWCount;
            goalSummaryInfo.reviewUnTestNum = unTestReWCount;
            goalSummaryInfo.reviewWordsAccuracy = 0F;
            if (reviewWordsCount > 0 && correctReWCount > 0){
                goalSummaryInfo.reviewWordsAccuracy = BigDecimal.valueOf(correctReWCount * 100L / reviewWordsCount)
                        .setScale(0, RoundingMode.HALF_UP).floatValue();
            }
            AppUtils.isToday(goalSummaryInfo.plannedDate);
            goalSummaryInfos.add(goalSummaryInfo);
        }
        if (wordPlanInfo.type == 1){
            if (wordPlanInfo.wordsCount > planCount){
                int passCount = wordPlanInfo.wordsCount - planCount;
                int dailyLearning = wordPlanInfo.wordsDailyLearning;
            }
        }
        return goalSummaryInfos;
    }

    public static boolean getIsToMatchPage() {
        return isToMatchPage;
    }

    /**
     * Returns the live list, not a copy.
     */
    public static List<WordInfo> getLearningWordsCollection() {
        return wordInfoList;
    }

    public static String getLearningWordsTitle() {
        return learningWordsTitle;
    }

    /**
     * 当前学习下一组
     * @param goalId 当前组id
     * @param type 当前任务类型
     * @param time 当前阶段
     * @param needToWordsContent 是否更新学习标题
     */
    public static DailyGoalInfo.GoalInfo getNextGoal(String goalId, int type, int time, boolean needToWordsContent) {
        // A negative phase, such as the -1 that nowTime holds after a reset, returns null with no
        // state changed.
        if (time < 0){
            return null;
        }
        DailyGoalInfo.GoalInfo resGoalInfo = null;
        goalType = type;
        // 优先找学习计划 找第一条未完成的
        if (type == 0){ // 学习计划
            // Same lazy build as in getCurShowGoal. It filters by selectDate, so that method must
            // have set the date earlier, and a list that is already built is reused unchanged.
            if (mLearningGoalList == null){
                mLearningGoalList = new ArrayList<>();
                for (DailyGoalInfo.GoalInfo goalInfo: goalInfoPlanList){
                    // 当前日期的type为 0 未完成的才入队
                    if (goalInfo.type == 0 && TextUtils.equals(selectDate, goalInfo.plannedDate)){
                        if (!isGoalComplete(goalInfo)){
                            mLearningGoalList.add(goalInfo);
                        }
                    }
                }
            }
            // 当前组
            DailyGoalInfo.GoalInfo nowGoalInfo = null;
            // The current goal must be in the cached list; otherwise null is returned before any
            // flag changes.
            for (DailyGoalInfo.GoalInfo tempGoalInfo: mLearningGoalList){
                if (TextUtils.equals(tempGoalInfo.id, goalId)){
                    nowGoalInfo = tempGoalInfo;
                    break;
                }
            }
            if (nowGoalInfo == null){
                return null;
            }
            // Marked not done at the start; set back to true below only if no next goal is found.
            goalStudyStatusMap.put(0, false);
            // 查找当天type=0的数据
            List<DailyGoalInfo.GoalInfo> mList = new ArrayList<>();
            for (DailyGoalInfo.GoalInfo goalInfo: mLearningGoalList){
                if (TextUtils.equals(goalInfo.plannedDate, nowGoalInfo.plannedDate)){
                    if (goalInfo.type == 0){
                        mList.add(goalInfo);
                    }
                }
            }
            // 按艾宾浩斯序列学习下一组
            if (time == TIME_STUDY){
                // 剩余学习次数
                int nowTimesNum = nowGoalInfo.remainingLearningTimes;
                // 当前组序号
                int nowGroupIndex = mList.indexOf(nowGoalInfo);
                // 各组出现到第几轮（从第一轮开始）
                Map<Integer,Integer> groupTimesCount = new HashMap<>();
                // nowIndex counts the slots of the current group passed so far; the next goal is
                // the slot right after that group's (4 - remaining)-th slot. Two groups, current
                // group 0, remaining 3: in the order 0,1,0,1,... the first 0 raises nowIndex to 1,
                // then slot 1 matches and group 1 is returned as round 1. With remaining 4 the
                // first slot is returned; if the matching slot lies past the end, the loop ends
                // with null.
                int nowIndex = 0;
                List<Integer> integers = getEbbinghausList(mList.size());
                for (Integer num: integers){
                    groupTimesCount.put(num, groupTimesCount.containsKey(num) ? groupTimesCount.get(num) + 1 : 1);
                    if (nowIndex == 4 - nowTimesNum){
                        resGoalInfo = mList.get(num);
                        if (needToWordsContent){
                            learningWordsTitle = "新词第" + (num + 1) + "组第" + (groupTimesCount.get(num)) + "轮学习";
                        }
                        break;
                    }
                    if (num == nowGroupIndex){
                        nowIndex++;
                    }
                }
            }else if (time == TIME_FIRST_PRACTICE){ // 按顺序往下复习
                DailyGoalInfo.GoalInfo tempFirstGoal = null;
                // Test step in list order: returns the group after goalId in mList, or null when
                // goalId is the last one.
                for (DailyGoalInfo.GoalInfo goalInfo: mList){
                    // 取当前组之后的一组
                    if (tempFirstGoal != null){
                        if (needToWordsContent){
                            learningWordsTitle = "新词整体测试环节";
                        }
                        resGoalInfo = goalInfo;
                        break;
                    }
                    if (TextUtils.equals(goalInfo.id, goalId)){
                        tempFirstGoal = goalInfo;
                    }
                }
            }else {
                // Retest step for any other non-negative time. Picks the first group that has a
                // record, is not fully correct by the same rule as getCurShowGoal, and has not yet
                // been passed to addGoalId with type 0.
                for (DailyGoalInfo.GoalInfo goalInfo: mList){
                    // 找到未全部答对且本轮未测过的数据
                    if (goalInfo.latestRecord == null){
                        continue;
                    }
                    int tempCorrectCount = 0;
                    for (WordRecordInfo record: goalInfo.latestRecord.wordRecords){
                        if (record.scoreDegree == 1){
                            tempCorrectCount ++;
                        }
                    }
                    if (tempCorrectCount == goalInfo.latestRecord.wordRecords.size()){
                        if (goalInfo.latestRecord.correctRate == 1){
                            continue;
                        }
                    }
                    if (curTestUsedPlanGoalIds.contains(goalInfo.id)){
                        continue;
                    }
                    if (needToWordsContent){
                        learningWordsTitle = "新词整体测试环节";
                    }
                    resGoalInfo = goalInfo;
                    break;
                }
            }
            if (resGoalInfo == null){
                goalStudyStatusMap.put(0, true);
            }
            return resGoalInfo;
        }else if (1 == type){ // 反复忘记
            // 当前组
            DailyGoalInfo.GoalInfo nowGoalInfo = null;
            // Recall goals are looked up in goalInfoReCallList directly; no cached list is used
            // for type 1.
            for (DailyGoalInfo.GoalInfo tempGoalInfo: goalInfoReCallList){
                if (TextUtils.equals(tempGoalInfo.id, goalId)){
                    nowGoalInfo = tempGoalInfo;
                    break;
                }
            }
            if (nowGoalInfo == null){
                return null;
            }
            goalStudyStatusMap.put(1, false);
            List<DailyGoalInfo.GoalInfo> mList = new ArrayList<>();
            for (DailyGoalInfo.GoalInfo goalInfo: goalInfoReCallList){
                if (TextUtils.equals(goalInfo.plannedDate, nowGoalInfo.plannedDate)){
                    if (goalInfo.type == 1){
                        mList.add(goalInfo);
                    }
                }
            }
            if (time == TIME_FIRST_PRACTICE){ // 按顺序往下复习
                // The next recall group by list position; the title uses nowIndex + 2, which is
                // the 1-based number of that next group.
                int nowIndex = mList.indexOf(nowGoalInfo);
                if (mList.size() > nowIndex+1){
                    resGoalInfo = mList.get(nowIndex+1);
                    if (needToWordsContent){
                        learningWordsTitle = "抗遗忘训练第"+(nowIndex+2)+"组";
                    }
                }
            }else {
                // Retest for recall, skipping ids recorded through addGoalId with type 1; the
                // title shows the 1-based index i+1.
                for (int i = 0; i< mList.size(); i++){
                    DailyGoalInfo.GoalInfo goalInfo = mList.get(i);
                    // 找到未全部答对且本轮未测过的复习数据
                    if (goalInfo.latestRecord == null){
                        continue;
                    }
                    int tempCorrectCount = 0;
                    for (WordRecordInfo record: goalInfo.latestRecord.wordRecords){
                        if (record.scoreDegree == 1){
                            tempCorrectCount ++;
                        }
                    }
                    if (tempCorrectCount == goalInfo.latestRecord.wordRecords.size()){
                        if (goalInfo.latestRecord.correctRate == 1){
                            continue;
                        }
                    }
                    if (curTestUsedReCallGoalIds.contains(goalInfo.id)){
                        continue;
                    }
                    if (needToWordsContent){
                        learningWordsTitle = "抗遗忘训练第"+(i+1)+"组";
                    }
                    resGoalInfo = goalInfo;
                    break;
                }
            }
            if (resGoalInfo == null){
                goalStudyStatusMap.put(1, true);
            }
        }
        // Type 1 falls through to here; any other type returns null without touching the done
        // flags.
        return resGoalInfo;
    }

    public static int getNowTime() {
        return nowTime;
    }

    /**
     * 得到单词测试结果
     */
    public static int getSingleWordMatchResult(String word) {
        // -99 marks a word that is not in the current exercise; otherwise the value is one of the
        // STATUS_ codes. ConcurrentHashMap rejects null keys, so word must not be null.
        if (wordMatchResultMap.containsKey(word)){
            return wordMatchResultMap.get(word);
        }
        return -99;
    }

    /**
     * False until a search for that type has run; after that, true means the last search found no
     * goal left.
     */
    public static boolean getStudyStatus(int type){
        boolean res = false;
        if (goalStudyStatusMap.containsKey(type)){
            res = goalStudyStatusMap.get(type);
        }
        return res;
    }

    /**
     * 获得今日type下答对单词数量
     * @param date
     * @param type
     */
    public static int getTodayGoalInfoOKWordNum(String date, int type){
        // Counts word records with scoreDegree 1 in the latest record of each goal of the date.
        // Goals without a record add nothing, and a type other than 0 or 1 gives 0.
        int res = 0;
        if(type == 0){
            if (goalInfoPlanList == null)
                return res;
            for (DailyGoalInfo.GoalInfo goalInfo: goalInfoPlanList){
                if (TextUtils.equals(goalInfo.plannedDate, date)){
                    if (goalInfo.latestRecord != null){
                        for (WordRecordInfo wordRecordInfo: goalInfo.latestRecord.wordRecords){
                            if (wordRecordInfo.scoreDegree == 1){
                                res++;
                            }
                        }
                    }
                }
            }
        }else if (1 == type){
            if (goalInfoReCallList == null)
                return res;
            for (DailyGoalInfo.GoalInfo goalInfo: goalInfoReCallList){
                if (TextUtils.equals(goalInfo.plannedDate, date)){
                    if (goalInfo.latestRecord != null){
                        for (WordRecordInfo wordRecordInfo: goalInfo.latestRecord.wordRecords){
                            if (wordRecordInfo.scoreDegree == 1){
                                res++;
                            }
                        }
                    }
                }
            }
        }
        return res;
    }

    /**
     * 获得今日计划数
     * @param date
     */
    public static int getTodayGoalInfoPlanNum(String date){
        // Counts the new-word goals of the date, not their words.
        int res = 0;
        if (goalInfoPlanList == null)
            return res;
        for (DailyGoalInfo.GoalInfo goalInfo: goalInfoPlanList){
            if (TextUtils.equals(goalInfo.plannedDate, date)){
                res++;
            }
        }
        return res;
    }

    /**
     * 获得今日type下学习时长
     * @param date
     * @param type
     */
    public static long getTodayGoalInfoSeconds(String date, int type){
        // Sums latestRecord.elapsedTime over the goals of the date; goals without a record add 0.
        long res = 0L;
        if(type == 0){
            if (goalInfoPlanList == null)
                return res;
            for (DailyGoalInfo.GoalInfo goalInfo: goalInfoPlanList){
                if (TextUtils.equals(goalInfo.plannedDate, date)){
                    if (goalInfo.latestRecord != null){
                        res += goalInfo.latestRecord.elapsedTime;
                    }
                }
            }
        }else if (1 == type){
            if (goalInfoReCallList == null)
                return res;
            for (DailyGoalInfo.GoalInfo goalInfo: goalInfoReCallList){
                if (TextUtils.equals(goalInfo.plannedDate, date)){
                    if (goalInfo.latestRecord != null){
                        res += goalInfo.latestRecord.elapsedTime;
                    }
                }
            }
        }
        return res;
    }

    /**
     * 获得今日type下单词数量
     * @param date
     * @param type
     */
    public static int getTodayGoalInfoWordNum(String date, int type){
        // Sums the word list sizes of the goals of the date.
        int res = 0;
        if(type == 0){
            if (goalInfoPlanList == null)
                return res;
            for (DailyGoalInfo.GoalInfo goalInfo: goalInfoPlanList){
                if (TextUtils.equals(goalInfo.plannedDate, date)){
                    res += goalInfo.words.size();
                }
            }
        }else if (1 == type){
            if (goalInfoReCallList == null)
                return res;
            for (DailyGoalInfo.GoalInfo goalInfo: goalInfoReCallList){
                if (TextUtils.equals(goalInfo.plannedDate, date)){
                    res += goalInfo.words.size();
                }
            }
        }
        return res;
    }
    /**
     * 获得今日type下的GoalInfo集合
     * @param date 日期
     * @param type 类型
     */
    public static List<DailyGoalInfo.GoalInfo> getTodayGoalInfos(String date, int type){
        // Returns a new list on each call, in init's sorted order; a type other than 0 or 1 gives
        // an empty list.
        List<DailyGoalInfo.GoalInfo> resGoalInfos = new ArrayList<>();
        if (goalInfoPlanList == null)
            return resGoalInfos;
        if (type == 0){
            for (DailyGoalInfo.GoalInfo goalInfo: goalInfoPlanList){
                if (TextUtils.equals(goalInfo.plannedDate, date)){
                    resGoalInfos.add(goalInfo);
                }
            }
        }else if (1 == type){
            for (DailyGoalInfo.GoalInfo goalInfo: goalInfoReCallList){
                if (TextUtils.equals(goalInfo.plannedDate, date)){
                    resGoalInfos.add(goalInfo);
                }
            }
        }
        return resGoalInfos;
    }

    /**
     * 根据goalId获取某组单词
     */
    public static List<WordInfo> getWordListByGoalId(String goalId) {
        // Null when no list was stored for goalId through setGoalId2WordList.
        if (goalId2WordListMap != null && goalId2WordListMap.containsKey(goalId)){
            return goalId2WordListMap.get(goalId);
        }
        return null;
    }

    /**
     * The live map: writes by callers change what getSingleWordMatchResult reads.
     */
    public static Map<String, Integer> getWordMatchResultMap() {
        return wordMatchResultMap;
    }

    public static WordPlanInfo getWordPlan() {
        return mWordPlan;
    }

    /**
     * 计划初始化入口 存储学词计划
     */
    public static void init(List<DailyGoalInfo.GoalInfo> dailyGoalInfos){
        // Null or empty input is ignored and the goals loaded before stay. Otherwise the cached
        // group list is dropped first, so the next search rebuilds it from the new goals.
        if (dailyGoalInfos == null || dailyGoalInfos.isEmpty())
            return;
        clearLearningGoalCollection();
        dailyGoalInfoList.clear();
        goalInfoPlanList.clear();
        goalInfoReCallList.clear();
        dailyGoalInfoList.addAll(dailyGoalInfos);
        // Sorted by GoalInfo's own natural order. The split below keeps that order, which fixes
        // group numbering and the positions shown in titles. Goals of other types stay only in
        // dailyGoalInfoList.
        Collections.sort(dailyGoalInfoList);
        for (DailyGoalInfo.GoalInfo tempGoalInfo: dailyGoalInfoList){
            if (tempGoalInfo.type == 0){
                goalInfoPlanList.add(tempGoalInfo);
            }else if(tempGoalInfo.type == 1){
                goalInfoReCallList.add(tempGoalInfo);
            }
        }
    }

    /**
     * 当前组是否真的完成
     */
    private static boolean isGoalComplete(DailyGoalInfo.GoalInfo tempGoalInfo) {
        // A new-word group is complete only when its latest record has word records, no learning
        // rounds remain and learnPhase is 0. A recall group needs a record with word records and
        // learnPhase 0. Any other type is never complete.
        if (tempGoalInfo.type == 0){
            if (tempGoalInfo.latestRecord == null){
                return false;
            }
            if (tempGoalInfo.latestRecord.wordRecords == null || tempGoalInfo.latestRecord.wordRecords.isEmpty()){
                return false;
            }
            if (tempGoalInfo.remainingLearningTimes == 0 && tempGoalInfo.latestRecord.learnPhase == 0){
                return true;
            }
            return false;
        }else if (tempGoalInfo.type == 1){
            if (tempGoalInfo.latestRecord == null){
                return false;
            }
            if (tempGoalInfo.latestRecord.wordRecords == null || tempGoalInfo.latestRecord.wordRecords.isEmpty()){
                return false;
            }
            if (tempGoalInfo.latestRecord.learnPhase == 0){
                return true;
            }
            return false;
        }else {
            return false;
        }
    }

    /**
     * 保存某组单词
     * @param goalId
     * @param wordInfos
     */
    public static void setGoalId2WordList(String goalId, List<WordInfo> wordInfos){
        if (goalId2WordListMap == null){
            goalId2WordListMap = new HashMap<>();
        }
        // Replaces any list stored earlier for the same goalId.
        goalId2WordListMap.put(goalId, wordInfos);
    }

    public static void setIsToMatchPage(boolean isToMatchPage) {
        WordConstants.isToMatchPage = isToMatchPage;
    }

    public static void setLearningWordsTitle(String learningWordsTitle) {
        WordConstants.learningWordsTitle = learningWordsTitle;
    }

    public static void setNowTime(int nowTime) {
        WordConstants.nowTime = nowTime;
    }

    /**
     * 设置当前选中词书
     * @param plan 词书
     */
    public static void setWordPlan(WordPlanInfo plan) {
        // Switching from one cached plan to another first runs clearAll, wiping the loaded goals
        // and the exercise state; a call made when no plan is cached keeps them.
        if (mWordPlan != null){
            clearAll();
        }
        mWordPlan = plan;
    }

    /**
     * 设置配对题单词
     * @param words
     */
    public static void setWords(List<WordInfo> words) {
        // Copies the given list and resets every word to STATUS_DEFAULT. Words that repeat share
        // one map entry, and a null word fails because ConcurrentHashMap rejects null keys.
        wordInfoList = new ArrayList<>(words);
        wordMatchResultMap.clear();
        for (WordInfo wordInfo: wordInfoList){
            wordMatchResultMap.put(wordInfo.word, 0);
        }
    }

    /**
     * 日计划规划走势图
     * @param wordPlanInfo
     * @param dailyGoalInfos
     */
    public static List<GoalSummaryInfo> getGoalSummaryList(WordPlanInfo wordPlanInfo, List<DailyGoalInfo.GoalInfo> dailyGoalInfos){
        if (wordPlanInfo == null){
            return null;
        }
        // Without goals, only a plan of type 1 gets past this check.
        if (wordPlanInfo.type != 1 && (dailyGoalInfos == null || dailyGoalInfos.isEmpty())){
            return null;
        }
        int planCount = 0;
        if (dailyGoalInfos != null && !dailyGoalInfos.isEmpty()){
            // planCount sums the word counts of type-0 goals, skipping goals with a null word
            // list.
            for (DailyGoalInfo.GoalInfo dailyGoalInfo:dailyGoalInfos){
                if (dailyGoalInfo.type == 0 && dailyGoalInfo.words != null){
                    planCount += dailyGoalInfo.words.size();
                }
            }
        }
        int wordsCount = wordPlanInfo.wordsCount;
        return null;
    }
}
