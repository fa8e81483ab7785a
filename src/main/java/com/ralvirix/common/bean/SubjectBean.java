/*
 * Gives the subject list for a school grade as Chinese display name plus English short code, and
 * finds a subject's index in that list. getSelectedPosition rebuilds the list through
 * getSubjectBeanList on every call, so the two methods always agree on which subjects exist and in
 * what order.
 */
package com.ralvirix.common.bean;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * cName: 中文名
 * eName: 英文简写
 */
public class SubjectBean {
    private String cName;
    private String eName;

    public SubjectBean() {
    }

    public SubjectBean(String cName, String eName) {
        this.cName = cName;
        this.eName = eName;
    }

    public String getcName() {
        return cName;
    }

    public String geteName() {
        return eName;
    }

    public void setcName(String cName) {
        this.cName = cName;
    }

    public void seteName(String eName) {
        this.eName = eName;
    }

    @Override
    public String toString() {
        return "SubjectBean{" +
                "cName='" + cName + '\'' +
                ", eName='" + eName + '\'' +
                '}';
    }

    /**
     * Builds a fresh list on each call. A null or empty grade returns null. The exact,
     * case-sensitive value "primary" gets three subjects. Any other text gets five, with physics
     * and chemistry added after the first three.
     */
    public static List<SubjectBean> getSubjectBeanList(String grade) {
        if (TextUtils.isEmpty(grade))
            return null;

        // Math, English and Chinese come first in every grade, so their indices (0, 1, 2) are the
        // same whichever grade is passed.
        List<SubjectBean> subjectBeanList = new ArrayList<>();
        subjectBeanList.add(new SubjectBean("数学", "math"));
        subjectBeanList.add(new SubjectBean("英语", "english"));
        subjectBeanList.add(new SubjectBean("语文", "chinese"));

        //小学只有三个学科
        if (grade.equals("primary")) {
            //添加完成
            return subjectBeanList;
        } else {
            //中高学段添加物理和化学
            subjectBeanList.add(new SubjectBean("物理", "physics"));
            subjectBeanList.add(new SubjectBean("化学", "chemistry"));
            //添加完成
            return subjectBeanList;
        }
    }


    /**
     * Returns the index of the subject whose eName equals subject, or 0 when grade is empty. If
     * nothing matches, it returns list.size(), one past the last index. For example, "primary"
     * with "physics" gives 3, while "middle" with "english" gives 1.
     */
    public static int getSelectedPosition(String grade, String subject) {
        if (TextUtils.isEmpty(grade))
            return 0;

        List<SubjectBean> list = getSubjectBeanList(grade);

        if (list == null || list.isEmpty()) {
            return 0;
        }

        for (int i = 0; i < list.size(); i++) {
            SubjectBean subjectBean = list.get(i);
            // The call is made on the bean's non-null eName, so a null subject just fails to match
            // and does not throw.
            if (subjectBean.geteName().equals(subject)) {
                return i;
            }
        }

        return list.size();
    }
}
