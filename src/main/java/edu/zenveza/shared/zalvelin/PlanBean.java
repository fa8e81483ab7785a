/*
 * Holds one plan record in private fields behind plain getters and setters with no checks, so any
 * field stays null, zero or false until it is set. Dates, grade, mastery values and both ids are
 * plain Strings with no format enforced, while createType and status are ints and active is a
 * boolean. The @Keep annotation stops code shrinking from removing or renaming the class and its
 * members, so code that looks them up by name still finds them.
 */
package edu.zenveza.shared.zalvelin;

import androidx.annotation.Keep;

@Keep
public class PlanBean {
    private String actionType;
    /**
     * Defaults to false when never set, so an unset flag reads as inactive.
     */
    private boolean active;
    /**
     * Plain String, even though toString labels it chapters.
     */
    private String chapter;
    /**
     * The date fields are unparsed Strings; nothing here checks or orders startDate against
     * endDate.
     */
    private String createDate;
    /**
     * The int fields default to 0, so an unset createType or status cannot be told apart from a
     * real 0.
     */
    private int createType;
    private String creator;
    private String endDate;
    private String grade;
    private String historyMastery;
    /**
     * Separate from planId; nothing keeps the two in step.
     */
    private String id;
    /**
     * Plain String, even though toString labels it kgPoints.
     */
    private String kgPoint;
    private String mastery;
    private String name;
    private String owner;
    private String period;
    private String planId;
    private String press;
    private String startDate;
    private int status;
    private String subject;
    private String updateDate;

    public String getActionType() {
        return this.actionType;
    }

    public String getChapter() {
        return this.chapter;
    }

    public String getCreateDate() {
        return this.createDate;
    }

    public int getCreateType() {
        return this.createType;
    }

    public String getCreator() {
        return this.creator;
    }

    public String getEndDate() {
        return this.endDate;
    }

    public String getGrade() {
        return this.grade;
    }

    public String getHistoryMastery() {
        return this.historyMastery;
    }

    public String getId() {
        return this.id;
    }

    public String getKgPoint() {
        return this.kgPoint;
    }

    public String getMastery() {
        return this.mastery;
    }

    public String getName() {
        return this.name;
    }

    public String getOwner() {
        return this.owner;
    }

    public String getPeriod() {
        return this.period;
    }

    public String getPlanId() {
        return this.planId;
    }

    public String getPress() {
        return this.press;
    }

    public String getStartDate() {
        return this.startDate;
    }

    public int getStatus() {
        return this.status;
    }

    public String getSubject() {
        return this.subject;
    }

    public String getUpdateDate() {
        return this.updateDate;
    }

    /**
     * The boolean getter uses the is prefix, so bean-style tools see the property as active.
     */
    public boolean isActive() {
        return this.active;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setChapter(String chapter) {
        this.chapter = chapter;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public void setCreateType(int createType) {
        this.createType = createType;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    public void setHistoryMastery(String historyMastery) {
        this.historyMastery = historyMastery;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setKgPoint(String kgPoint) {
        this.kgPoint = kgPoint;
    }

    public void setMastery(String mastery) {
        this.mastery = mastery;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public void setPlanId(String planId) {
        this.planId = planId;
    }

    public void setPress(String press) {
        this.press = press;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setUpdateDate(String updateDate) {
        this.updateDate = updateDate;
    }

    @Override
    public String toString() {
        // Prints all 21 fields in an order different from the declarations, wraps String values in
        // single quotes but prints chapter and kgPoint unquoted under the labels chapters and
        // kgPoints, and shows unset Strings as null.
        return "PlanBean{id='" + this.id + '\'' + ", name='" + this.name + '\'' + ", creator='" + this.creator + '\'' + ", owner='" + this.owner + '\'' + ", createDate='" + this.createDate + '\'' + ", updateDate='" + this.updateDate + '\'' + ", startDate='" + this.startDate + '\'' + ", endDate='" + this.endDate + '\'' + ", period='" + this.period + '\'' + ", subject='" + this.subject + '\'' + ", press='" + this.press + '\'' + ", grade='" + this.grade + '\'' + ", chapters=" + this.chapter + ", kgPoints=" + this.kgPoint + ", active=" + this.active + ", actionType='" + this.actionType + '\'' + ", status=" + this.status + ", planId='" + this.planId + '\'' + ", createType=" + this.createType + ", historyMastery='" + this.historyMastery + '\'' + ", mastery='" + this.mastery + '\'' + '}';
    }
}
