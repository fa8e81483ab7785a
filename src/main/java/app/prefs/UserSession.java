/*
 * Stores the signed-in user's profile and related flags in SharedPreferences and reads them back.
 * The profile is one JSON string under "user" in the "userInfo" file, and most getters parse it
 * afresh on each call, falling back to "", "-1", null or false when it is absent or unparsable.
 * Per-user control settings live as a JSON array under "control" in "usercontrol", and first-login
 * records as an array under "firstLogin" in "userFirstLogin". Entries in both arrays are matched
 * by the userId of the current profile, so saveUser must run before those calls can find a match.
 * logout removes the profile and then notifies the registered listeners.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserSession {


    /**
     * 登出通知监听。业务层注册后可在登出事件下做相关处理。
     */
    public static final List<LogoutListener> logoutListeners = new CopyOnWriteArrayList<>();

    /**
     * Sets the control flag on the first array entry whose userId and password both match the
     * current profile and the given password, then writes the whole array back. Returns false when
     * no entry matches, when nothing is stored yet (an empty string does not parse as a
     * JSONArray), or when the profile is missing, since each of these ends in the catch or at the
     * end of the loop.
     */
    public static boolean updateControl(Context context, String password, boolean control) {
        SharedPreferences preferences = context.getSharedPreferences("usercontrol", Context.MODE_PRIVATE);
        String str = preferences.getString("control", "");
        SharedPreferences.Editor editor = preferences.edit();
        try {
            JSONArray array = new JSONArray(str);
            String userid = getUserObject(context).getString("userId");

            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                if (userid.equals(json.getString("userId")) && password.equals(json.getString("password"))) {
                    json.put("control", control);
                    // json is the live element inside array, so the put above already shows up in
                    // array.toString().
                    editor.putString("control", array.toString());
                    editor.apply();
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e("AxsEdu", "exception", e);
        }
        return false;
    }

    /**
     * Works like updateControl but matches on userId alone, without a password check. A null
     * control goes to JSONObject.put(String, Object), which removes the key instead of storing a
     * value.
     */
    public static Boolean updateControlState(Context context, Boolean control) {
        SharedPreferences preferences = context.getSharedPreferences("usercontrol", Context.MODE_PRIVATE);
        String str = preferences.getString("control", "");
        SharedPreferences.Editor editor = preferences.edit();
        try {
            JSONArray array = new JSONArray(str);
            String userid = getUserObject(context).getString("userId");

            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                if (userid.equals(json.getString("userId"))) {
                    json.put("control", control);
                    editor.putString("control", array.toString());
                    editor.apply();
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e("AxsEdu", "exception", e);
        }
        return false;
    }

    /**
     * Replaces the password on the current user's control entry and leaves the control value as it
     * was. requireNonNull turns a missing profile into an exception that the catch turns into
     * false. No entry is created when the user has none, so saveControl must have run first.
     */
    public static boolean updatePassword(Context context, String password) {

        SharedPreferences preferences = context.getSharedPreferences("usercontrol", Context.MODE_PRIVATE);
        String str = preferences.getString("control", "");
        SharedPreferences.Editor editor = preferences.edit();
        try {
            JSONArray array = new JSONArray(str);
            JSONObject user = getUserObject(context);
            Objects.requireNonNull(user);
            String userid = user.getString("userId");

            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                if (userid.equals(json.getString("userId"))) {
                    json.put("password", password);
                    editor.putString("control", array.toString());
                    editor.apply();
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e("AxsEdu", "exception", e);
        }
        return false;
    }

    /**
     * 当前用户是否未设置密码
     */
    public static Boolean hasNoPassword(Context context) {
        // Returns true unless an entry for the current user holds a non-empty password. A missing
        // profile, an unparsable array or an entry without a password key all end in the catch and
        // also give true.
        try {
            SharedPreferences preferences = context.getSharedPreferences("usercontrol", Context.MODE_PRIVATE);
            //从配置文件获取所有设置信息，如果没有则为空
            String str = preferences.getString("control", "");

            //首次使用
            if ("".equals(str)) {
                return true;
            }
            JSONObject user = getUserObject(context);
            Objects.requireNonNull(user);
            String userid = user.getString("userId");
            JSONArray array = new JSONArray(str);
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                //存在且已设置密码
                if (userid.equals(json.getString("userId")) && !"".equals(json.getString("password"))) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Returns the stored control flag for the current user and false in every other case,
     * including a missing profile, no entry for the user, or an entry without a control key.
     */
    public static Boolean getControlFlag(Context context) {
        try {
            SharedPreferences preferences = context.getSharedPreferences("usercontrol", Context.MODE_PRIVATE);
            //从配置文件获取所有设置信息，如果没有则为空
            String str = preferences.getString("control", "");

            //首次使用
            if ("".equals(str)) {
                return false;
            }
            JSONObject user = getUserObject(context);
            Objects.requireNonNull(user);
            String userid = user.getString("userId");
            JSONArray array = new JSONArray(str);
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                if (userid.equals(json.getString("userId"))) { //如果存在
                    //得到控制状态
                    return json.getBoolean("control");
                }
            }
            //新用户
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns true the first time it sees the current userId and records that id, so later calls
     * for the same user return false. Example: with [{"userId":"7"}] stored, user 7 gets false,
     * while user 8 gets true and {"userId":"8"} is appended. With no profile, getUserId yields
     * "-1", which is recorded like any other id. A stored value that fails to parse is logged and
     * gives true without a write.
     */
    public static Boolean markFirstLogin(Context context) {
        try {
            SharedPreferences preferences = context.getSharedPreferences("userFirstLogin", Context.MODE_PRIVATE);
            //从配置文件获取所有设置信息，如果没有则为空
            String str = preferences.getString("firstLogin", "");
            SharedPreferences.Editor editor = preferences.edit();

            //首次使用
            if ("".equals(str)) {
                JSONArray array = new JSONArray();
                JSONObject json = new JSONObject();
                json.put("userId", getUserId(context));
                array.put(json);
                editor.putString("firstLogin", array.toString());
                editor.apply();
                return true;
            }

            String userid = getUserId(context);

            JSONArray array = new JSONArray(str);
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                if (userid.equals(json.getString("userId"))) { //如果存在
                    return false;
                }
            }
            //新用户
            JSONObject json = new JSONObject();
            json.put("userId", getUserId(context));
            array.put(json);
            editor.putString("firstLogin", array.toString());
            editor.apply();
            return true;
        } catch (Exception e) {
            Log.e("AxsEdu", "exception", e);
        }
        return true;
    }

    /**
     * 读取用户userId
     *
     * @return userId，没有时为"-1"
     */

    public static String getUserId(Context context) {
        // Returns "-1" when the profile is missing or unparsable, lacks userId, or holds an empty
        // one, so callers get a non-null id they can compare with equals.
        try {
            SharedPreferences preferences = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
            //从配置文件获取所有设置信息，如果没有则为空
            String str = preferences.getString("user", "");
            JSONObject userobj = new JSONObject(str);
            String userid = userobj.getString("userId");
            if ("".equals(userid)) {
                return "-1";
            }
            return userid;
        } catch (JSONException e) {
            return "-1";
        }
    }

    /**
     * Parses the stored string again on every call, so the returned object is a fresh copy that
     * callers may change. Returns null when nothing parsable is stored.
     */
    public static JSONObject getUserObject(Context context) {
        try {
            SharedPreferences preferences = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
            //从配置文件获取所有设置信息，如果没有则为空
            String str = preferences.getString("user", "");
            return new JSONObject(str);
        } catch (JSONException e) {
        }
        return null;
    }

    /**
     * 读取用户昵称
     *
     * @return 昵称
     */

    public static String getNickname(Context context) {
        // Returns "" when the profile or its nickname key is missing. getPhoneNumber below follows
        // the same pattern for phoneNumber.
        try {
            SharedPreferences preferences = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
            //从配置文件获取所有设置信息，如果没有则为空
            String str = preferences.getString("user", "");
            JSONObject userobj = new JSONObject(str);
            return userobj.getString("nickname");
        } catch (JSONException e) {
        }
        return "";
    }

    /**
     * 获取手机号
     */

    public static String getPhoneNumber(Context context) {
        try {
            SharedPreferences preferences = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
            //从配置文件获取所有设置信息，如果没有则为空
            String str = preferences.getString("user", "");
            JSONObject userobj = new JSONObject(str);
            return userobj.getString("phoneNumber");
        } catch (JSONException e) {
        }
        return "";
    }

    /**
     * This key sits beside the profile rather than inside it, so logout, which removes only
     * "user", leaves it stored.
     */
    public static String getProvinceCity(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        //从配置文件获取所有设置信息，如果没有则为空
        return preferences.getString("province_city", "");
    }

    /**
     * 是否已保存可解析的用户信息
     */

    public static boolean isLoggedIn(Context context) {
        // True only when the stored profile string parses as a JSON object. An absent value reads
        // as "", which fails to parse and gives false.
        try {
            SharedPreferences preferences = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
            //从配置文件获取所有设置信息，如果没有则为空
            String str = preferences.getString("user", "");
            new JSONObject(str);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * 登出，清空用户信息
     */

    public static void logout(Context context) {
        // 清理 session 内存缓存
        app.util.UserSession.resetSession();
        // app.util.UserSession.resetSession runs before the stored profile is removed, so the
        // in-memory session is reset first.
        SharedPreferences preferences = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Only the profile key goes. The privacy flags, province_city, subject, grade and semester
        // in this file, and the control and first-login records in other files, stay stored.
        editor.remove("user");
        editor.apply();
        // 通知所有登出监听者
        for (LogoutListener listener : logoutListeners) {
            // logoutListeners is a CopyOnWriteArrayList, so this loop runs over a snapshot, and a
            // listener may register or unregister from inside onLogout.
            try {
                listener.onLogout();
            } catch (Throwable t) {
                // logout listener 异常不中断登出流程
                android.util.Log.w("UserCommon", "logout listener 异常", t);
            }
        }
    }

    /**
     * 将频道用户id写入SharedPreferences--渠道专用
     */
    public static void saveChannelUser(Context context, JSONObject user) {
        // Writes the text of the whole JSON object, not just an id, under "user_id" in its own
        // "channel_data" file.
        SharedPreferences preferences = context.getSharedPreferences("channel_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("user_id", user.toString());
        editor.apply();
    }

    /**
     * 将个人数据写入SharedPreferences
     */
    public static void saveUser(Context context, String user) {
        SharedPreferences preferences = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("user", user);
        // 进行是否是游客的相关判定
        try {
            JSONObject obj = new JSONObject(user);
            // touristFlag becomes true only when permissions is exactly "Tourist". A string that
            // does not parse leaves the flag as it was but is still written below.
            touristFlag = obj.has("permissions") && "Tourist".equals(obj.getString("permissions"));
        } catch (JSONException e) {
            Log.e("AxsEdu", "exception", e);
        }
        // commit writes synchronously, unlike the apply calls elsewhere, so the profile is on disk
        // when this method returns.
        editor.commit();
    }

    /**
     * Both privacy flags default to false until their setters run. They sit in "userInfo" beside
     * the profile, and logout does not remove them.
     */
    public static boolean getShowAgreePrivacy(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        return preferences.getBoolean("show_agree_privacy", false);
    }

    public static void setShowAgreePrivacy(Context context, boolean showAgreePrivacy) {
        SharedPreferences preferences = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("show_agree_privacy", showAgreePrivacy);
        editor.apply();
    }

    public static boolean isAgreePrivacy(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        return preferences.getBoolean("agree_privacy", false);
    }

    public static void setAgreePrivacy(Context context, boolean isAgreePrivacy) {
        SharedPreferences preferences = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("agree_privacy", isAgreePrivacy);
        editor.apply();
    }

    public static void setProvinceCity(Context context, String provinceCity) {
        SharedPreferences preferences = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("province_city", provinceCity);
        editor.apply();
    }

    public static void setSubject(Context context, String subject) {
        SharedPreferences preferences = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("subject", subject);
        editor.apply();
    }

    /**
     * Stores the control flag and password for the current user. When nothing is stored yet it
     * creates a one-entry array; otherwise it drops that user's entries and appends a new one at
     * the end. The first branch takes the id from getUserId and so stores "-1" when there is no
     * profile. The second reads userId from getUserObject, so a missing profile throws into the
     * catch and nothing is written.
     */
    public static void saveControl(Context context, Boolean isControl, String password) {
        SharedPreferences preferences = context.getSharedPreferences("usercontrol", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        //从配置文件获取所有设置信息，如果没有则为空
        String str = preferences.getString("control", "");

        if ("".equals(str)) {
            JSONArray array = new JSONArray();
            JSONObject json = new JSONObject();
            try {
                json.put("control", isControl);
                json.put("userId", getUserId(context));
                json.put("password", password);
                array.put(json);
            } catch (Exception e) {
                Log.e("AxsEdu", "exception", e);
            }
            editor.putString("control", array.toString());
            editor.apply();
        } else {
            JSONArray array = null;
            try {
                array = new JSONArray(str);
                for (int i = 0; i < array.length(); i++) {
                    // Stored ids are trimmed before the comparison, while the current id from
                    // getUserId is compared as it is.
                    if (array.getJSONObject(i).getString("userId").trim().equals(UserSession.getUserId(context))) {
                        array.remove(i);
                    }
                }
                JSONObject json = UserSession.getUserObject(context);
                JSONObject object = new JSONObject();
                object.put("control", isControl);
                object.put("userId", json.getString("userId"));
                object.put("password", password);
                array.put(object);
                editor.putString("control", array.toString());
                editor.commit();
            } catch (Exception e) {
                Log.e("AxsEdu", "exception", e);
            }

        }
    }

    /**
     * 存储年级
     *
     * @param grade 年级
     */

    public static void saveGrade(Context context, int grade) {
        // Grade and semester are stored as plain ints under their own keys in "userInfo" and
        // survive logout.
        SharedPreferences preferences = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("grade", grade);
        editor.apply();
    }

    public static void saveSemester(Context context, int semester) {
        SharedPreferences preferences = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("semester", semester);
        editor.apply();
    }

    /**
     * Stays null until saveUser parses a profile string; after that it holds true or false.
     */
    public static Boolean touristFlag = null;

    /**
     * Registered through logoutListeners. onLogout runs after the profile is removed, and anything
     * it throws is logged and skipped.
     */
    public interface LogoutListener {
        void onLogout();
    }

    // ---- 同一会话数据的其它调用名 ----

    public static JSONObject getUserInfo(Context context) {
        return getUserObject(context);
    }

    public static String currentUserId(Context context) {
        return getUserId(context);
    }

    public static String getUserName(Context context) {
        return getNickname(context);
    }

    /**
     * 用户资料中的真实姓名（"name"），没有时为空串
     */
    public static String getRealName(Context context) {
        JSONObject user = getUserObject(context);
        return user == null ? "" : user.optString("name", "");
    }

    /**
     * 登录账号（"account"），没有时用手机号
     */
    public static String getAccount(Context context) {
        // A missing profile returns "" without trying the phone number.
        JSONObject user = getUserObject(context);
        if (user == null) return "";
        String account = user.optString("account", "");
        return account.isEmpty() ? getPhoneNumber(context) : account;
    }

    /**
     * Reads the token from app.net.config.TokenStore, not from the stored profile.
     */
    public static String getAccessToken(Context context) {
        return app.net.config.TokenStore.getAccessToken(context);
    }

    /** 本地是否还保存着（旧版）用户会话 */
    public static boolean hasSession(Context context) {
        // Has the same meaning as isLoggedIn: true only when a parsable profile is stored.
        return isLoggedIn(context);
    }

    /** 首次登录的账号需先选择年级；同 markFirstLogin，会记下该账号 */
    public static Boolean isParentAccount(Context context) {
        // Because it records the account, two calls for the same user return true and then false.
        return markFirstLogin(context);
    }

    public static void saveRecentSubject(Context context, String subject) {
        setSubject(context, subject);
    }

    public static void saveUserInfo(Context context, String user) {
        saveUser(context, user);
    }

    public static void saveChannelData(Context context, JSONObject user) {
        saveChannelUser(context, user);
    }

    /**
     * clear, clearSession and clearUserInfo all run the full logout, including the listener
     * notifications.
     */
    public static void clear(Context context) {
        logout(context);
    }

    public static void clearSession(Context context) {
        logout(context);
    }

    public static void clearUserInfo(Context context) {
        logout(context);
    }

    public static void setParentControl(Context context, boolean isControl, String password) {
        saveControl(context, isControl, password);
    }

    public static boolean updateChildPassword(Context context, String password) {
        return updatePassword(context, password);
    }

    public static boolean isPrivacyAgreed(Context context) {
        return isAgreePrivacy(context);
    }

    public static void setPrivacyAgreed(Context context, boolean agreed) {
        setAgreePrivacy(context, agreed);
    }

    public static boolean isPrivacyShown(Context context) {
        return getShowAgreePrivacy(context);
    }

    public static void setPrivacyShown(Context context, boolean shown) {
        setShowAgreePrivacy(context, shown);
    }
}
