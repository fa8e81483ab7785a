/*
 * A list of daily word goals. GoalInfo orders goals by plannedDate, parsed as yyyy-MM-dd, so a
 * list of them sorts into date order. A missing or unparseable date sorts first. Each goal carries
 * its word list and the earliest and latest study records of its day.
 */
package com.ralvirix.common.bean;

import android.util.Log;

import androidx.annotation.Keep;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 每日单词信息
 */
@Keep
public class DailyGoalInfo implements Serializable {

    public List<GoalInfo> data;//每天学习单词数据

    @Keep
    public static class GoalInfo implements Serializable,Comparable<GoalInfo>{
        /**
         * TYPE_PLAN and TYPE_RECALL are the values of type. LEARNING_TIMES is the fixed number of
         * sessions per day.
         */
        public static final int TYPE_PLAN = 0,TYPE_RECALL=1,LEARNING_TIMES=4;//每天需学习次数固定为4次

        public String id;
        public String planId;

        public int type; //学习类型，0：新词，1:复习
        public String createDate;
        public String updateDate;
        /**
         * Sessions still left for this goal on its day.
         */
        public int remainingLearningTimes; //剩余学习次数
        public String plannedDate; //计划日期，计划任务日期
        public List<String> words; //words单词，包括拼写
        public GoalRecordInfo latestRecord; //本日最新学习记录
        public GoalRecordInfo oldestRecord; //本日最早一条学习记录

        @Override
        public int compareTo(GoalInfo goalInfo) {
            // A null argument returns -1, so this goal orders first. Goals with a missing or
            // unparseable plannedDate order before dated goals and are equal to each other.
            if(goalInfo == null){
                return -1;
            }

            // A new formatter on each call, so no formatter instance is shared between calls or
            // threads.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            Date date1 = parseDate(formatter, plannedDate);
            Date date2 = parseDate(formatter, goalInfo.plannedDate);
            if(date1 == null || date2 == null){
                return date1 == null ? (date2 == null ? 0 : -1) : 1;
            }
            return date1.compareTo(date2);
        }

        /**
         * Returns null for a null value, or logs and returns null when parsing fails. parse reads
         * only a leading date, so text after the date is ignored.
         */
        private static Date parseDate(SimpleDateFormat formatter, String value) {
            if(value == null){
                return null;
            }
            try {
                return formatter.parse(value);
            } catch (ParseException e) {
                Log.e("AxsEdu", "exception", e);
                return null;
            }
        }
    }
}
