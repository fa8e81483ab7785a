package com.ralvirix.common.bean;

import android.util.Log;

import androidx.annotation.Keep;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 智能练习进度记录信息
 */
@Keep
public class GoalRecordInfo implements Serializable,Comparable<GoalRecordInfo>{
    /**
     * These are the values of learnPhase: 1 for 识记 and 0 for 巩固.
     */
    public static final int LEARN_PHASE_STUDY=1,LEARN_PHASE_PRACTICE=0; //学习：识记，巩固

    public String id;
    public String planId;
    public String dailyGoalId;  //目标ID
    public List<WordRecordInfo> wordRecords; //今日任务单词学习记录
    public String startDate;//开始学习时间
    public long elapsedTime;//任务总耗时，单位毫秒
    /**
     * The value is a ratio, not a percentage: 8 correct out of 10 words gives 0.8.
     */
    public double correctRate;//正确率，（正确个数/总单词个数）
    public int learnPhase; //学习阶段，0：巩固；1:识记

    /**
     * Leaves every field null or 0 until it is filled.
     */
    public GoalRecordInfo() {}

    /**
     *
     * @param planId 计划ID
     * @param dailyGoalId 目标ID
     * @param wordRecords 单词学习记录
     * @param startDate 开始日期
     * @param elapsedTime 耗时，毫秒
     * @param correctRate 正确率
     * @param learnPhase 学习类型：0：巩固；1：识记
     */
    public GoalRecordInfo(String planId, String dailyGoalId, List<WordRecordInfo> wordRecords,
                          String startDate, long elapsedTime, double correctRate , int learnPhase) {
        this.planId = planId;
        this.dailyGoalId = dailyGoalId;
        this.wordRecords = wordRecords;
        this.startDate = startDate;
        this.elapsedTime = elapsedTime;
        this.correctRate = correctRate;
        this.learnPhase = learnPhase;
    }

    @Override
    public int compareTo(GoalRecordInfo recordInfo) {
        // A null argument returns -1; a record with a null startDate orders before one that has it.
        if(recordInfo == null){
            return -1;
        }
        if(recordInfo.startDate == null || startDate == null){
            return startDate == recordInfo.startDate ? 0 : (startDate == null ? -1 : 1);
        }

        // The pattern includes the time, so two records on the same day are ordered by clock time.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date date1 = formatter.parse(startDate);
            Date date2 = formatter.parse(recordInfo.startDate);
            if(date1 == null || date2 == null){
                return -1;
            }
            return date1.compareTo(date2);
        } catch (ParseException e) {
           // A parse failure is logged and falls through to -1.
           Log.e("AxsEdu", "exception", e);
        }

        return -1;
    }
}
