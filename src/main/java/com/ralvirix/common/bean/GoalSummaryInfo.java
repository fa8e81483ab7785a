/*
 * One day's summary for a word plan. New words and review words are tracked separately, each with
 * a status code from the STATUS_ constants, counts of correct and untested words, and an accuracy.
 */
package com.ralvirix.common.bean;

import androidx.annotation.Keep;

import java.io.Serializable;

/**
 * 每日学习概况
 */
@Keep
public class GoalSummaryInfo implements Serializable {
    //完成状态：0：无单词，1：未测试，2：未完成，3：完成
    public final static int STATUS_NO_WORDS=0,STATUS_NO_TEST=1,STATUS_NO_FINISH=2,STATUS_FINISH=3;

    public String id;
    public String planId;        //计划ID
    public String plannedDate;   //计划日期
    /**
     * Holds one of the STATUS_ constants, from STATUS_NO_WORDS (0) to STATUS_FINISH (3).
     */
    public int newStatus;         //新词完成状态：0：无单词计划，1：未测试，2：未完成，3：完成
    /**
     * Day number within the plan.
     */
    public int index;            //计划日期的第n天
    public int newWordsNum;      //今日新词数量
    public int newOKNum;         //今日已测试新词正确个数
    public int newUnTestNum;     //今日未测试新词数量
    /**
     * Kept as a float. The scale, fraction or percent, is set by whoever fills it.
     */
    public float newWordsAccuracy;   //今日新词测试正确率
    public int reviewWordsNum;   //今日复习词数量
    /**
     * Uses the same STATUS_ codes as newStatus, applied to review words.
     */
    public int reviewStatus;         //复习词完成状态：0：无单词计划，1：未测试，2：未完成，3：完成
    public int reviewOKNum;      //今日已测试复习词正确个数
    public int reviewUnTestNum;  //今日未测试复习词数量
    public float reviewWordsAccuracy; //今日复习词测试正确率

    /**
     * Leaves out newStatus and reviewStatus, so log output does not show the completion codes.
     */
    @Override
    public String toString() {
        return "GoalSummaryInfo{" +
                "id='" + id + '\'' +
                ", planId='" + planId + '\'' +
                ", plannedDate='" + plannedDate + '\'' +
                ", index=" + index +
                ", newWordsNum=" + newWordsNum +
                ", newOKNum=" + newOKNum +
                ", newUnTestNum=" + newUnTestNum +
                ", newWordsAccuracy=" + newWordsAccuracy +
                ", reviewWordsNum=" + reviewWordsNum +
                ", reviewOKNum=" + reviewOKNum +
                ", reviewUnTestNum=" + reviewUnTestNum +
                ", reviewWordsAccuracy=" + reviewWordsAccuracy +
                '}';
    }
}
