/*
 * Describes a word-learning plan: its dates, grade, publisher, chapters, word counts and whether
 * it is active. It also fixes a per-session word limit. WordPlanCollections wraps a list of plans
 * under "data".
 */
package com.ralvirix.common.bean;

import androidx.annotation.Keep;

import java.io.Serializable;
import java.util.List;

/**
 * 单词计划对象
 */
@Keep
public class WordPlanInfo implements Serializable {
    /**
     * 每次学题上限
     */
    public final static int DAILY_MAX_WORD_NUM = 5;

    public String id;
    public String name;
    public String creator;
    public String owner;
    public String createDate;
    public String updateDate;
    public String startDate;
    public String endDate;
    public String recallEndDate;
    public String period;
    public String grade;
    public String press;
    public String sortBy;
    public String vocabularyEvaluationId;
    public int wordsCount;
    public int wordsMasteryCount;
    public int type;
    public int wordsDailyLearning;
    public String objectId;
    public boolean active;
    public List<String> chapters;

    /**
     * Unlike the other wrappers in this package, this one does not implement Serializable.
     */
    @Keep
    public static class WordPlanCollections {
        public List<WordPlanInfo> data;
    }

    /**
     * Prints every field except vocabularyEvaluationId. chapters is printed through the list's own
     * toString, and null fields print as "null".
     */
    @Override
    public String toString() {
        return "WordPlanInfo{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", creator='" + creator + '\'' +
                ", owner='" + owner + '\'' +
                ", createDate='" + createDate + '\'' +
                ", updateDate='" + updateDate + '\'' +
                ", startDate='" + startDate + '\'' +
                ", endDate='" + endDate + '\'' +
                ", recallEndDate='" + recallEndDate + '\'' +
                ", period='" + period + '\'' +
                ", grade='" + grade + '\'' +
                ", press='" + press + '\'' +
                ", chapters=" + chapters +
                ", sortBy='" + sortBy + '\'' +
                ", active=" + active +
                ", wordsCount=" + wordsCount +
                ", wordsMasteryCount=" + wordsMasteryCount +
                ", type=" + type +
                ", wordsDailyLearning=" + wordsDailyLearning +
                ", objectId='" + objectId + '\'' +
                '}';
    }
}
