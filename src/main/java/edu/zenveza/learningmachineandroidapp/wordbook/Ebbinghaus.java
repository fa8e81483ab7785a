/*
 * Builds a day-by-day study plan for a word list of fixed size from the daily counts a caller
 * reports through pushLearnRecord, one call per day in order. The first nonzero report predicts
 * the remaining days and fills the whole plan. Later reports rebuild the plan from today onward
 * when the count differs from the previous day's or is zero. Each row is a LearnRow naming the day
 * whose new words are studied (0 for none) and the earlier days to review. Rows are kept both in a
 * list and in a map keyed by day number.
 */
package edu.zenveza.learningmachineandroidapp.wordbook;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

/**
 * 按艾宾浩斯记忆曲线生成并调整学习计划表：
 *
 * 1. 根据每天的学习量预测还需要多少天才能学完本词典
 *
 * 2. 生成每一天要学习的新词和要复习的天数
 *
 * 3. 学习量变化时重构之后的计划表
 *
 */
public class Ebbinghaus {
    /**
     * Index k-1 holds the row for day k; it is changed only together with mDayToTabMap, so both
     * hold the same row objects.
     */
    private final List<LearnRow> mSchemeTable = new ArrayList<>();
    // 作用：用hasmap容器直接通过第i天来取出第i天的计划表行
    private final HashMap<Integer, LearnRow> mDayToTabMap = new HashMap<>();
    // key是第几天 value是第几天学习的单词量。
    private final LinkedHashMap<Integer, Integer> mLearnStateMap = new LinkedHashMap<>();
    private final int mSumWordSize;
    // 用户已经学习的单词数
    private int mLearnedWordCount = 0;
    // 预测还需要学习的天数
    private int mNeedLearnDay;
    // 当前是第几天
    private int mNowDay = 1;

    public Ebbinghaus(int sumWordSize) {
        this.mSumWordSize = sumWordSize;
    }

    /**
     * Returns the live map, not a copy, so callers see later rebuilds and any change they make
     * alters the plan.
     */
    public HashMap<Integer, LearnRow> getDayToTabMap() {
        return mDayToTabMap;
    }

    public LinkedHashMap<Integer, Integer> getLearnStateMap() {
        return mLearnStateMap;
    }

    public List<LearnRow> getSchemeTable() {
        return mSchemeTable;
    }

