/*
 * Checks the format of phone numbers, account IDs and passwords against fixed patterns, giving
 * false for null; phone and account ID are trimmed before matching, passwords are not.
 */
package app.account;

import java.util.regex.Pattern;

/**
 * 登录/注册/改密输入的格式校验（纯静态，只判断格式，不发请求）。
 */
public final class LoginInputValidator {

    /** 大陆手机号：1 开头、第二位 3-9，共 11 位数字 */
    private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");
    /** 账号 ID：字母开头，4-20 位字母或数字 */
    private static final Pattern ACCOUNT_ID = Pattern.compile("^[A-Za-z][A-Za-z0-9]{3,19}$");
    /** 密码：6-20 位字母或数字 */
    private static final Pattern PASSWORD = Pattern.compile("^[A-Za-z0-9]{6,20}$");

    private LoginInputValidator() {
    }

    public static boolean isPhoneNumber(String text) {
        // Surrounding spaces are trimmed first, so a padded eleven-digit number starting with 13
        // still passes.
        return text != null && PHONE.matcher(text.trim()).matches();
    }

    public static boolean isValidPhone(String text) {
        return isPhoneNumber(text);
    }

    public static boolean isAccountId(String text) {
        return text != null && ACCOUNT_ID.matcher(text.trim()).matches();
    }

    public static boolean isValidPassword(String text) {
        // With no trim, a space anywhere fails, and every character counts toward the length:
        // "abc12" (5) fails, "abc123" (6) passes.
        return text != null && PASSWORD.matcher(text).matches();
    }

    public static boolean isValidAccountPassword(String text) {
        return isValidPassword(text);
    }
}
