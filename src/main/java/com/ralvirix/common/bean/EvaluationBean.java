/*
 * One evaluation record, the item type of AiIntelTestRecordInfo.items. Each private field has a
 * Gson @SerializedName with the same key as the field, so the JSON keys do not depend on the Java
 * names. Every field has one plain getter and one plain setter, with no checks or conversions.
 * toString lists all fifteen fields for logging.
 */
package com.ralvirix.common.bean;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

@Keep
public class EvaluationBean implements Serializable {
    @SerializedName("id")
    private String id;                // 智能测评记录唯一ID
    /**
     * Creation time as a long. The unit is not set here; readers must use the same one as the
     * writer.
     */
    @SerializedName("createdDate")
    private long createdDate;           // 测评创建日期
    @SerializedName("duration")
    private int duration;      // 测评持续时长
    @SerializedName("score")
    private int score;            // 测评得分
    @SerializedName("state")
    private String state;         // 测评状态
    /**
     * Category code as an int. Its meanings are not defined in this class.
     */
    @SerializedName("category")
    private int category;      // 测评类型分类
    @SerializedName("independent")
    private boolean independent; // 是否独立测评记录
    @SerializedName("userId")
    private String userId;        // 用户ID
    @SerializedName("period")
    private String period;        // 学段
    @SerializedName("textbook")
    private String textbook;      // 教材
    @SerializedName("textbookVersion")
    private String textbookVersion;// 教材版本
    @SerializedName("subject")
    private String subject;       // 科目
    /**
     * Chapter URIs and knowledge-point URIs as plain string lists. Either can be null if the JSON
     * leaves it out.
     */
    @SerializedName("chapters")
    private List<String> chapters; // 教材章节URI列表
    @SerializedName("kgPoints")
    private List<String> kgPoints; // 知识点URI列表
    @SerializedName("capacity")
    private int capacity;         // 测评能力值

    public int getCapacity() {
        return capacity;
    }

    public int getCategory() {
        return category;
    }

    /**
     * Returns the stored list itself, so a caller that changes it also changes this bean.
     */
    public List<String> getChapters() {
        return chapters;
    }

    public long getCreatedDate() {
        return createdDate;
    }

    public int getDuration() {
        return duration;
    }

    public String getId() {
        return id;
    }

    public List<String> getKgPoints() {
        return kgPoints;
    }

    public String getPeriod() {
        return period;
    }

    public int getScore() {
        return score;
    }

    public String getState() {
        return state;
    }

    public String getSubject() {
        return subject;
    }

    public String getTextbook() {
        return textbook;
    }

    public String getTextbookVersion() {
        return textbookVersion;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isIndependent() {
        return independent;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIndependent(boolean independent) {
        this.independent = independent;
    }

    public void setKgPoints(List<String> kgPoints) {
        this.kgPoints = kgPoints;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setTextbook(String textbook) {
        this.textbook = textbook;
    }

    public void setTextbookVersion(String textbookVersion) {
        this.textbookVersion = textbookVersion;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    /**
     * Stores the given list without copying it, so later changes made by the caller show up here.
     */
    public void setChapters(List<String> chapters) {
        this.chapters = chapters;
    }

    public void setCreatedDate(long createdDate) {
        this.createdDate = createdDate;
    }

    @Override
    public String toString() {
        return "EvaluationBean{" +
                "id='" + id + '\'' +
                ", createdDate=" + createdDate +
                ", duration=" + duration +
                ", score=" + score +
                ", state='" + state + '\'' +
                ", category=" + category +
                ", independent=" + independent +
                ", userId='" + userId + '\'' +
                ", period='" + period + '\'' +
                ", textbook='" + textbook + '\'' +
                ", textbookVersion='" + textbookVersion + '\'' +
                ", subject='" + subject + '\'' +
                ", chapters=" + chapters +
                ", kgPoints=" + kgPoints +
                ", capacity=" + capacity +
                '}';
    }
}
