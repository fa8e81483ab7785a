/*
 * Process-wide session state, held in static fields: the current user, login and online flags,
 * display names, a device flag and a role switch taken from configuration. Role checks read
 * currentUser, init sets the device flag, and resetSession returns the name and status fields to
 * their starting values.
 */
package app.util;

import android.os.Build;

import com.ralvirix.common.bean.ComUserInfo;

/**
 * 用户会话信息统一管理类
 */
public class UserSession {

    public static ComUserInfo currentUser;// 本地用户信息
    public static Boolean loggedIn = false;

    public static String detectDeviceModel() {
        // As a side effect, this sets specialDevice from the device or model string; init calls it
        // so the flag is ready before other code reads it.
        specialDevice = "G156".equals(Build.DEVICE) || "PF135".equals(Build.MODEL);
        return Build.MODEL;
    }

    public static boolean isRoleOne() {
        return currentUser != null && currentUser.roleId == 1;
    }

    public static boolean hasTeacherRole() {
        if (currentUser == null) {
            return false;
        }
        // A positive roleId decides on its own, with 1, 2 or 3 counting as teacher roles; a roleId
        // of 0 or less falls back to charactar, where 2 counts.
        if (currentUser.roleId > 0) {
            return currentUser.roleId == 3
                    || currentUser.roleId == 2
                    || currentUser.roleId == 1;
        }
        // roleId 未设置时按 charactar 判断
        return currentUser.charactar == 2;
    }

    /**
     * 重置会话信息
     */
    public static void resetSession() {
        // Only these six fields are reset; currentUser, loggedIn, isOnline, role, specialDevice,
        // studentUserId, subTypeKey and dirty keep their values.
        UserSession.initialized = false;
        UserSession.loginStatus = -1;
        UserSession.userName = "";
        UserSession.subTypeName = "";
        UserSession.className = "";
        UserSession.schoolName = "";
    }

    public static boolean initialized = false;

    public static int loginStatus = -1;

    public static String schoolName = "";

    public static String subTypeName = "";
    public static String subTypeKey = "subTypeCorrect";
    public static String className = "";
    public static String userName = "";

    public static boolean isOnline = false;

    public static boolean specialDevice = false;

    /**
     * 配置中的 role 开关（App 解析 app_configuration.json 后写入）
     */
    public static boolean role = false;


    public static String studentUserId = "";
    public static boolean dirty = false;

    /**
     * 进程启动时调用：识别设备型号
     */
    public static void init() {
        detectDeviceModel();
    }

    public static boolean isTeacherRole() {
        return hasTeacherRole();
    }

    public static boolean isAdminRole() {
        return isRoleOne();
    }

    /** 教师类角色在 role 开关下受限 */
    public static boolean isRoleRestricted() {
        // True only when the configuration role switch is on and the current user has one of the
        // teacher roles.
        return role && hasTeacherRole();
    }

    /** 配置打开 role 时登录页提供角色切换 */
    public static boolean isRoleSwitchEnabled() {
        return role;
    }
}
