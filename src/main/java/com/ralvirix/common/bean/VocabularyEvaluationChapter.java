/*
 * Describes one chapter of a vocabulary test and the words tested in it, with a getter and setter
 * for each field. createDate and updateDate are public as well as having accessors, so both direct
 * access and the accessors reach the same value. VocabularyEvaluationChapterCollection wraps a
 * list of chapters under "data".
 */
package com.ralvirix.common.bean;

import androidx.annotation.Keep;

import java.io.Serializable;
import java.util.List;

/**
 * 单词考试章节
 */
@Keep
public class VocabularyEvaluationChapter implements Serializable {

    private String id;
    /**
     * The number fields default to 0 when the source gives no value, so 0 cannot be told apart
     * from a missing value.
     */
    private int order;
    private String chapter;
    private String evaluationId;
    public String createDate;
    public String updateDate;
    private int chapterWords;
    private String grade;

    /**
     * Stays null until it is set. getWords hands back this same list, so changes made through it
     * change the bean.
     */
    private List<VocabularyEvaluationWord> words;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getChapter() {
        return chapter;
    }

    public void setChapter(String chapter) {
        this.chapter = chapter;
    }

    public String getEvaluationId() {
        return evaluationId;
    }

    public void setEvaluationId(String evaluationId) {
        this.evaluationId = evaluationId;
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public String getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(String updateDate) {
        this.updateDate = updateDate;
    }

    public int getChapterWords() {
        return chapterWords;
    }

    public void setChapterWords(int chapterWords) {
        this.chapterWords = chapterWords;
    }

    public String getGrade() {
        return grade;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    public List<VocabularyEvaluationWord> getWords() {
        return words;
    }

    public void setWords(List<VocabularyEvaluationWord> words) {
        this.words = words;
    }
    @Keep
    public static class VocabularyEvaluationChapterCollection implements Serializable{
        public List<VocabularyEvaluationChapter> data;
    }
}
