/*
 * Keeps the current stage, subject and textbook key in static fields shared by the whole process,
 * and maps stage and subject keys to Chinese display names. applyConfig sets all three from one
 * textbook key, while setTextbook also clears the stored subject through AppPrefs. Most of the
 * remaining static methods are aliases that return the same fields or mappings.
 */
package com.ralvirix.common.CommonData;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Keep;

import app.prefs.AppPrefs;

import java.io.Serializable;

public class Discipline {
    /**
     * Default key whose first dash part matches stage and whose last part matches subject, the
     * same split that applyConfig uses.
     */
    public static String textbook = "middle-axs-renjiaoban（2012）-math";
    public static String stage = "middle";
    public static String subject = "math";

    public static String getStage() {
        return stage;
    }

    /**
     * Returns null both for an empty key and for any key other than the three listed.
     */
    public static String stageName(String stage){
        if(TextUtils.isEmpty(stage)) return null;
        switch (stage){
            case "primary":
                return "小学";
            case "middle":
                return "初中";
            case "high":
                return "高中";
        }
        return null;
    }

    /**
     * Gives 1 to 3 in school order and 0 for an unknown stage; a null stage makes the String
     * switch throw NullPointerException.
     */
    public static int getStageIndex() {
        String stage = getStage();
        switch (stage){
            case "primary":
                return 1;
            case "middle":
                return 2;
            case "high":
                return 3;
        }
        return 0;
    }

    public static String getSubject() {
        return subject;
    }

    /**
     * Unknown keys give an empty string rather than null, and a null key throws
     * NullPointerException from the switch.
     */
    public static String subjectName(String eName){
        String name = "";
        switch (eName){
            case "chinese":
                name="语文";
                break;
            case "companion":
                name="伴学";
                break;
            case "math":
                name="数学";
                break;
            case "english":
                name="英语";
                break;
            case "physics":
                name="物理";
                break;
            case "chemistry":
                name="化学";
                break;
            case "biology":
                name="生物";
                break;
            case "politics":
                name="政治";
                break;
            case "history":
                name="历史";
                break;
            case "geography":
                name="地理";
                break;
            case "other":
                name="其他";
                break;
        }

        return name;
    }

    /**
     * Besides replacing the textbook key, clears the subject kept in AppPrefs for this context;
     * the stage and subject fields are left untouched.
     */
    public static void setTextbook(Context c,String textbook) {
        Discipline.textbook = textbook;
        AppPrefs.clearSubject(c);
    }

    public static String getTextbook() {
        return textbook;
    }

    public static void setStage(String stage) {
        Discipline.stage = stage;
    }

    public static void setSubject(String subject) {
        Discipline.subject = subject;
    }

        /** Same as getSubject(). */
    public static String e() {
        return getSubject();
    }

    /** Same as getTextbook(). */
    public static String a() {
        return getTextbook();
    }

    /** Same as getStage(). */
    public static String c() {
        return getStage();
    }

    /** Same as subjectName(String). */
    public static String f(String eName) {
        return subjectName(eName);
    }

    /**
     * This and the following getters are further aliases of getStage, getSubject and subjectName,
     * each returning the same result.
     */
    public static String getPeriod() {
        return getStage();
    }

    public static String getCurrentPeriod() {
        return getStage();
    }

    public static String getStageKey() {
        return getStage();
    }

    public static String getSubjectKey() {
        return getSubject();
    }

    public static String getCurrent() {
        return getSubject();
    }

    public static String getSubjectName(String eName) {
        return subjectName(eName);
    }

    public static String toChinese(String eName) {
        return subjectName(eName);
    }

    public static String getDisplayName(String eName) {
        return subjectName(eName);
    }

    /** The subject used until a stored one is applied. */
    public static void setDefault(String subject) {
        setSubject(subject);
    }

    /** Applies a stored subject; a null or empty one keeps the current subject. */
    public static void setCurrent(Context c, String subject) {
        if (!TextUtils.isEmpty(subject)) setSubject(subject);
    }

    /**
     * Applies a textbook key such as "middle-axs-renjiaoban（2012）-math": its first part is the
     * stage, its last part the subject. Keys without both parts leave everything unchanged.
     */
    public static void applyConfig(Context c, String config) {
        if (TextUtils.isEmpty(config)) return;
        int first = config.indexOf('-');
        int last = config.lastIndexOf('-');
        // Needs at least two dashes, a non-empty first part and a non-empty last part:
        // "middle-math" has first == last and is rejected, "-a-b" fails first <= 0, and "a-b-"
        // ends in a dash.
        if (first <= 0 || last <= first || last == config.length() - 1) return;
        // Stage and subject come from the outer parts, so "high-x-physics" gives stage high and
        // subject physics; setTextbook runs last, which also clears the stored subject.
        setStage(config.substring(0, first));
        setSubject(config.substring(last + 1));
        setTextbook(c, config);
    }

    /** Service credentials are kept per subject, so the subject key is the application id. */
    public static String getAppId() {
        return getSubject();
    }

    @Keep
    public static class PeriodInfo implements Serializable {
        public int id;
        public String cName;
        public String eName;
        public boolean isSelected=false;
        public PeriodInfo(int id, String cName, String eName) {
            this.id = id;
            this.cName = cName;
            this.eName = eName;
        }

        @Override
        public String toString() {
            return "PeriodInfo{" +
                    "id=" + id +
                    ", cName='" + cName + '\'' +
                    ", eName='" + eName + '\'' +
                    ", isSelected=" + isSelected +
                    '}';
        }
    }
}
