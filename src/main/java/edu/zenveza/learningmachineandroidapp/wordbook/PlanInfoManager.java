/*
 * Keeps an in-memory list of word plans and derives study statistics from a plan's daily goals; it
 * also builds JSON arrays of new learning and review goals. The list in mPlanInfoList is shared
 * process-wide: setPlanInfoList fills it, getPlanById looks plans up in it, and addPlanInfo,
 * updatePlanNameById and deletePlanById change it. Both calculateTodayPlanData overloads classify
 * each goal through the same helpers (isGoalComplete, calculateSingleGoalData,
 * getGoalLearnedWordsNum), keyed on remainingLearningTimes and the latest record's learnPhase, and
 * fill a TodayPlanData. getPlannedDays, a ceiling division, sizes the learning schedule both when
 * goals are created and when remaining days are estimated.
 */
package edu.zenveza.learningmachineandroidapp.wordbook;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;

import com.ralvirix.common.bean.DailyGoalInfo;
import com.ralvirix.common.bean.GoalRecordInfo;
import com.ralvirix.common.bean.WordPlanInfo;
import com.ralvirix.common.bean.WordRecordInfo;

import app.util.AppUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlanInfoManager {
    /**
     * Values for TodayPlanData.newWordsStatus and reviewWordsStatus. UNDEFINED marks a day that
     * has no goals of that kind.
     */
    public static final int TODAY_PLAN_STATUS_UNDEFINED = -1;
    public static final int TODAY_PLAN_STATUS_START = 0;
    public static final int TODAY_PLAN_STATUS_CONTINUE = 1;
    public static final int TODAY_PLAN_STATUS_COMPLETE = 2;
    public static final int TODAY_PLAN_STATUS_RETRY = 3;
    private static final String TAG = "PlanInfoManager";
    /**
     * One list for the whole process, shared by every static method here. getPlanInfoList and
     * deletePlanById hand out this same live instance, so changes a caller makes to it change the
     * stored plans.
     */
    private static final List<WordPlanInfo> mPlanInfoList = new ArrayList<>(); // 计划信息列表
    /**
     * 每日目标类型：0，学习；1，复习；2，重背
     */
    public static final int GOAL_TYPE_PLAN = 0;
    public static final int GOAL_TYPE_RECALL = 1;
    public static final int GOAL_TYPE_ERROR_BOOK = 2;
    /**
     * 每日目标状态：0，无单词；1，未开始；2，未完成；3，已完成
     */
    public static final int GOAL_STATUS_NO_WORDS = 0;
    /**
     * calculateSingleGoalData never assigns GOAL_STATUS_NO_WORDS explicitly, but it is 0, the int
     * default, so any goal it leaves unclassified reports this status.
     */
    public static final int GOAL_STATUS_NO_START = 1;
    public static final int GOAL_STATUS_NO_FINISH = 2;
    public static final int GOAL_STATUS_FINISH = 3;
    /**
     * 默认单词学习默认选择个数
     */
    public static final int WORD_LEARN_SELECT_DEFAULT_NUM = 10;
    /**
     * 每个单词的默认消耗时间：1min/individual，15s/individual
     */
    public static final int TIME_CONSUME_NEW_WORD = 60;
    public static final int TIME_CONSUME_RECALL_WORD = 15;

    /**
     * Per-goal result of calculateSingleGoalData. The calculateTodayPlanData overload that takes
     * only a goal list sums these into TodayPlanData.
     */
    @Keep
    public static class SingleGoalData implements Serializable {
        /**
         * Stays at 0 (GOAL_STATUS_NO_WORDS) when calculateSingleGoalData matches no branch, for
         * example an error-book goal or a finished plan goal with no word records.
         */
        public int goalStatus; // 当前目标的状态
        public int goalWordsNum; // 当前目标的单词数量
        public int goalOkWordsNum; // 当前目标ok的单词数量
        public int goalLearnedWordsNum; // 当前目标学习或重背了的单词数量
    }

    /**
     * Snapshot of plan progress built by either calculateTodayPlanData overload. Each overload
     * fills the fields by its own rules, so the same field can mean slightly different things
     * depending on which one produced it.
     */
    @Keep
    public static class TodayPlanData implements Serializable {
        /**
         * Days from today to the next dated goal. The list overload gives 0 when today is the last
         * dated entry and the gap to the first future date otherwise. The planInfo overload always
         * sets 1.
         */
        public int nextPlannedDay;
        public int planTotalDays = 0; // 计划总天数
        public int learningTotalDays = 0; // 单词学习总天数
        public int learningRemainingDays = 0; // 单词学习剩余天数
        public int recallTotalDays = 0; // 单词重背总天数
        public int recallRemainingDays = 0; // 单词重背剩余天数
        public int completeOnTimeDays = 0; // 按时完成天数
        public int incompleteOnTimeDays = 0; // 未按时完成天数
        public int learnedWordsNum = 0; // 已学词数
        public int newWordsNum = 0; // 新词总数量
        public int newWordsOKNum = 0; // 新词完成总数量
        public int newWordsLearnedNum = 0; // 单词在当前阶段总学习量包括学习和重背
        public int plannedGoalNum = 0; // 计划生成的目标总个数
        public int plannedGoalOKNum = 0; // 计划生成的目标完成的总个数
        public int reviewWordsNum = 0; // 复习词总数量
        public int reviewWordsOKNum = 0; // 复习完成词总数量
        public int reviewWordsLearnedNum = 0; // 复习的单词量
        public int recallGoalNum = 0; // 重背生成的目标总个数
        public int recallGoalOKNum = 0; // 重背生成的目标完成的总个数
        /**
         * Both statuses start as UNDEFINED, so a day with no goals of that kind keeps that value.
         */
        public int newWordsStatus = TODAY_PLAN_STATUS_UNDEFINED; // 新词状态
        public int reviewWordsStatus = TODAY_PLAN_STATUS_UNDEFINED; // 复习词状态
        /**
         * The list overload stores the number of goals on the next date here, not a word count.
         * The planInfo overload with no goals stores planInfo.wordsDailyLearning, and with goals
         * it stores 0.
         */
        public int nextDayNewWordsNum = 0; // 下一次学习新词数量
        public int nextDayRecallWordsNum = 0; // 下一次复习词数量
    }

    /**
     * Returns the live shared list itself, not a copy.
     */
    public static List<WordPlanInfo> getPlanInfoList() {
        return mPlanInfoList;
    }

    /**
     * A null or empty argument is ignored, so this method can never empty the stored list.
     * Otherwise the elements are copied into the shared list, and later changes to the caller's
     * list are not seen.
     */
    public static void setPlanInfoList(List<WordPlanInfo> planInfoList) {
        if (planInfoList == null || planInfoList.isEmpty()) return;
        final List<WordPlanInfo> list = mPlanInfoList;
        list.clear();
        list.addAll(planInfoList);
    }

    /**
     * Replaces an existing plan with the same objectId, or appends a new one. The new plan always
     * ends up last in the list.
     */
    public static void addPlanInfo(WordPlanInfo planInfo) {
        if (planInfo == null) return;
        final List<WordPlanInfo> list = mPlanInfoList;
        // The objectId-based removal only runs when contains(), which relies on
        // WordPlanInfo.equals, reports a match. If equals does not match, the plan is appended
        // next to any older entry that has the same objectId.
        if (!list.isEmpty() && list.contains(planInfo)) {
            list.removeIf(item -> TextUtils.equals(planInfo.objectId, item.objectId));
        }
        list.add(planInfo);
    }

    /**
     * Linear search by objectId. Returns the first match, or null for an empty id, an empty list
     * or no match.
     */
    public static WordPlanInfo getPlanById(String planId) {
        if (planId == null || TextUtils.isEmpty(planId)) return null;
        final List<WordPlanInfo> list = mPlanInfoList;
        if (list.isEmpty()) return null;
        for (WordPlanInfo planInfo : list) {
            if (TextUtils.equals(planId, planInfo.objectId)) {
                return planInfo;
            }
        }
        return null;
    }

    /**
     * Matches on the plan's id field, whereas getPlanById and deletePlanById match on objectId.
     * Returns null only for an empty id or an empty list. If no plan matches, it returns an
     * unchanged copy.
     */
    public static List<WordPlanInfo> updatePlanNameById(String planId, String planName) {
        if (planId == null || TextUtils.isEmpty(planId)) return null;
        final List<WordPlanInfo> list = mPlanInfoList;
        if (list.isEmpty()) return null;
        // The copy is shallow: setting name changes the same WordPlanInfo instance held in the
        // shared list. The list returned to the caller is separate from the shared list.
        final List<WordPlanInfo> tempList = new ArrayList<>(list);
        for (WordPlanInfo planInfo : tempList) {
            if (TextUtils.equals(planInfo.id, planId)) {
                planInfo.name = planName;
                break;
            }
        }
        setPlanInfoList(tempList);
        return tempList;
    }

    /**
     * Removes every plan with this objectId. Returns the live shared list if anything was removed,
     * and null if nothing was removed or the input was empty.
     */
    public static List<WordPlanInfo> deletePlanById(String planId) {
        if (planId == null || TextUtils.isEmpty(planId)) return null;
        final List<WordPlanInfo> list = mPlanInfoList;
        if (list.isEmpty()) return null;
        if (list.removeIf(item -> TextUtils.equals(planId, item.objectId))) {
            return list;
        } else {
            return null;
        }
    }

    /**
     * Strict completion test used by the planInfo overload and getLearnedDate. The goal needs a
     * latest record in learnPhase 0 with at least one word record, and no learning passes left.
     * calculateSingleGoalData can report FINISH without word records when correctRate is exactly
     * 1.0, which this test does not.
     */
    private static boolean isGoalComplete(DailyGoalInfo.GoalInfo goal) {
        return goal.latestRecord != null && goal.latestRecord.wordRecords != null
                && !goal.latestRecord.wordRecords.isEmpty() && goal.remainingLearningTimes == 0
                && goal.latestRecord.learnPhase == 0;
    }

    /**
     * Splits a day's goals into [plan goals, recall goals]. Both lists are always present,
     * possibly empty. Goals of any other type, such as GOAL_TYPE_ERROR_BOOK, are dropped, so they
     * are never counted as finished by the caller.
     */
    private static List<List<DailyGoalInfo.GoalInfo>> separateDailyGoals(List<DailyGoalInfo.GoalInfo> dailyGoals) {
        if (dailyGoals == null || dailyGoals.isEmpty()) return null;
        List<DailyGoalInfo.GoalInfo> goalInfoList1 = new ArrayList<>();
        List<DailyGoalInfo.GoalInfo> goalInfoList2 = new ArrayList<>();
        for (DailyGoalInfo.GoalInfo goalInfo : dailyGoals) {
            if (goalInfo.type == GOAL_TYPE_PLAN) {
                goalInfoList1.add(goalInfo);
            } else if (goalInfo.type == GOAL_TYPE_RECALL) {
                goalInfoList2.add(goalInfo);
            }
        }
        List<List<DailyGoalInfo.GoalInfo>> separateList = new ArrayList<>();
        separateList.add(goalInfoList1);
        separateList.add(goalInfoList2);
        return separateList;
    }

    /**
     * Counts words as "touched": a goal contributes either all its words or none. Returns 0 for a
     * null goal or a goal with null words.
     */
    private static int getGoalLearnedWordsNum(DailyGoalInfo.GoalInfo goalInfo) {
        int learnedWordsNum = 0;
        if (goalInfo == null || goalInfo.words == null) return learnedWordsNum;
        if (goalInfo.type == GOAL_TYPE_PLAN) {
            boolean complete = goalInfo.latestRecord != null && goalInfo.latestRecord.learnPhase == 0
                    && goalInfo.remainingLearningTimes == 0;
            // For plan goals, remainingLearningTimes of 1 to 3 counts as in progress, and so does
            // 0 with no record or with learnPhase 1. A fresh goal with 4 left, the value
            // createDailyGoalsJson writes, counts 0. Example: a 5-word goal with
            // remainingLearningTimes 2 gives 5.
            boolean notComplete = (goalInfo.remainingLearningTimes < 4 && goalInfo.remainingLearningTimes > 0)
                    || (goalInfo.remainingLearningTimes == 0 && (goalInfo.latestRecord == null || goalInfo.latestRecord.learnPhase == 1));
            if (complete || notComplete) {
                learnedWordsNum = goalInfo.words.size();
            }
        } else {
            // Recall and other goal types count all their words once any latest record exists,
            // whatever its phase.
            if (goalInfo.latestRecord != null) {
                learnedWordsNum = goalInfo.words.size();
            }
        }
        return learnedWordsNum;
    }

    /**
     * Classifies one goal into a status with word totals. The goal must be non-null: goal.type is
     * read after the null-tolerant learned-words call.
     */
    private static SingleGoalData calculateSingleGoalData(DailyGoalInfo.GoalInfo goal) {
        SingleGoalData singleGoalData = new SingleGoalData();
        singleGoalData.goalLearnedWordsNum = getGoalLearnedWordsNum(goal);
        if (goal.type == GOAL_TYPE_PLAN) {
            GoalRecordInfo latestRecord = goal.latestRecord;
            if (latestRecord != null && latestRecord.learnPhase == 0 &&
                    goal.remainingLearningTimes == 0) {
                // An exact 1.0 correctRate marks every word ok without looking at individual word
                // records.
                if (latestRecord.correctRate == 1.0d) {
                    singleGoalData.goalStatus = GOAL_STATUS_FINISH;
                    if (goal.words != null) {
                        singleGoalData.goalWordsNum = goal.words.size();
                        singleGoalData.goalOkWordsNum = goal.words.size();
                    } else {
                        singleGoalData.goalWordsNum = 0;
                        singleGoalData.goalOkWordsNum = 0;
                    }
                } else {
                    // Otherwise ok words are those whose scoreDegree is exactly 1.0. Example: 5
                    // words, correctRate 0.8, and three records at 1.0 give FINISH with 5 words
                    // and 3 ok. With no word records, no branch applies and goalStatus stays 0.
                    if (latestRecord.wordRecords != null && !latestRecord.wordRecords.isEmpty()) {
                        singleGoalData.goalStatus = GOAL_STATUS_FINISH;
                        int okWordNum = 0;
                        for (WordRecordInfo wordRecordInfo : goal.latestRecord.wordRecords) {
                            if (wordRecordInfo.scoreDegree == 1.0) {
                                okWordNum++;
                            }
                        }
                        if (goal.words != null) {
                            singleGoalData.goalWordsNum = goal.words.size();
                        } else {
                            singleGoalData.goalWordsNum = 0;
                        }
                        singleGoalData.goalOkWordsNum = okWordNum;
                    }
                }
            } else if ((goal.remainingLearningTimes < 4 && goal.remainingLearningTimes > 0)
                    || (goal.remainingLearningTimes == 0 && (latestRecord == null || latestRecord.learnPhase == 1))) {
                // The same in-progress rule as in getGoalLearnedWordsNum. Anything else that is
                // not finished, such as 4 passes left or an unexpected learnPhase, falls through
                // to NO_START.
                singleGoalData.goalStatus = GOAL_STATUS_NO_FINISH;
                if (goal.words != null) {
                    singleGoalData.goalWordsNum = goal.words.size();
                } else {
                    singleGoalData.goalWordsNum = 0;
                }
                singleGoalData.goalOkWordsNum = 0;
            } else {
                singleGoalData.goalStatus = GOAL_STATUS_NO_START;
                if (goal.words != null) {
                    singleGoalData.goalWordsNum = goal.words.size();
                } else {
                    singleGoalData.goalWordsNum = 0;
                }
                singleGoalData.goalOkWordsNum = 0;
            }
        } else if (goal.type == GOAL_TYPE_RECALL) {
            // For recall goals, only learnPhase 0 on the latest record counts as finished. No
            // record at all counts as NO_FINISH, not NO_START.
            GoalRecordInfo latestRecord = goal.latestRecord;
            if (latestRecord != null && latestRecord.learnPhase == 0) {
                singleGoalData.goalStatus = GOAL_STATUS_FINISH;
                if (goal.words != null) {
                    singleGoalData.goalWordsNum = goal.words.size();
                    singleGoalData.goalOkWordsNum = goal.words.size();
                } else {
                    singleGoalData.goalWordsNum = 0;
                    singleGoalData.goalOkWordsNum = 0;
                }
            } else {
                singleGoalData.goalStatus = GOAL_STATUS_NO_FINISH;
                if (goal.words != null) {
                    singleGoalData.goalWordsNum = goal.words.size();
                } else {
                    singleGoalData.goalWordsNum = 0;
                }
                singleGoalData.goalOkWordsNum = 0;
            }
        }
        return singleGoalData;
    }

    /**
     * Builds day-by-day statistics from goals alone, treating the ordered plannedDate strings as a
     * timeline. goalInfoList must be non-null, since isEmpty() is called on it before any check.
     * Per-day totals come only from goals dated today. learnedWordsNum and the day spans cover
     * every date.
     */
    public static TodayPlanData calculateTodayPlanData(List<DailyGoalInfo.GoalInfo> goalInfoList) {
        if (goalInfoList.isEmpty()) {
            Log.e(TAG, "calculateData: goalInfoList is empty !");
            return null;
        }
        // Groups by the plannedDate string. Every goal must have a non-null plannedDate, because
        // groupingBy rejects null keys.
        Map<String, List<DailyGoalInfo.GoalInfo>> collect = goalInfoList
                .stream().collect(Collectors.groupingBy(item -> item.plannedDate));
        List<Map.Entry<String, List<DailyGoalInfo.GoalInfo>>> collectEntrySet = new ArrayList<>(collect.entrySet());
        // Sorting the keys as strings gives date order only because they are zero-padded
        // yyyy-MM-dd, the same pattern used for today below.
        collectEntrySet.sort(Map.Entry.comparingByKey());
        if (collectEntrySet.isEmpty()) return null;
        // Today in yyyy-MM-dd form. It is compared as a string with the goal dates and passed to
        // AppUtils.daysBetween.
        String formatTodayDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        TodayPlanData myPlan = new TodayPlanData();
        String startDate = null, lastDate = null;
        String startRecallDate = null, lastRecallDate = null;
        int newWordsNum = 0, newWordsOkNum = 0, reviewWordsNum = 0, reviewWordsOkNum = 0;
        int newWordsLearnedNum = 0, reviewWordsLearnedNum = 0;
        int completeDays = 0, learnedWordsNum = 0;
        // Set once the first future date has filled the next-day fields, so later future dates
        // leave them alone.
        boolean flag = false;
        for (int i = 0; i < collectEntrySet.size(); i++) {
            Map.Entry<String, List<DailyGoalInfo.GoalInfo>> map = collectEntrySet.get(i);
            List<DailyGoalInfo.GoalInfo> goalInfoList1 = map.getValue();
            if (goalInfoList1 == null || goalInfoList1.isEmpty()) continue;
            List<List<DailyGoalInfo.GoalInfo>> goalInfoSeparateList = separateDailyGoals(goalInfoList1);
            if (goalInfoSeparateList == null || goalInfoSeparateList.isEmpty()) continue;
            String date = map.getKey();
            boolean isToday = AppUtils.isToday(date);
            List<DailyGoalInfo.GoalInfo> planGoalList = goalInfoSeparateList.get(0);
            // Counts finished goals of both kinds on this date. It is compared with the date's
            // total goal count to decide whether the day was completed.
            int count = 0;
            if (planGoalList != null && !planGoalList.isEmpty()) {
                // Because the dates are sorted, startDate ends up as the earliest date with plan
                // goals and lastDate as the latest.
                if (startDate == null) startDate = date;
                int unfinishedNum = 0;
                int okNum = 0;
                for (DailyGoalInfo.GoalInfo planGoal : planGoalList) {
                    SingleGoalData singleGoal = calculateSingleGoalData(planGoal);
                    if (isToday) {
                        newWordsNum += singleGoal.goalWordsNum;
                        newWordsLearnedNum += singleGoal.goalLearnedWordsNum;
                    }
                    if (singleGoal.goalStatus == GOAL_STATUS_FINISH) {
                        count++;
                        okNum++;
                        if (isToday) {
                            newWordsOkNum += singleGoal.goalOkWordsNum;
                        }
                        // Unlike the other sums, this adds up ok words from finished plan goals on
                        // every date, not only today.
                        learnedWordsNum += singleGoal.goalOkWordsNum;
                    } else if (singleGoal.goalStatus == GOAL_STATUS_NO_FINISH) {
                        unfinishedNum++;
                    }
                }
                if (isToday) {
                    myPlan.plannedGoalNum = planGoalList.size();
                    myPlan.plannedGoalOKNum = okNum;
                    // Nothing started and nothing finished gives START. Any goal in progress, or
                    // fewer finished goals than planned, gives CONTINUE. All goals finished gives
                    // COMPLETE.
                    if (unfinishedNum == 0 && okNum == 0) {
                        myPlan.newWordsStatus = TODAY_PLAN_STATUS_START;
                    } else if (unfinishedNum > 0 || okNum < planGoalList.size()) {
                        myPlan.newWordsStatus = TODAY_PLAN_STATUS_CONTINUE;
                    } else {
                        if (okNum == planGoalList.size()) {
                            myPlan.newWordsStatus = TODAY_PLAN_STATUS_COMPLETE;
                        } else {
                            myPlan.newWordsStatus = TODAY_PLAN_STATUS_RETRY;
                        }
                    }
                }
                lastDate = date;
            } else {
                // Today has only recall goals, so the new-word status is reset to UNDEFINED.
                if (isToday) {
                    Log.e(TAG, "calculateTodayPlanData: set newWordsStatus -1");
                    myPlan.newWordsStatus = TODAY_PLAN_STATUS_UNDEFINED;
                }
            }
            // Recall goals get the same handling as plan goals. Their ok words add to the review
            // totals but never to learnedWordsNum.
            List<DailyGoalInfo.GoalInfo> reviewGoalList = goalInfoSeparateList.get(1);
            if (reviewGoalList != null && !reviewGoalList.isEmpty()) {
                if (startRecallDate == null) startRecallDate = date;
                int okNum = 0;
                for (DailyGoalInfo.GoalInfo reviewGoal : reviewGoalList) {
                    SingleGoalData singleGoal = calculateSingleGoalData(reviewGoal);
                    if (isToday) {
                        reviewWordsNum += singleGoal.goalWordsNum;
                        reviewWordsLearnedNum += singleGoal.goalLearnedWordsNum;
                    }
                    if (singleGoal.goalStatus == GOAL_STATUS_FINISH) {
                        count++;
                        okNum++;
                        if (isToday) {
                            reviewWordsOkNum += singleGoal.goalOkWordsNum;
                        }
                    }
                }
                if (isToday) {
                    myPlan.recallGoalNum = reviewGoalList.size();
                    myPlan.recallGoalOKNum = okNum;
                    // No finished recall goal gives START, some gives CONTINUE, and all gives
                    // COMPLETE.
                    if (okNum == 0) {
                        myPlan.reviewWordsStatus = TODAY_PLAN_STATUS_START;
                    } else if (okNum < reviewGoalList.size()) {
                        myPlan.reviewWordsStatus = TODAY_PLAN_STATUS_CONTINUE;
                    } else if (okNum == reviewGoalList.size()) {
                        myPlan.reviewWordsStatus = TODAY_PLAN_STATUS_COMPLETE;
                    } else {
                        myPlan.reviewWordsStatus = TODAY_PLAN_STATUS_RETRY;
                    }
                }
                lastRecallDate = date;
            } else if (isToday) {
                myPlan.reviewWordsStatus = TODAY_PLAN_STATUS_UNDEFINED;
            }
            // A date counts as completed only if every goal on it finished. Error-book goals are
            // in the date's total but are never counted as finished, so a date that has one never
            // counts.
            if (count == map.getValue().size()) {
                completeDays++;
            }
            // If today is the last date in the list, there is nothing ahead and the next-day
            // fields are zeroed. Otherwise the first date that AppUtils.isFutureDate accepts
            // supplies them.
            if (i == collectEntrySet.size() - 1 && isToday) {
                myPlan.nextPlannedDay = 0;
                myPlan.nextDayNewWordsNum = 0;
                myPlan.nextDayRecallWordsNum = 0;
            } else if (AppUtils.isFutureDate(date) && !flag) {
                Log.i(TAG, "calculateTodayPlanData: todayDate = " + formatTodayDate);
                Log.i(TAG, "calculateTodayPlanData: date = " + date);
                // A future date that equals today's string is treated as one day away.
                if (TextUtils.equals(formatTodayDate, date)) {
                    myPlan.nextPlannedDay = 1;
                } else {
                    myPlan.nextPlannedDay = AppUtils.daysBetween(formatTodayDate, date);
                }
                // The next-day figures are goal counts from that date's lists. Both lists always
                // exist after separateDailyGoals, though they may be empty.
                if (planGoalList != null) {
                    myPlan.nextDayNewWordsNum = planGoalList.size();
                }
                if (reviewGoalList != null) {
                    myPlan.nextDayRecallWordsNum = reviewGoalList.size();
                }
                flag = true;
            }
        }
        myPlan.newWordsNum = newWordsNum;
        myPlan.newWordsOKNum = newWordsOkNum;
        myPlan.reviewWordsNum = reviewWordsNum;
        myPlan.reviewWordsOKNum = reviewWordsOkNum;
        myPlan.newWordsLearnedNum = newWordsLearnedNum;
        myPlan.reviewWordsLearnedNum = reviewWordsLearnedNum;
        // A span that starts and ends on the same date gives 0, not 1. Otherwise it is inclusive:
        // plan goals on three consecutive dates give daysBetween 2, so learningTotalDays is 3.
        if (startDate != null && lastDate != null) {
            if (TextUtils.equals(startDate, lastDate)) {
                myPlan.learningTotalDays = 0;
            } else {
                myPlan.learningTotalDays = AppUtils.daysBetween(startDate, lastDate) + 1;
            }
        }
        if (startRecallDate != null && lastRecallDate != null) {
            if (TextUtils.equals(startRecallDate, lastRecallDate)) {
                myPlan.recallTotalDays = 0;
            } else {
                myPlan.recallTotalDays = AppUtils.daysBetween(startRecallDate, lastRecallDate) + 1;
            }
        }
        // Days still ahead until the last plan date (or recall date below). The result is 0 when
        // that date is today.
        if (lastDate != null) {
            if (TextUtils.equals(formatTodayDate, lastDate)) {
                myPlan.learningRemainingDays = 0;
            } else {
                myPlan.learningRemainingDays = AppUtils.daysBetween(formatTodayDate, lastDate);
            }
        }
        if (lastRecallDate != null) {
            if (TextUtils.equals(formatTodayDate, lastRecallDate)) {
                myPlan.recallRemainingDays = 0;
            } else {
                myPlan.recallRemainingDays = AppUtils.daysBetween(formatTodayDate, lastRecallDate);
            }
        }
        myPlan.completeOnTimeDays = completeDays;
        // Days elapsed since the first plan date, counted inclusive of both ends, minus completed
        // dates. Example: start four days ago gives 5 days, and with 2 completed dates the result
        // is 3. completeDays also includes completed future dates.
        if (startDate != null) {
            if (TextUtils.equals(startDate, formatTodayDate)) {
                myPlan.incompleteOnTimeDays = 0;
            } else {
                myPlan.incompleteOnTimeDays = (AppUtils.daysBetween(startDate, formatTodayDate) + 1) - completeDays;
            }
        }
        // Spans from the first learning date to the last recall date, inclusive of both. It is
        // only set when both plan and recall goals exist.
        if (startDate != null && lastRecallDate != null) {
            myPlan.planTotalDays = AppUtils.daysBetween(startDate, lastRecallDate) + 1;
        }
        myPlan.learnedWordsNum = learnedWordsNum;
        Log.i(TAG, "calculateTodayPlanData: planTotalDays = " + myPlan.planTotalDays);
        Log.i(TAG, "calculateTodayPlanData: learningTotalDays = " + myPlan.learningTotalDays);
        Log.i(TAG, "calculateTodayPlanData: learningRemainingDays = " + myPlan.learningRemainingDays);
        Log.i(TAG, "calculateTodayPlanData: recallTotalDays = " + myPlan.recallTotalDays);
        Log.i(TAG, "calculateTodayPlanData: recallRemainingDays = " + myPlan.recallRemainingDays);
        Log.i(TAG, "calculateTodayPlanData: completeOnTimeDays = " + myPlan.completeOnTimeDays);
        Log.i(TAG, "calculateTodayPlanData: incompleteOnTimeDays = " + myPlan.incompleteOnTimeDays);
        Log.i(TAG, "calculateTodayPlanData: learnedWordsNum = " + myPlan.learnedWordsNum);
        Log.i(TAG, "calculateTodayPlanData: newWordsNum = " + myPlan.newWordsNum);
        Log.i(TAG, "calculateTodayPlanData: newWordsOKNum = " + myPlan.newWordsOKNum);
        Log.i(TAG, "calculateTodayPlanData: newWordsLearnedNum = " + myPlan.newWordsLearnedNum);
        Log.i(TAG, "calculateTodayPlanData: reviewWordsNum = " + myPlan.reviewWordsNum);
        Log.i(TAG, "calculateTodayPlanData: reviewWordsOKNum = " + myPlan.reviewWordsOKNum);
        Log.i(TAG, "calculateTodayPlanData: reviewWordsLearnedNum = " + myPlan.reviewWordsLearnedNum);
        Log.i(TAG, "calculateTodayPlanData: newWordsStatus = " + myPlan.newWordsStatus);
        Log.i(TAG, "calculateTodayPlanData: reviewWordsStatus = " + myPlan.reviewWordsStatus);
        Log.i(TAG, "calculateTodayPlanData: nextPlannedDay = " + myPlan.nextPlannedDay);
        Log.i(TAG, "calculateTodayPlanData: nextDayNewWordsNum = " + myPlan.nextDayNewWordsNum);
        Log.i(TAG, "calculateTodayPlanData: nextDayRecallWordsNum = " + myPlan.nextDayRecallWordsNum);
        return myPlan;
    }

    /**
     * Splits a word list into plan goals of at most 5 words each, all dated today with 4 learning
     * passes remaining. Returns null for an empty id or word list, or on a JSON error.
     */
    public static JSONArray createDailyGoalsJson(String id, List<String> words) {
        if (id == null || TextUtils.isEmpty(id) || words == null || words.isEmpty()) return null;
        try {
            JSONArray goalsJson = new JSONArray();
            final int wordsSize = words.size();
            final String formatToday = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            // Up to 5 words fit in a single goal.
            if (wordsSize <= 5) {
                JSONObject goalJson1 = new JSONObject();
                goalJson1.put("planId", id);
                goalJson1.put("type", GOAL_TYPE_PLAN);
                goalJson1.put("plannedDate", formatToday);
                goalJson1.put("remainingLearningTimes", 4);
                goalJson1.put("words", new JSONArray(words));
                goalsJson.put(goalJson1);
            } else {
                // The words are spread as evenly as possible over ceil(n / 5) goals, with the
                // first remainder goals taking one extra word. Example: 13 words give 3 goals,
                // dailyWordsNum 4 and remainder 1, so the slices are [0,5), [5,9) and [9,13). With
                // 12 words the remainder is 0 and the sizes are 4, 4 and 4.
                int totalPlannedDays = getPlannedDays(wordsSize, 5);
                int dailyWordsNum = wordsSize / totalPlannedDays;
                int remainderWordsNum = wordsSize % totalPlannedDays;
                int dailyWordsNum1 = remainderWordsNum == 0 ? dailyWordsNum : dailyWordsNum + 1;
                for (int i = 0; i < totalPlannedDays; i++) {
                    JSONObject goalJson = new JSONObject();
                    goalJson.put("planId", id);
                    goalJson.put("type", GOAL_TYPE_PLAN);
                    goalJson.put("plannedDate", formatToday);
                    goalJson.put("remainingLearningTimes", 4);
                    List<String> subWordList;
                    if (i < remainderWordsNum) { // 前remainderWordsNum组，每组多一个单词；
                        subWordList = words.subList(i * dailyWordsNum1, (i + 1) * dailyWordsNum1);
                    } else { // 后totalPlannedDays - remainderWordsNum组，每组不加单词；
                        // Later slices start after the remainder goals, each of which took
                        // dailyWordsNum1 words, and then step by dailyWordsNum. The last slice
                        // therefore ends exactly at words.size().
                        subWordList = words.subList(remainderWordsNum * dailyWordsNum1 +
                                (i - remainderWordsNum) * dailyWordsNum, remainderWordsNum * dailyWordsNum1 +
                                (i - remainderWordsNum + 1) * dailyWordsNum);
                    }
                    goalJson.put("words", new JSONArray(subWordList));
                    goalsJson.put(goalJson);
                }
            }
            return goalsJson;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Ceiling division: (13, 5) gives 3 and (10, 5) gives 2. Zero gives 0. A negative count such
     * as -3 leaves a nonzero remainder and a quotient of 0, so it gives 1. max must be nonzero or
     * the division throws ArithmeticException.
     */
    private static int getPlannedDays(int newNum, int max) {
        int sub = newNum % max;
        int num = newNum / max;
        return sub != 0 ? num + 1 : num;
    }

    /**
     * For each source goal, this emits six recall goals with the same words, spaced out by
     * AppUtils.getAppointDate offsets 1, 2, 4, 7, 15 and 21 from today. The output holds 6 ×
     * goalsList.size() entries, grouped by source goal.
     */
    public static JSONArray createRecallGoalsJson(String id, List<DailyGoalInfo.GoalInfo> goalsList) {
        if (id == null || TextUtils.isEmpty(id) || goalsList == null || goalsList.isEmpty())
            return null;
        try {
            JSONArray goalsJson = new JSONArray();
            String formatToday = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            for (int i = 0; i < goalsList.size(); i++) {
                JSONObject goalJson1 = new JSONObject();
                goalJson1.put("planId", id);
                goalJson1.put("type", GOAL_TYPE_RECALL);
                // remainingLearningTimes is 0 on every recall goal. This does not affect their
                // status, which calculateSingleGoalData and the planInfo overload judge only from
                // the latest record's learnPhase. The last offset, 21, is the 21 days the planInfo
                // overload adds for the recall tail.
                goalJson1.put("plannedDate", AppUtils.getAppointDate(formatToday, 1));
                goalJson1.put("remainingLearningTimes", 0);
                goalJson1.put("words", new JSONArray(goalsList.get(i).words));
                goalsJson.put(goalJson1);
                JSONObject goalJson2 = new JSONObject();
                goalJson2.put("planId", id);
                goalJson2.put("type", GOAL_TYPE_RECALL);
                goalJson2.put("plannedDate", AppUtils.getAppointDate(formatToday, 2));
                goalJson2.put("remainingLearningTimes", 0);
                goalJson2.put("words", new JSONArray(goalsList.get(i).words));
                goalsJson.put(goalJson2);
                JSONObject goalJson3 = new JSONObject();
                goalJson3.put("planId", id);
                goalJson3.put("type", GOAL_TYPE_RECALL);
                goalJson3.put("plannedDate", AppUtils.getAppointDate(formatToday, 4));
                goalJson3.put("remainingLearningTimes", 0);
                goalJson3.put("words", new JSONArray(goalsList.get(i).words));
                goalsJson.put(goalJson3);
                JSONObject goalJson4 = new JSONObject();
                goalJson4.put("planId", id);
                goalJson4.put("type", GOAL_TYPE_RECALL);
                goalJson4.put("plannedDate", AppUtils.getAppointDate(formatToday, 7));
                goalJson4.put("remainingLearningTimes", 0);
                goalJson4.put("words", new JSONArray(goalsList.get(i).words));
                goalsJson.put(goalJson4);
                JSONObject goalJson5 = new JSONObject();
                goalJson5.put("planId", id);
                goalJson5.put("type", GOAL_TYPE_RECALL);
                goalJson5.put("plannedDate", AppUtils.getAppointDate(formatToday, 15));
                goalJson5.put("remainingLearningTimes", 0);
                goalJson5.put("words", new JSONArray(goalsList.get(i).words));
                goalsJson.put(goalJson5);
                JSONObject goalJson6 = new JSONObject();
                goalJson6.put("planId", id);
                goalJson6.put("type", GOAL_TYPE_RECALL);
                goalJson6.put("plannedDate", AppUtils.getAppointDate(formatToday, 21));
                goalJson6.put("remainingLearningTimes", 0);
                goalJson6.put("words", new JSONArray(goalsList.get(i).words));
                goalsJson.put(goalJson6);
            }
            return goalsJson;
        } catch (JSONException e) {
            return null;
        }
    }

    // 根据计划信息和目标列表计算今日计划数据
    public static TodayPlanData calculateTodayPlanData(WordPlanInfo planInfo, List<DailyGoalInfo.GoalInfo> goalInfoList) {
        // Estimates plan progress from the plan's word counts and dates combined with its goals,
        // instead of from goal dates alone. Returns null only when planInfo is null.
        // completeOnTimeDays and incompleteOnTimeDays are always 0 from this overload.
        if (planInfo == null) {
            Log.e(TAG, "calculateData: planInfo is empty !");
            return null;
        }
        TodayPlanData myPlan = new TodayPlanData();
        // With no goals yet, the spans come from the plan's own dates, inclusive of both ends. The
        // remaining counts exclude today: learningRemainingDays is learningTotalDays minus 1.
        if (goalInfoList == null || goalInfoList.isEmpty()) {
            myPlan.planTotalDays = AppUtils.daysBetween(planInfo.createDate, planInfo.recallEndDate) + 1;
            myPlan.learningTotalDays = AppUtils.daysBetween(planInfo.createDate, planInfo.endDate) + 1;
            myPlan.learningRemainingDays = myPlan.learningTotalDays - 1;
            myPlan.recallTotalDays = myPlan.planTotalDays - 1;
            // The recall phase is assumed to run 21 days past the last learning day.
            myPlan.recallRemainingDays = myPlan.learningRemainingDays + 21;
            myPlan.completeOnTimeDays = 0;
            myPlan.incompleteOnTimeDays = 0;
            myPlan.learnedWordsNum = 0;
            myPlan.newWordsNum = 0;
            myPlan.newWordsOKNum = 0;
            myPlan.reviewWordsNum = 0;
            myPlan.reviewWordsOKNum = 0;
            myPlan.newWordsLearnedNum = 0;
            myPlan.reviewWordsLearnedNum = 0;
            myPlan.newWordsStatus = TODAY_PLAN_STATUS_START;
            myPlan.reviewWordsStatus = TODAY_PLAN_STATUS_UNDEFINED;
            myPlan.nextPlannedDay = 1;
            // The first day's new-word figure is the plan's daily word quota, not a goal count.
            myPlan.nextDayNewWordsNum = planInfo.wordsDailyLearning;
            myPlan.nextDayRecallWordsNum = 0;
        } else {
            List<DailyGoalInfo.GoalInfo> compGoalList = new ArrayList<>();
            List<DailyGoalInfo.GoalInfo> noCompGoalList = new ArrayList<>();
            List<DailyGoalInfo.GoalInfo> todayGoalList = new ArrayList<>();
            List<DailyGoalInfo.GoalInfo> todayRecallGoalList = new ArrayList<>();
            // Sets of distinct dates. They count days that already have goals, so several goals on
            // one day count once.
            Set<String> learningDaySet = new HashSet<>();
            Set<String> recallDaySet = new HashSet<>();
            Set<String> planneDaySet = new HashSet<>();
            for (DailyGoalInfo.GoalInfo goal : goalInfoList) {
                if (goal.type == GOAL_TYPE_PLAN) {
                    // A plan goal counts as today's if it is dated today or was last updated
                    // today. updateDate must be non-null, and only its part before the first space
                    // is compared. A past goal updated today therefore stays out of the history
                    // counts and out of learningDaySet.
                    if (AppUtils.isToday(goal.plannedDate) || AppUtils.isToday(goal.updateDate.split(" ")[0])) {
                        todayGoalList.add(goal);
                    } else if (AppUtils.isPastDate(goal.plannedDate)) {
                        if (isGoalComplete(goal)) {
                            compGoalList.add(goal);
                        } else {
                            noCompGoalList.add(goal);
                        }
                        learningDaySet.add(goal.plannedDate);
                    }
                } else if (goal.type == GOAL_TYPE_RECALL) {
                    if (AppUtils.isToday(goal.plannedDate)) {
                        todayRecallGoalList.add(goal);
                    }
                }
                // Every goal that is not in the future adds its date to planneDaySet, whatever its
                // type, including error-book goals. Only recall goals add to recallDaySet.
                if (!AppUtils.isFutureDate(goal.plannedDate)) {
                    if (goal.type == GOAL_TYPE_RECALL) {
                        recallDaySet.add(goal.plannedDate);
                    }
                    planneDaySet.add(goal.plannedDate);
                }
            }
            int historyNewWordsOKNum = 0, historyNoOKAndIncompleteWordsNum = 0;
            int historyNoOKAndNoCompleteWordsNum = 0, historyNotStartedWordsNum = 0;
            int newWordsLearnedNum = 0;
            if (!compGoalList.isEmpty()) {
                for (DailyGoalInfo.GoalInfo compGoal : compGoalList) {
                    historyNewWordsOKNum += compGoal.words.size();
                }
            }
            // Past goals that are not complete form the backlog. They are split into in-progress
            // goals (1 to 3 passes left, or 0 with no record or learnPhase 1) and the rest, which
            // count as not started.
            if (!noCompGoalList.isEmpty()) {
                for (DailyGoalInfo.GoalInfo noCompGoal : noCompGoalList) {
                    historyNoOKAndIncompleteWordsNum += noCompGoal.words.size();
                    newWordsLearnedNum += getGoalLearnedWordsNum(noCompGoal);
                    // This is the same in-progress rule that getGoalLearnedWordsNum and
                    // calculateSingleGoalData apply.
                    if ((noCompGoal.remainingLearningTimes < 4 && noCompGoal.remainingLearningTimes > 0)
                            || (noCompGoal.remainingLearningTimes == 0 &&
                            (noCompGoal.latestRecord == null || noCompGoal.latestRecord.learnPhase == 1))) {
                        historyNoOKAndNoCompleteWordsNum += noCompGoal.words.size();
                    } else {
                        historyNotStartedWordsNum += noCompGoal.words.size();
                    }
                }
            }
            int todayNewWordsNum = 0, todayNewWordsOKNum = 0, todayNoOKAndNoCompleteWordsNum = 0;
            int todayNoOKAndIncompleteWordsNum = 0;
            int plannedGoalOKNum = 0;
            if (!todayGoalList.isEmpty()) {
                for (DailyGoalInfo.GoalInfo todayGoal : todayGoalList) {
                    todayNewWordsNum += todayGoal.words.size();
                    newWordsLearnedNum += getGoalLearnedWordsNum(todayGoal);
                    if (isGoalComplete(todayGoal)) {
                        todayNewWordsOKNum += todayGoal.words.size();
                        plannedGoalOKNum++;
                    } else {
                        if ((todayGoal.remainingLearningTimes < 4 && todayGoal.remainingLearningTimes > 0)
                                || (todayGoal.remainingLearningTimes == 0 &&
                                (todayGoal.latestRecord == null || todayGoal.latestRecord.learnPhase == 1))) {
                            todayNoOKAndNoCompleteWordsNum += todayGoal.words.size();
                        } else {
                            todayNoOKAndIncompleteWordsNum += todayGoal.words.size();
                        }
                    }
                }
            }
            // Words not yet placed in any past or today goal, divided by the daily quota and
            // rounded up. Example: 100 words minus 40 completed, 10 in backlog and 10 today leaves
            // 40, which at 10 per day is 4 days. wordsDailyLearning must be nonzero.
            int learnedPlanDays = getPlannedDays(planInfo.wordsCount - historyNewWordsOKNum -
                    historyNoOKAndIncompleteWordsNum - todayNewWordsNum, planInfo.wordsDailyLearning);
            myPlan.learningRemainingDays = learnedPlanDays;
            // Past learning days, plus 1 for today, plus the estimated days left. In the example
            // above with 3 past days, this is 3 + 1 + 4 = 8.
            myPlan.learningTotalDays = learningDaySet.size() + 1 + myPlan.learningRemainingDays;
            myPlan.recallRemainingDays = learnedPlanDays + 21;
            myPlan.recallTotalDays = recallDaySet.size() + myPlan.recallRemainingDays;
            // Both totals add the same 21-day recall tail, learnedPlanDays + 21, to the distinct
            // past dates and today's date already seen.
            myPlan.planTotalDays = planneDaySet.size() + myPlan.recallRemainingDays;
            myPlan.completeOnTimeDays = 0;
            myPlan.incompleteOnTimeDays = 0;
            // The new-word workload is the backlog plus today's goals. Only today's completions
            // count as ok here, while learnedWordsNum counts completions from all dates.
            myPlan.newWordsNum = historyNoOKAndIncompleteWordsNum + todayNewWordsNum;
            myPlan.newWordsOKNum = todayNewWordsOKNum;
            myPlan.learnedWordsNum = historyNewWordsOKNum + todayNewWordsOKNum;
            myPlan.newWordsLearnedNum = newWordsLearnedNum;
            if (!todayGoalList.isEmpty()) {
                // Only set when today has plan goals. It then counts today's goals plus the
                // incomplete backlog goals.
                myPlan.plannedGoalNum = todayGoalList.size() + noCompGoalList.size();
            }
            myPlan.plannedGoalOKNum = plannedGoalOKNum;
            Log.i(TAG, "calculateTodayPlanData: historyNoOKWordsNum = " + historyNoOKAndIncompleteWordsNum);
            Log.i(TAG, "calculateTodayPlanData: historyStartedWordsNum = " + historyNoOKAndNoCompleteWordsNum);
            Log.i(TAG, "calculateTodayPlanData: historyNotStartedWordsNum = " + historyNotStartedWordsNum);
            Log.i(TAG, "calculateTodayPlanData: todayWordsNum = " + todayNewWordsNum);
            Log.i(TAG, "calculateTodayPlanData: todayStartedWordsNum = " + todayNoOKAndNoCompleteWordsNum);
            Log.i(TAG, "calculateTodayPlanData: todayNotStartedWordsNum = " + todayNoOKAndIncompleteWordsNum);
            // START when nothing is in progress: either there is no backlog and none of today's
            // goals are in progress, or there is a backlog but none of it is in progress. With a
            // backlog that has nothing in progress, this holds even if some of today's goals are
            // in progress. Every other case is CONTINUE.
            if ((historyNoOKAndIncompleteWordsNum == 0 && (todayNewWordsNum == 0 ||
                    (todayNewWordsNum > 0 && todayNoOKAndNoCompleteWordsNum == 0))) ||
                    (historyNoOKAndIncompleteWordsNum > 0 && historyNoOKAndNoCompleteWordsNum == 0)) {
                myPlan.newWordsStatus = TODAY_PLAN_STATUS_START;
            } else {
                myPlan.newWordsStatus = TODAY_PLAN_STATUS_CONTINUE;
            }
            int todayReviewWordsNum = 0, todayReviewWordsOKNum = 0, recallGoalOKNum = 0;
            int reviewWordsLearnedNum = 0;
            if (!todayRecallGoalList.isEmpty()) {
                for (DailyGoalInfo.GoalInfo todayRecallGoal : todayRecallGoalList) {
                    todayReviewWordsNum += todayRecallGoal.words.size();
                    reviewWordsLearnedNum += getGoalLearnedWordsNum(todayRecallGoal);
                    // A recall goal counts as done when its latest record is in learnPhase 0. Done
                    // goals add all of their words as ok.
                    if (todayRecallGoal.latestRecord != null) {
                        if (todayRecallGoal.latestRecord.learnPhase == 0) {
                            todayReviewWordsOKNum += todayRecallGoal.words.size();
                            recallGoalOKNum++;
                        }
                    }
                }
                myPlan.reviewWordsNum = todayReviewWordsNum;
                myPlan.reviewWordsOKNum = todayReviewWordsOKNum;
                myPlan.reviewWordsLearnedNum = reviewWordsLearnedNum;
                myPlan.recallGoalNum = todayRecallGoalList.size();
                myPlan.recallGoalOKNum = recallGoalOKNum;
            }
            Log.i(TAG, "calculateTodayPlanData: todayRecallWordsNum = " + todayReviewWordsNum);
            Log.i(TAG, "calculateTodayPlanData: todayRecallOKWordsNum = " + todayReviewWordsOKNum);
            // When every review word is done, this overload reports RETRY. The list overload
            // reports COMPLETE for that case.
            if (todayReviewWordsNum == 0) {
                myPlan.reviewWordsStatus = TODAY_PLAN_STATUS_UNDEFINED;
            } else if (todayReviewWordsNum > 0 && todayReviewWordsOKNum == 0) {
                myPlan.reviewWordsStatus = TODAY_PLAN_STATUS_START;
            } else if (todayReviewWordsOKNum > 0 && todayReviewWordsNum > todayReviewWordsOKNum) {
                myPlan.reviewWordsStatus = TODAY_PLAN_STATUS_CONTINUE;
            } else if (todayReviewWordsNum == todayReviewWordsOKNum) {
                myPlan.reviewWordsStatus = TODAY_PLAN_STATUS_RETRY;
            }
            // The next-day fields are fixed values in this overload and are not derived from
            // future goals.
            myPlan.nextPlannedDay = 1;
            myPlan.nextDayNewWordsNum = 0;
            myPlan.nextDayRecallWordsNum = 0;
            Log.i(TAG, "calculateTodayPlanData: planTotalDays = " + myPlan.planTotalDays);
            Log.i(TAG, "calculateTodayPlanData: learningTotalDays = " + myPlan.learningTotalDays);
            Log.i(TAG, "calculateTodayPlanData: learningRemainingDays = " + myPlan.learningRemainingDays);
            Log.i(TAG, "calculateTodayPlanData: recallTotalDays = " + myPlan.recallTotalDays);
            Log.i(TAG, "calculateTodayPlanData: recallRemainingDays = " + myPlan.recallRemainingDays);
            Log.i(TAG, "calculateTodayPlanData: completeOnTimeDays = " + myPlan.completeOnTimeDays);
            Log.i(TAG, "calculateTodayPlanData: incompleteOnTimeDays = " + myPlan.incompleteOnTimeDays);
            Log.i(TAG, "calculateTodayPlanData: learnedWordsNum = " + myPlan.learnedWordsNum);
            Log.i(TAG, "calculateTodayPlanData: newWordsNum = " + myPlan.newWordsNum);
            Log.i(TAG, "calculateTodayPlanData: newWordsOKNum = " + myPlan.newWordsOKNum);
            Log.i(TAG, "calculateTodayPlanData: newWordsLearnedNum = " + myPlan.newWordsLearnedNum);
            Log.i(TAG, "calculateTodayPlanData: reviewWordsNum = " + myPlan.reviewWordsNum);
            Log.i(TAG, "calculateTodayPlanData: reviewWordsOKNum = " + myPlan.reviewWordsOKNum);
            Log.i(TAG, "calculateTodayPlanData: reviewWordsLearnedNum = " + myPlan.reviewWordsLearnedNum);
            Log.i(TAG, "calculateTodayPlanData: newWordsStatus = " + myPlan.newWordsStatus);
            Log.i(TAG, "calculateTodayPlanData: reviewWordsStatus = " + myPlan.reviewWordsStatus);
            Log.i(TAG, "calculateTodayPlanData: nextPlannedDay = " + myPlan.nextPlannedDay);
            Log.i(TAG, "calculateTodayPlanData: nextDayNewWordsNum = " + myPlan.nextDayNewWordsNum);
            Log.i(TAG, "calculateTodayPlanData: nextDayRecallWordsNum = " + myPlan.nextDayRecallWordsNum);
        }
        return myPlan;
    }

    /**
     * Returns the entry whose key equals todayDate, if there is one. Otherwise it returns the past
     * date with the smallest daysBetween(date, todayDate). The first past entry seeds that minimum
     * without the >= 0 check applied to later ones. The comparison is strict, so a tie keeps the
     * earlier entry. Returns null for empty input or when no entry is today or past.
     */
    private static Map.Entry<String, List<DailyGoalInfo.GoalInfo>> getLatestEntity(String todayDate, List<Map.Entry<String, List<DailyGoalInfo.GoalInfo>>> collectEntrySet) {
        if (todayDate == null || TextUtils.isEmpty(todayDate) ||
                collectEntrySet == null || collectEntrySet.isEmpty()) return null;
        int days = -1;
        Map.Entry<String, List<DailyGoalInfo.GoalInfo>> latestEntry = null;
        for (int i = 0; i < collectEntrySet.size(); i++) {
            Map.Entry<String, List<DailyGoalInfo.GoalInfo>> entry = collectEntrySet.get(i);
            final String date = entry.getKey();
            if (TextUtils.equals(todayDate, date)) {
                latestEntry = entry;
                break;
            } else {
                if (AppUtils.isPastDate(date)) {
                    if (days == -1) {
                        days = AppUtils.daysBetween(date, todayDate);
                        latestEntry = entry;
                    } else {
                        if (AppUtils.daysBetween(date, todayDate) >= 0) {
                            if (AppUtils.daysBetween(date, todayDate) < days) {
                                days = AppUtils.daysBetween(date, todayDate);
                                latestEntry = entry;
                            }
                        }
                    }
                }
            }
        }
        return latestEntry;
    }

    // 获取当前进度日期
    public static String getLearnedDate(WordPlanInfo planInfo, List<DailyGoalInfo.GoalInfo> goalInfoList) {
        // Returns the plannedDate of the first plan goal, in list order, that isComplete does not
        // accept. If there are no goals or every plan goal is complete, it returns today's date
        // from AppUtils.formatDate. planInfo is only null-checked.
        if (planInfo == null) {
            Log.e(TAG, "calculateData: planInfo is empty !");
            return null;
        }
        if (goalInfoList == null || goalInfoList.isEmpty()) {
            String todayDate = AppUtils.formatDate(System.currentTimeMillis());
            return todayDate;
        } else {
            // Only plan goals are considered. Recall and error-book goals never affect the result.
            List<DailyGoalInfo.GoalInfo> earnedGoalList = new ArrayList<>();
            for (DailyGoalInfo.GoalInfo goal : goalInfoList) {
                if (goal.type == GOAL_TYPE_PLAN) {
                    if (!isGoalComplete(goal)) {
                        earnedGoalList.add(goal);
                    }
                }
            }
            if (!earnedGoalList.isEmpty()) {
                // The list is not sorted here, so "first" depends on the caller's order. An
                // earlier incomplete goal listed after a later one is not chosen.
                return earnedGoalList.get(0).plannedDate;
            } else {
                return AppUtils.formatDate(System.currentTimeMillis());
            }
        }
    }
}
