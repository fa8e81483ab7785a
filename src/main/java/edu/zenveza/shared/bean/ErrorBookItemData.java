/*
 * Holds one record as public fields: its image paths, subject, knowledge fields and a nested list
 * of exercises. @Keep stops code shrinking from renaming or removing them, so mapping by field
 * name keeps working.
 */
package edu.zenveza.shared.bean;

import androidx.annotation.Keep;

import java.util.List;

@Keep
public class ErrorBookItemData {
    public String id;
    public String imgpath;
    public String newImgPath;
    public String createtime;
    public String errorsource;
    //错题知识模块
    public String knowledgemodule;
    public String textkey;
    public String errorreason;
    public String userid;
    public String subject;
    public String period;
    //节点编码
    public String sectionindex;
    //掌握度
    public String mastery;
    //题型
    public int stemtype = -1;
    public String suitesessionid;

    public List<ExercisesBean> exercises;

    @Keep
    public static class ExercisesBean {
        public String topictype;
        public String textkey;
        public String image;
        public String html;
        public String procedureNo;
        public String difficultlevel;
    }
}
