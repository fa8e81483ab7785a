/*
 * Accounts, SMS codes, sign-in and the signed-in user (/auth/*, /users/me*), for the backend stand-in.
 * Accounts are kept in memory with a salted password hash; each SMS code is random, one per phone and purpose, valid
 * 5 minutes and used once (tests read it with code(phone, type), as the phone would). WeChat itself can't be had:
 * wechatAuthorize(openId) plays the WeChat app and hands out the one-time code that auth/wechat-login exchanges.
 */
package edu.zenveza.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Registers the account and profile routes on a StubServer and keeps their state per server, which
 * of(server) finds through the weak INSTALLED map. Each account is indexed twice, by id in
 * accounts and by phone in byPhone, and createAccount, changePhone and cancel update both maps
 * together. Each check of an SMS code goes through useCode, which removes the code once it
 * matches, so a code works only once. Sign-in routes end in session, which asks the server for an
 * access and refresh token pair, passing 7200. Errors leave as StubServer.Fail with a numeric code
 * and a message.
 */
public class AccountRoutes {
    private static final String PHONE = "^1[3-9]\\d{9}$";
    /** The app asks 6-20 for an account password and 4-8 digits for the parental one, which also goes to forgot-password. */
    private static final String PASSWORD = "^[A-Za-z0-9]{4,20}$";
    private static final long CODE_MILLIS = 5 * 60_000L;

    public static class Account {
        public String id;
        public String phone;
        public String salt;
        public String passwordHash;
        public String nickname;
        public String grade;
        public Integer sex;
        public String wechatOpenId;
        public String leaderId;
        /** 0 a pupil; an administrator sets 1 (administrator), 2 or 3 (teachers). */
        public int roleId;
    }

    private final StubServer server;
    private final SecureRandom random = new SecureRandom();
    private final AtomicInteger ids = new AtomicInteger(100000);
    /** id -> account; phone -> account. */
    public final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, Account> byPhone = new ConcurrentHashMap<>();
    /** "phone|type" -> {code, expiry}. */
    private final Map<String, String[]> codes = new ConcurrentHashMap<>();
    /** One-time WeChat authorization codes and bind tickets -> WeChat openId. */
    private final Map<String, String> wechatCodes = new ConcurrentHashMap<>();
    private final Map<String, String> bindTickets = new ConcurrentHashMap<>();

    private static final Map<StubServer, AccountRoutes> INSTALLED = java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

    private AccountRoutes(StubServer server) {
        this.server = server;
    }

    /** The accounts of a running server. */
    public static AccountRoutes of(StubServer s) {
        return INSTALLED.get(s);
    }

    static void install(StubServer s) {
        AccountRoutes a = new AccountRoutes(s);
        INSTALLED.put(s, a);
        s.route("POST", "/auth/code", false, a::code);
        s.route("POST", "/auth/register", false, a::register);
        s.route("POST", "/auth/login", false, a::login);
        s.route("POST", "/auth/forgot-password", false, a::forgotPassword);
        s.route("POST", "/auth/cancel", true, a::cancel);
        s.route("POST", "/auth/wechat-login", false, a::wechatLogin);
        s.route("POST", "/auth/wechat-bind", false, a::wechatBind);
        s.route("GET", "/users/me", true, r -> a.user(a.me(r)));
        s.route("PATCH", "/users/me", true, a::patchMe);
        s.route("POST", "/users/me/password", true, a::changePassword);
        s.route("POST", "/users/me/phone", true, a::changePhone);
        s.route("POST", "/users/me/password-by-code", true, a::passwordByCode);
    }

    // ---------------- for tests and the start ----------------

    /** The SMS code last sent to the phone for the purpose (login, register, changePassword, ...), or null. */
    public String code(String phone, String type) {
        String[] c = codes.get(phone + "|" + type);
        return c == null ? null : c[0];
    }

    public boolean passwordIs(String phone, String password) {
        Account a = byPhone.get(phone);
        return a != null && passwordMatches(a, password);
    }

    public Account byPhone(String phone) {
        return byPhone.get(phone);
    }

    /** Creates an account, as auth/register does. */
    public synchronized Account createAccount(String phone, String password) {
        if (byPhone.containsKey(phone)) throw new StubServer.Fail(4001, "该手机号已注册");
        Account a = new Account();
        a.id = String.valueOf(ids.incrementAndGet());
        a.phone = phone;
        setPassword(a, password);
        accounts.put(a.id, a);
        byPhone.put(phone, a);
        return a;
    }

