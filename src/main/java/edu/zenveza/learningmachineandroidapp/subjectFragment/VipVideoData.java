/*
 * Holds per-subject JSON in static in-memory objects keyed by the current stage from
 * Discipline.getStage(). Each setter stores its object under the stage in effect at call time, and
 * the matching getter reads back under the stage in effect then, returning null when nothing is
 * stored. For example, data set while the stage is A is not seen after the stage becomes B until
 * it is set again under B. The five subjects use identical logic and share no state.
 */
package edu.zenveza.learningmachineandroidapp.subjectFragment;

import android.util.Log;

import com.ralvirix.common.CommonData.Discipline;

import org.json.JSONException;
import org.json.JSONObject;

public class VipVideoData {
    /**
     * One object per subject, mapping a stage to that subject's data; it lives as long as the
     * process and is not saved anywhere.
     */
    private static JSONObject chemistryVipJson = new JSONObject();
    private static JSONObject chineseVipJson = new JSONObject();
    private static JSONObject englishVipJson = new JSONObject();
    private static JSONObject mathVipJson = new JSONObject();
    private static JSONObject physicsVipJson = new JSONObject();

    /**
     * The has check returns null for an unset stage instead of letting getJSONObject throw; the
     * catch only logs and also yields null.
     */
    public static JSONObject getChemistryVipJson() {
        JSONObject json = null;
        try {
            if (chemistryVipJson.has(Discipline.getStage())) {
                json = chemistryVipJson.getJSONObject(Discipline.getStage());
            }
        } catch (JSONException e) {
            Log.e("AxsEdu", "exception", e);
        }
        return json;
    }

    /**
     * Same stage lookup as getChemistryVipJson, against the Chinese store.
     */
    public static JSONObject getChineseVipJson() {
        JSONObject json = null;
        try {
            if (chineseVipJson.has(Discipline.getStage())) {
                json = chineseVipJson.getJSONObject(Discipline.getStage());
            }
        } catch (JSONException e) {
            Log.e("AxsEdu", "exception", e);
        }
        return json;
    }

    public static JSONObject getEnglishVipJson() {
        JSONObject json = null;
        try {
            if (englishVipJson.has(Discipline.getStage())) {
                json = englishVipJson.getJSONObject(Discipline.getStage());
            }
        } catch (JSONException e) {
            Log.e("AxsEdu", "exception", e);
        }
        return json;
    }

    public static JSONObject getMathVipJson() {
        JSONObject json = null;
        try {
            if (mathVipJson.has(Discipline.getStage())) {
                json = mathVipJson.getJSONObject(Discipline.getStage());
            }
        } catch (JSONException e) {
            Log.e("AxsEdu", "exception", e);
        }
        return json;
    }

    public static JSONObject getPhysicsVipJson() {
        JSONObject json = null;
        try {
            if (physicsVipJson.has(Discipline.getStage())) {
                json = physicsVipJson.getJSONObject(Discipline.getStage());
            }
        } catch (JSONException e) {
            Log.e("AxsEdu", "exception", e);
        }
        return json;
    }

    /**
     * org.json's put removes the stage's entry when json is null, so a later get returns null; a
     * thrown exception is only logged and leaves the store unchanged.
     */
    public static void setChemistryVipJson(JSONObject json) {
        try {
            chemistryVipJson.put(Discipline.getStage(), json);
        } catch (JSONException e) {
            Log.e("AxsEdu", "exception", e);
        }
    }

    public static void setChineseVipJson(JSONObject json) {
        try {
            chineseVipJson.put(Discipline.getStage(), json);
        } catch (JSONException e) {
            Log.e("AxsEdu", "exception", e);
        }
    }

    public static void setEnglishVipJson(JSONObject json) {
        try {
            englishVipJson.put(Discipline.getStage(), json);
        } catch (JSONException e) {
            Log.e("AxsEdu", "exception", e);
        }
    }

    public static void setMathVipJson(JSONObject json) {
        try {
            mathVipJson.put(Discipline.getStage(), json);
        } catch (JSONException e) {
            Log.e("AxsEdu", "exception", e);
        }
    }

    /**
     * Same stage-keyed store as the other setters, for the physics data.
     */
    public static void setPhysicsVipJson(JSONObject json) {
        try {
            physicsVipJson.put(Discipline.getStage(), json);
        } catch (JSONException e) {
            Log.e("AxsEdu", "exception", e);
        }
    }
}
