/*
 * A fixed table of nine grades: ids 1 to 6 are period "primary" and ids 7 to 9 are "middle". The
 * table is built again on each call. The lookups by id, by name and by period all scan a freshly
 * built list, so changing a grade means editing both list builders. PeriodInfo lists the two
 * periods with an index and the same period keys.
 */
package com.ralvirix.common.bean;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 年级信息
 */
public class GradeBean {
    private String gradeName;
    private int gradeId;
    private String period;

    public GradeBean(String gradeName, int gradeId, String period) {
        this.gradeName = gradeName;
        this.gradeId = gradeId;
        this.period = period;
    }

    /**
     * Rejects ids outside 1 to 9 before building the list, then scans it. Example: 7 returns the
     * bean with period "middle", and 10 returns null.
     */
    public static GradeBean getGradeBeanById(int gradeId){
        if(gradeId < 1 || gradeId > 9){
            return null;
        }

        List<GradeBean> gradeBeans = getGradeBeanList();
        for(GradeBean gradeBean: gradeBeans){
            if(gradeBean.gradeId == gradeId){
                return gradeBean;
            }
        }

        return null;
    }

    /**
     * Builds a new list on each call, so a caller may change it without affecting other callers.
     */
    public static List<GradeBean> getGradeBeanList(){
        List<GradeBean> gradeList = new ArrayList<>();
        //primary
        gradeList.add(new GradeBean("一年级",1, "primary"));
        gradeList.add(new GradeBean("二年级",2, "primary"));
        gradeList.add(new GradeBean("三年级",3, "primary"));
        gradeList.add(new GradeBean("四年级",4, "primary"));
        gradeList.add(new GradeBean("五年级",5, "primary"));
        gradeList.add(new GradeBean("六年级",6, "primary"));
        //middle
        gradeList.add(new GradeBean("七年级",7, "middle"));
        gradeList.add(new GradeBean("八年级",8, "middle"));
        gradeList.add(new GradeBean("九年级",9, "middle"));

        return gradeList;
    }

    /**
     * Example: 3 returns "primary", 8 returns "middle", and 0 or 10 return null.
     */
    public static String getPeriodByGrade(int grade){
        if(grade < 1 || grade > 9){
            return null;
        }

        List<GradeBean> gradeBeanList = getGradeBeanList();
        for(GradeBean gradeBean: gradeBeanList){
            if(grade == gradeBean.gradeId){
                return gradeBean.getPeriod();
            }
        }

        return null;
    }

    /**
     * Needs an exact match with a grade name. An empty string, null or an unknown name returns
     * null.
     */
    public static String getPeriodByGradeName(String gradeName){
        if(TextUtils.isEmpty(gradeName)){
            return null;
        }

        List<GradeBean> gradeBeanList = getGradeBeanList();
        for(GradeBean gradeBean: gradeBeanList){
            if(gradeName.equals(gradeBean.getGradeName())){
                return gradeBean.getPeriod();
            }
        }

        return null;
    }

    /**
     * Filters by period key. Any value other than "primary" or "middle", including null, returns
     * an empty list rather than null.
     */
    public static List<GradeBean> getGradeBeanList(String period){
        List<GradeBean> gradeList = new ArrayList<>();
        if("primary".equals(period)) {
            //primary
            gradeList.add(new GradeBean("一年级", 1, "primary"));
            gradeList.add(new GradeBean("二年级", 2, "primary"));
            gradeList.add(new GradeBean("三年级", 3, "primary"));
            gradeList.add(new GradeBean("四年级", 4, "primary"));
            gradeList.add(new GradeBean("五年级", 5, "primary"));
            gradeList.add(new GradeBean("六年级", 6, "primary"));
        }
        else if("middle".equals(period)){
            //middle
            gradeList.add(new GradeBean("七年级",7, "middle"));
            gradeList.add(new GradeBean("八年级",8, "middle"));
            gradeList.add(new GradeBean("九年级",9, "middle"));
        }

        return gradeList;
    }

    public int getGradeId() {
        return gradeId;
    }

    public String getGradeName() {
        return gradeName;
    }

    public String getPeriod() {
        return period;
    }

    public void setGradeId(int gradeId) {
        this.gradeId = gradeId;
    }

    public void setGradeName(String gradeName) {
        this.gradeName = gradeName;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    @Override
    public String toString() {
        return "GradeBean{" +
                "gradeName='" + gradeName + '\'' +
                ", gradeId=" + gradeId +
                ", period='" + period + '\'' +
                '}';
    }

    /**
     * One period. eName holds the same key as GradeBean.period, and index gives its position, 0 or
     * 1.
     */
    public static class PeriodInfo {
        private String cName;
        private String eName;
        private int index;

        public PeriodInfo(int index,String cName, String eName) {
            this.index = index;
            this.cName = cName;
            this.eName = eName;
        }

        /**
         * Builds a new two-entry list on each call: index 0 is "primary" and index 1 is "middle".
         */
        public static List<PeriodInfo> getPeriodInfoList(){
            List<PeriodInfo> periodList = new ArrayList<>();
            //primary
            periodList.add(new PeriodInfo(0,"小学", "primary"));
            //middle
            periodList.add(new PeriodInfo(1,"初中", "middle"));

            return periodList;
        }

        public String getCName() {
            return cName;
        }

        public String getEName() {
            return eName;
        }
    }
}