    /** What the WeChat app does when the user allows sign-in: a one-time code for the app to send to wechat-login. */
    public String wechatAuthorize(String openId) {
        String code = token(12);
        wechatCodes.put(code, openId);
        return code;
    }

    // ---------------- helpers ----------------

    private String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static String hash(String salt, String password) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest((salt + password).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(d);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void setPassword(Account a, String password) {
        a.salt = token(8);
        a.passwordHash = password == null ? null : hash(a.salt, password);
    }

    private static boolean passwordMatches(Account a, String password) {
        return a.passwordHash != null && password != null && a.passwordHash.equals(hash(a.salt, password));
    }

    private static String need(StubServer.Req r, String name) {
        String v = r.str(name);
        if (v == null || v.trim().isEmpty()) throw new StubServer.Fail(400, "缺少参数 " + name);
        return v.trim();
    }

    private static void checkPassword(String password) {
        if (!password.matches(PASSWORD)) throw new StubServer.Fail(400, "密码须为 4-20 位字母或数字");
    }

    /** Checks and uses up the code sent to the phone for the purpose. */
    private void useCode(String phone, String type, String given) {
        String key = phone + "|" + type;
        String[] c = codes.get(key);
        if (c == null || given == null || Long.parseLong(c[1]) < System.currentTimeMillis() || !c[0].equals(given.trim())) {
            throw new StubServer.Fail(4002, "验证码错误或已过期");
        }
        codes.remove(key);
    }

    private Account registered(String phone) {
        Account a = byPhone.get(phone);
        if (a == null) throw new StubServer.Fail(4004, "该手机号未注册，请先注册");
        return a;
    }

    private Account me(StubServer.Req r) {
        Account a = accounts.get(r.userId);
        if (a == null) throw new StubServer.Fail(1001, "账号不存在或已注销");
        return a;
    }

    /** The user as the app stores and reads it (userId, nickname, phoneNumber, headPortrait, grade, sex, role, permissions). */
    public JsonObject user(Account a) {
        JsonObject u = new JsonObject();
        u.addProperty("userId", a.id);
        u.addProperty("id", a.id);
        u.addProperty("account", a.phone);
        u.addProperty("phoneNumber", a.phone);
        u.addProperty("nickname", a.nickname);
        u.addProperty("grade", a.grade);
        u.addProperty("sex", a.sex);
        u.add("headPortrait", JsonNull.INSTANCE);
        u.addProperty("roleId", a.roleId);
        u.addProperty("password", a.passwordHash == null ? null : "******"); // whether one is set, never the password
        JsonArray perms = new JsonArray();
        for (String p : new String[]{"kg", "correct", "course", "exam", "wrongbook", "word", "companion"}) perms.add(p);
        u.add("permissions", perms);
        return u;
    }

    /** The sign-in answer: tokens, the legacy v2 token and user, the account's businesses. */
    private JsonObject session(Account a) {
        String[] t = server.issueTokens(a.id, 7200);
        JsonObject d = new JsonObject();
        d.addProperty("access_token", t[0]);
        d.addProperty("refresh_token", t[1]);
        d.addProperty("v2Token", token(16));
        d.add("v2User", user(a));
        JsonArray businesses = new JsonArray();
        JsonObject edu = new JsonObject();
        edu.addProperty("business", "教育");
        edu.addProperty("status", "active");
        businesses.add(edu);
        d.add("businesses", businesses);
        d.addProperty("identifierKind", "phone");
        return d;
    }

    // ---------------- routes ----------------

    private Object code(StubServer.Req r) {
        String phone = need(r, "phoneNumber");
        String type = need(r, "type");
        if (!phone.matches(PHONE)) throw new StubServer.Fail(400, "手机号格式错误");
        switch (type) {
            case "register":
            case "changePhone":
                if (byPhone.containsKey(phone)) throw new StubServer.Fail(4001, "该手机号已注册");
                break;
            case "login":
                break;
            case "changePassword":
            case "cancelAccount":
            case "parentalControl":
                registered(phone);
                break;
            default:
                throw new StubServer.Fail(400, "不支持的验证码类型");
        }
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(phone + "|" + type, new String[]{code, String.valueOf(System.currentTimeMillis() + CODE_MILLIS)});
        return new JsonObject();
    }

    private Object register(StubServer.Req r) {
        String phone = need(r, "account");
        String password = need(r, "password");
        if (!phone.matches(PHONE)) throw new StubServer.Fail(400, "手机号格式错误");
        checkPassword(password);
        if (byPhone.containsKey(phone)) throw new StubServer.Fail(4001, "该手机号已注册");
        if (!"password".equals(r.str("registerType"))) useCode(phone, "register", need(r, "verifyCode"));
        Account a = createAccount(phone, password);
        a.leaderId = r.str("leaderId");
        JsonObject d = new JsonObject();
        d.addProperty("userId", a.id);
        return d;
    }

    private Account byAccount(String account) {
        Account a = byPhone.get(account);
        return a != null ? a : accounts.get(account);
    }

    private Object login(StubServer.Req r) {
        String account = need(r, "account");
        Account a = byAccount(account);
        if ("verifyCode".equals(r.str("loginType"))) {
            String code = need(r, "verifyCode");
            if (a == null) a = registered(account);
            useCode(a.phone, "login", code);
        } else {
            if (a == null || !passwordMatches(a, r.str("password"))) throw new StubServer.Fail(4003, "账号或密码错误");
        }
        return session(a);
    }

    private Object forgotPassword(StubServer.Req r) {
        String phone = need(r, "account");
        String password = need(r, "newPassword");
        Account a = registered(phone);
        checkPassword(password);
        useCode(phone, "changePassword", need(r, "verifyCode"));
        setPassword(a, password);
        return new JsonObject();
    }

    private Object cancel(StubServer.Req r) {
        Account a = me(r);
        if (!a.phone.equals(r.str("account"))) throw new StubServer.Fail(403, "只能注销当前登录的账号");
        useCode(a.phone, "cancelAccount", need(r, "verifyCode"));
        accounts.remove(a.id);
        byPhone.remove(a.phone);
        server.refreshTokens.values().removeIf(a.id::equals);
        return new JsonObject();
    }

    private Object wechatLogin(StubServer.Req r) {
        String openId = wechatCodes.remove(need(r, "code"));
        if (openId == null) throw new StubServer.Fail(2000, "微信授权码无效或已使用");
        for (Account a : accounts.values()) {
            if (openId.equals(a.wechatOpenId)) return session(a);
        }
        String ticket = token(16);
        bindTickets.put(ticket, openId);
        JsonObject d = new JsonObject();
        d.addProperty("bindTicket", ticket);
        throw new StubServer.Fail(3004, "该微信未绑定手机号", d);
    }

    private Object wechatBind(StubServer.Req r) {
        String ticket = need(r, "bindTicket");
        String phone = need(r, "phone");
        String openId = bindTickets.get(ticket);
        if (openId == null) throw new StubServer.Fail(2000, "绑定凭证已失效");
        Account a = byPhone.get(phone);
        if (a == null) throw new StubServer.Fail(2001, "该手机号未注册");
        useCode(phone, "login", need(r, "verifyCode"));
        bindTickets.remove(ticket);
        a.wechatOpenId = openId;
        return session(a);
    }

    private Object patchMe(StubServer.Req r) {
        Account a = me(r);
        if (r.body.has("nickname")) {
            String n = r.str("nickname");
            if (n == null || n.trim().isEmpty() || n.length() > 10) throw new StubServer.Fail(400, "昵称须为 1-10 个字");
            a.nickname = n;
        }
        if (r.body.has("sex")) a.sex = r.body.get("sex").getAsInt();
        if (r.body.has("grade")) a.grade = need(r, "grade");
        return user(a);
    }

    private Object changePassword(StubServer.Req r) {
        Account a = me(r);
        if (!passwordMatches(a, r.str("oldPassword"))) throw new StubServer.Fail(4003, "原密码错误");
        String password = need(r, "newPassword");
        checkPassword(password);
        setPassword(a, password);
        return new JsonObject();
    }

    private Object changePhone(StubServer.Req r) {
        Account a = me(r);
        String phone = need(r, "phoneNumber");
        if (!phone.matches(PHONE)) throw new StubServer.Fail(400, "手机号格式错误");
        if (byPhone.containsKey(phone)) throw new StubServer.Fail(4001, "该手机号已注册");
        useCode(phone, "changePhone", need(r, "verifyCode"));
        byPhone.remove(a.phone);
        a.phone = phone;
        byPhone.put(phone, a);
        return user(a);
    }

    /** Whether the code is the one auth/code sent to the user's phone for that purpose; a right code is used up. */
    public boolean codeValid(String userId, String type, String code) {
        Account a = accounts.get(userId);
        try {
            useCode(a == null ? "" : a.phone, type, code);
            return a != null;
        } catch (StubServer.Fail f) {
            return false;
        }
    }

    private Object passwordByCode(StubServer.Req r) {
        Account a = me(r);
        String password = need(r, "newPassword");
        checkPassword(password);
        useCode(a.phone, "changePassword", need(r, "verifyCode"));
        setPassword(a, password);
        return new JsonObject();
    }
}
