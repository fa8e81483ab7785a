package framework.core.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralvirix.common.CommonData.Discipline;

/**
 * Process-wide settings of the learning services: the stored subject and the app id / app key
 * of the current subject.
 */
public class AppSettings {

    public static Context appContext;
    public static String appId = "";
    public static String appKey = "";

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * 最近选择的学科（UserSession.saveRecentSubject 保存在 userInfo 的 "subject"），
     * 没有时为 Discipline 当前学科
     */
    public static String getSubject(Context context) {
        SharedPreferences sp = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        return sp.getString("subject", Discipline.getSubject());
    }

    /**
     * 学科对应的 appKey（"app_settings" 中 "appKey_" + 学科），未保存时为空串
     */
    public static String getAppKey(Context context, String subject) {
        SharedPreferences sp = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        return sp.getString("appKey_" + subject, "");
    }

    public static void setAppCredentials(String id, String key) {
        appId = id == null ? "" : id;
        appKey = key == null ? "" : key;
    }
}