    /**
     * 记录当天的学习量，首次调用时生成计划表，学习量和前一天不同时重构之后的计划表。
     */
    public void pushLearnRecord(int learnCount) {
        // 记录今天学习了多少
        mLearnStateMap.put(mNowDay++, learnCount);
        // 学生已经学的词
        mLearnedWordCount += learnCount;
        // 预测需要学习的天数，结果向上取整
        if (learnCount != 0) mNeedLearnDay = (int) Math.ceil(((double) (this.mSumWordSize - mLearnedWordCount) / (double) learnCount));
        // 第一次记录时初始化计划表
        if (mLearnStateMap.size() == 1) {
            // Example: 100 words and a first count of 10 give mNeedLearnDay = ceil(90/10) = 9, so
            // rows cover days 1 to 31: days 1 to 10 learn new words, and the last 21 days only
            // review, with day 31 reviewing day 10 at the 21-day gap.
            Log.d("AxsEdu", "初始化计划表");
            // 第一天学习量为0时无法生成计划
            if (learnCount == 0) {
                // Undo the stored record and the advanced day before throwing.
                mLearnStateMap.remove(--mNowDay);
                // A zero count changes neither mLearnedWordCount nor mNeedLearnDay, so after this
                // throw the object is as it was before the call and the first day can be pushed
                // again.
                throw new RuntimeException("第一天计划单词数不能为0");
            }

            // 计划表的行数：预计学习天数 + 1 + 21天复习
            for (int i = 1; i <= mNeedLearnDay + 1 + 21; i++) {
                LearnRow tabRow;
                List<Integer> toReviewList = new ArrayList<>();   // 需要复习的天数列表
                if (i == 1) {
                    // 第一天学习第1份，没有要复习的
                    tabRow = new LearnRow(i, toReviewList);
                } else {
                    // 循环算出需要复习的天数
                    for (int j = 1; j < i; j++) {
                        // 这是之前的第j天
                        LearnRow tempLearnRow = mDayToTabMap.get(j);
                        // Rows are added in day order, so every earlier day j is already in the
                        // map when day i is built.
                        Objects.requireNonNull(tempLearnRow);
                        // Review-only days add no new words, so they are never scheduled for
                        // review.
                        if (tempLearnRow.mToLearnIndex == 0)  continue;
                        int dayOff = i - j;
                        // 艾宾浩斯复习间隔：1 2 4 7 15 21 天
                        if (dayOff == 1 || dayOff == 2 || dayOff == 4 || dayOff == 7 || dayOff == 15 || dayOff == 21) {
                            toReviewList.add(j);
                        }
                    }
                    // 超过预计学习天数后不再学习新词
                    int toLearnRow;
                    // For i up to mNeedLearnDay + 1 the modulo leaves i unchanged, so each
                    // learning day's index equals its day number.
                    if (i > mNeedLearnDay + 1) toLearnRow = 0;
                    else toLearnRow = i % (mNeedLearnDay + 2);

                    tabRow = new LearnRow(toLearnRow, toReviewList);
                }
                mSchemeTable.add(tabRow);
                mDayToTabMap.put(i, tabRow);
            }
        }
        // 学习量和前一天不同时重构之后的计划表
        else {
            // After the increment today is mNowDay - 1, so this compares with the previous day's
            // count; the plan is rebuilt when that count changes or today's count is zero.
            if (learnCount != mLearnStateMap.get(mNowDay - 2) || learnCount == 0) {
                // Today is day mNowDay - 1 and sits at list index mNowDay - 2; rows from there to
                // the end are dropped and rebuilt, while earlier rows stay so that reviews of past
                // days keep their targets.
                Log.d("AxsEdu", "需要重构表");
                // 先移除从今天起的原有行
                int l = mSchemeTable.size();
                for (int i = mNowDay - 1; i <= l; i++) {
                    // Removing the same index repeatedly shifts later rows down; the loop runs l -
                    // mNowDay + 2 times, exactly the rows from today to the end, and not at all if
                    // today lies past the table.
                    mSchemeTable.remove((mNowDay - 2));
                }
                for (int i = mNowDay - 1; i <= l; i++) {
                    mDayToTabMap.remove(i);
                }

                // For a zero count mNeedLearnDay keeps the last prediction, so the same number of
                // learning days is pushed back by one day.
                if (learnCount == 0) {
                    // Rows run from today t = mNowDay - 1 through t + mNeedLearnDay + 21: new
                    // words on days t+1 to t+mNeedLearnDay, then 21 review-only days.
                    for (int i = mNowDay - 1; i < (mNeedLearnDay + mNowDay + 21); i++) {
                        LearnRow tabRow;
                        List<Integer> toReviewList = new ArrayList<>();   // 需要复习的天数列表

                        // Nothing was learned today, and this row also lists no reviews.
                        if (i == mNowDay - 1) {
                            // 今天不学习新词，也没有要复习的
                            tabRow = new LearnRow(0, toReviewList);
                        } else {
                            // 循环算出需要复习的天数
                            for (int j = 1; j < i; j++) {
                                // 这是之前的第j天
                                LearnRow tempLearnRow = mDayToTabMap.get(j);
                                Objects.requireNonNull(tempLearnRow);
                                if (tempLearnRow.mToLearnIndex == 0)  continue;
                                int dayOff = i - j;
                                // 艾宾浩斯复习间隔：1 2 4 7 15 21 天
                                if (dayOff == 1 || dayOff == 2 || dayOff == 4 || dayOff == 7 || dayOff == 15 || dayOff == 21) {
                                    toReviewList.add(j);
                                }
                            }
                            // 超过预计学习天数后不再学习新词
                            int toLearnRow;
                            if (i > mNeedLearnDay + mNowDay - 1) toLearnRow = 0;
                            else toLearnRow = i % (mNeedLearnDay + mNowDay);
                            tabRow = new LearnRow(toLearnRow, toReviewList);
                        }
                        mSchemeTable.add(tabRow);
                        mDayToTabMap.put(i, tabRow);
                    }
                } else {
                    // Example: 100 words with counts 10 then 20 give mNeedLearnDay = ceil(70/20) =
                    // 4 and t = 2, so days 2 to 6 learn with indexes 2 to 6 and days 7 to 27 only
                    // review.
                    for (int i = mNowDay - 1; i < (mNeedLearnDay + mNowDay + 21); i++) {
                        LearnRow tabRow;
                        List<Integer> toReviewList = new ArrayList<>();   // 需要复习的天数列表
                        // 循环算出需要复习的天数
                        for (int j = 1; j < i; j++) {
                            // 这是之前的第j天
                            LearnRow tempLearnRow = mDayToTabMap.get(j);
                            Objects.requireNonNull(tempLearnRow);
                            if (tempLearnRow.mToLearnIndex == 0)  continue;
                            int dayOff = i - j;
                            // 艾宾浩斯复习间隔：1 2 4 7 15 21 天
                            if (dayOff == 1 || dayOff == 2 || dayOff == 4 || dayOff == 7 || dayOff == 15 || dayOff == 21) {
                                toReviewList.add(j);
                            }
                        }
                        // 超过预计学习天数后不再学习新词
                        int toLearnRow;
                        if (i > mNeedLearnDay + mNowDay - 1) toLearnRow = 0;
                        else toLearnRow = i % (mNeedLearnDay + mNowDay);
                        tabRow = new LearnRow(toLearnRow, toReviewList);
                        mSchemeTable.add(tabRow);
                        mDayToTabMap.put(i, tabRow);
                    }
                }
            }
        }
    }

    /**
     * One plan day: mToLearnIndex is the day number whose share of new words is studied, or 0 for
     * a review-only day; the review list holds earlier day numbers in ascending order.
     */
    public static class LearnRow {
        private int mToLearnIndex;   // 安排的这一天要学习单词的索引
        private List<Integer> mToReviewList;  // 这一天要复习的是哪些天学习的单词

        public LearnRow(int mToLearnIndex, List<Integer> mToReviewList) {
            this.mToLearnIndex = mToLearnIndex;
            this.mToReviewList = mToReviewList;
        }

        public int getToLearnIndex() {
            return mToLearnIndex;
        }

        public List<Integer> getToReviewList() {
            return mToReviewList;
        }

        public void setToLearnIndex(int mToLearnIndex) {
            this.mToLearnIndex = mToLearnIndex;
        }

        public void setToReviewList(List<Integer> mToReviewList) {
            this.mToReviewList = mToReviewList;
        }

        @Override
        public String toString() {
            return "LearnRow{" +
                    "toLearnIndex=" + mToLearnIndex +
                    ", toReviewList=" + mToReviewList +
                    '}';
        }
    }
}
