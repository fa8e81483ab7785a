/*
 * Plain holder for a textbook's period, name, type, subject, owner and idstart.
 */
package com.ralvirix.common.bean;

/**
 * 课程教材信息
 */
public class CourseBean {
    public String period;
    public String textbookname;
    public String typename;
    public String subject;
    public String owner;
    public int idstart;
}
