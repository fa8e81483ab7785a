/*
 * Carries seven values about a kgName/kgUri entry and a related resource through plain getters and
 * setters with no validation; @Keep stops code shrinking from removing or renaming it.
 */
package edu.zenveza.shared.zalvelin;

import androidx.annotation.Keep;

@Keep
public class WeaknessPointsBean {
    private String difficultyLevel;
    private String kgName;
    private String kgUri;
    /**
     * Boxed Long, so it stays null when unset; callers that unbox it must check for null first.
     */
    private Long learningTime;
    private String mastery;
    private String resourceName;
    private String resourceType;

    public String getDifficultyLevel() {
        return this.difficultyLevel;
    }

    public String getKgName() {
        return this.kgName;
    }

    public String getKgUri() {
        return this.kgUri;
    }

    public Long getLearningTime() {
        return this.learningTime;
    }

    public String getMastery() {
        return this.mastery;
    }

    public String getResourceName() {
        return this.resourceName;
    }

    public String getResourceType() {
        return this.resourceType;
    }

    public void setDifficultyLevel(String difficultyLevel) {
        this.difficultyLevel = difficultyLevel;
    }

    public void setKgName(String kgName) {
        this.kgName = kgName;
    }

    public void setKgUri(String kgUri) {
        this.kgUri = kgUri;
    }

    public void setLearningTime(Long learningTime) {
        this.learningTime = learningTime;
    }

    public void setMastery(String mastery) {
        this.mastery = mastery;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    @Override
    public String toString() {
        // Prints all seven fields, quoting the Strings and printing learningTime bare, so an unset
        // value shows as null.
        return "WeaknessPointsBean{kgUri='" + this.kgUri + '\'' + ", kgName='" + this.kgName + '\'' + ", mastery='" + this.mastery + '\'' + ", resourceName='" + this.resourceName + '\'' + ", resourceType='" + this.resourceType + '\'' + ", difficultyLevel='" + this.difficultyLevel + '\'' + ", learningTime=" + this.learningTime + '}';
    }
}
