/*
 * Keeps small settings in two private SharedPreferences files through static helpers that each
 * open the file by name, so no state is held between calls. "subject_data" holds a JSON object
 * under the key "subject", a value under the key Discipline.getSubject(), and chosen textbooks
 * keyed by subject name; "old_test_data" holds a grade, a tag and a subject. Writes go through
 * apply(), so readers in the same process see them at once while the disk write happens in the
 * background.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ralvirix.common.CommonData.Discipline;

import org.json.JSONException;
import org.json.JSONObject;

public class AppPrefs {

    /**
     * Returns the value stored under the key Discipline.getSubject(), or Discipline.getTextbook()
     * when nothing is stored there.
     */
    public static String getSubject(Context wrapperContext) {
        SharedPreferences sp = wrapperContext.getSharedPreferences("subject_data", Context.MODE_PRIVATE);
        // Both branches fall back to Discipline.getTextbook(), so a missing key and a stored
        // default give the same result.
        if (sp.contains(Discipline.getSubject())) {
            return sp.getString(Discipline.getSubject(), Discipline.getTextbook());
        } else {
            return Discipline.getTextbook();
        }
    }

    /**
     * 返回该学段、学科已保存的教材；未保存或前缀与学段不符时返回该学科的默认教材。
     */
    public static String getTextbook(Context wrapperContext, String stage, String subject) {
        SharedPreferences sp = wrapperContext.getSharedPreferences("subject_data", Context.MODE_PRIVATE);
        // stage and subject must be non-null: equals and switch would throw on null, and any stage
        // other than "middle" is read as primary.
        if (stage.equals("middle")) {
            switch (subject) {
                case "english":
                    // A stored value is accepted only if its prefix matches the stage; for example
                    // a saved "primary-axs-renjiaoban-math" read with stage "middle" and subject
                    // "math" fails startsWith("middle"), so the middle-school math default is
                    // returned instead.
                    return sp.getString(subject, "middle-axs-renjiaobanxinmubiaogoforit-english").startsWith("middle") ? sp.getString(subject, "middle-axs-renjiaobanxinmubiaogoforit-english") : "middle-axs-renjiaobanxinmubiaogoforit-english";
                case "math":
                    return sp.getString(subject, "middle-axs-jijiaoban（2012）-math").startsWith("middle") ? sp.getString(subject, "middle-axs-jijiaoban（2012）-math") : "middle-axs-jijiaoban（2012）-math";
                case "chinese":
                    return sp.getString(subject, "middle-axs-tongbianban-chinese").startsWith("middle") ? sp.getString(subject, "middle-axs-tongbianban-chinese") : "middle-axs-tongbianban-chinese";
                case "chemistry":
                    return sp.getString(subject, "middle-axs-renjiaoban-chemistry").startsWith("middle") ? sp.getString(subject, "middle-axs-renjiaoban-chemistry") : "middle-axs-renjiaoban-chemistry";
                case "physics":
                    return sp.getString(subject, "middle-axs-renjiaoban-physics").startsWith("middle") ? sp.getString(subject, "middle-axs-renjiaoban-physics") : "middle-axs-renjiaoban-physics";
            }
        } else {
            switch (subject) {
                case "english":
                    return sp.getString(subject, "primary-axs-renjiaoPEPban-english").startsWith("primary") ? sp.getString(subject, "primary-axs-renjiaoPEPban-english") : "primary-axs-renjiaoPEPban-english";
                case "math":
                    return sp.getString(subject, "primary-axs-renjiaoban-math").startsWith("primary") ? sp.getString(subject, "primary-axs-renjiaoban-math") : "primary-axs-renjiaoban-math";
                case "chinese":
                    return sp.getString(subject, "primary-axs-tongbianban-chinese").startsWith("primary") ? sp.getString(subject, "primary-axs-tongbianban-chinese") : "primary-axs-tongbianban-chinese";
            }
        }
        // Reached for subjects the stage's switch does not list, such as "physics" with a
        // non-middle stage.
        return Discipline.getTextbook();
    }

    /**
     * -1 means no grade was saved; a saved -1 cannot be told apart from that.
     */
    public static int getOldTestGrade(Context wrapperContext) {
        SharedPreferences sp = wrapperContext.getSharedPreferences("old_test_data", Context.MODE_PRIVATE);
        if (sp.contains("grade"))
            return sp.getInt("grade", -1);
        return -1;
    }

    /**
     * An empty string means no tag was saved.
     */
    public static String getOldTestTag(Context wrapperContext) {
        SharedPreferences sp = wrapperContext.getSharedPreferences("old_test_data", Context.MODE_PRIVATE);
        if (sp.contains("tag"))
            return sp.getString("tag", "");
        return "";
    }

    /**
     * Returns an empty object both when nothing is stored and when the stored text is not valid
     * JSON; the parse error is only logged, so callers never get null.
     */
    public static JSONObject getSubjectJson(Context wrapperContext) {
        try {
            SharedPreferences sp = wrapperContext.getSharedPreferences("subject_data", Context.MODE_PRIVATE);
            if (sp.contains("subject")) {
                return new JSONObject(sp.getString("subject", ""));
            }
            return new JSONObject();
        } catch (JSONException e) {
            Log.e("AxsEdu", "exception", e);
            return new JSONObject();
        }
    }

    /**
     * 把当前学科重置为默认学科。
     */
    public static void clearSubject(Context wrapperContext) {
        // Writes the same key and default that getSubject falls back to, so getSubject returns
        // Discipline.getTextbook() afterwards.
        SharedPreferences sp = wrapperContext.getSharedPreferences("subject_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(Discipline.getSubject(), Discipline.getTextbook());
        editor.apply();
    }

    public static void saveOldTestGrade(Context wrapperContext, int grade) {
        SharedPreferences sp = wrapperContext.getSharedPreferences("old_test_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("grade", grade);
        editor.apply();
    }

    public static void saveOldTestTag(Context wrapperContext, String tag) {
        SharedPreferences sp = wrapperContext.getSharedPreferences("old_test_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("tag", tag);
        editor.apply();
    }

    /**
     * This "subject" key lives in "old_test_data" and is separate from the JSON stored under
     * "subject" in "subject_data".
     */
    public static void saveOldTestSubject(Context wrapperContext, String subject) {
        SharedPreferences sp = wrapperContext.getSharedPreferences("old_test_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("subject", subject);
        editor.apply();
    }

    public static void saveSubjectJson(Context wrapperContext, JSONObject subjectJson) {
        SharedPreferences sp = wrapperContext.getSharedPreferences("subject_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("subject", subjectJson.toString());
        // Saving the JSON also resets the Discipline.getSubject() key, just as clearSubject does.
        editor.putString(Discipline.getSubject(), Discipline.getTextbook());
        // Both puts go through one editor and one apply, so the JSON and the reset key are
        // committed together.
        editor.apply();
    }
}
