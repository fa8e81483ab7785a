/*
 * Stand-in endpoints of the Mine screen: account status and class hours, the parental-control code check,
 * the feedback replies, and the update APK the version row points at (held bytes, served by ResourceRoutes, with
 * their real MD5 and SHA-256 in the row). In memory; answers from what is stored.
 */
package edu.zenveza.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;

public class MineRoutes {
    private static final Map<StubServer, MineRoutes> BY_SERVER = new WeakHashMap<>();

    /** A feedback the user sent, and the vendor's replies to it. */
    public static class Feedback {
        public String id;
        public String userId;
        public String title;
        public String detail;
        public String status = "解决中";
        public long time = System.currentTimeMillis();
        public byte[] image;
        public final List<JsonObject> messages = new ArrayList<>();
    }

    private final StubServer server;
    private final SecureRandom random = new SecureRandom();
    /** user id -> account end date; user id -> {trialClassHours, oneToOneClassHours, usedClassHours}. */
    final Map<String, LocalDate> accountEnd = new ConcurrentHashMap<>();
    final Map<String, JsonObject> classHours = new ConcurrentHashMap<>();
    /** user id -> the parental-control SMS code last sent to the user's phone. */
    final Map<String, String> parentalCodes = new ConcurrentHashMap<>();
    final List<Feedback> feedbacks = new ArrayList<>();
    private long nextMessageId = 1;

    private MineRoutes(StubServer server) {
        this.server = server;
    }

    static void install(StubServer s) {
        MineRoutes m = new MineRoutes(s);
        synchronized (BY_SERVER) {
            BY_SERVER.put(s, m);
        }
        s.route("GET", "/users/me/account-status", true, m::accountStatus);
        s.route("GET", "/users/me/class-hours", true, m::classHours);
        s.route("POST", "/users/me/verify-code", true, m::verifyCode);
        s.route("GET", "/feedbacks", true, m::feedbackList);
        s.route("POST", "/feedbacks/thumbnails", true, req -> m.images(req, "problemSmallImgs", true));
        s.route("POST", "/feedbacks/images", true, req -> m.images(req, "problemImgs", false));
        s.route("POST", "/feedbacks/messages", true, m::messages);
        s.route("POST", "/feedbacks/messages/viewed", true, m::markViewed);
    }

    public static MineRoutes of(StubServer s) {
        synchronized (BY_SERVER) {
            return BY_SERVER.get(s);
        }
    }

    // ---------------- account ----------------

    /** The account's paid period ends on this date (as the operator sets it). */
    public void setAccountEnd(String userId, LocalDate end) {
        accountEnd.put(userId, end);
    }

    public void setClassHours(String userId, int trial, int oneToOne, int used) {
        JsonObject h = new JsonObject();
        h.addProperty("trialClassHours", trial);
        h.addProperty("oneToOneClassHours", oneToOne);
        h.addProperty("usedClassHours", used);
        classHours.put(userId, h);
    }

    private Object accountStatus(StubServer.Req req) {
        LocalDate end = accountEnd.get(req.userId);
        JsonObject data = new JsonObject();
        if (end == null) {
            data.addProperty("remainingDays", 0);
            return data;
        }
        long days = Math.max(0, ChronoUnit.DAYS.between(LocalDate.now(), end));
        data.addProperty("deadline", end + " 23:59:59");
        data.addProperty("remainingDays", days);
        data.addProperty("expired", end.isBefore(LocalDate.now()));
        return data;
    }

    private Object classHours(StubServer.Req req) {
        JsonObject h = classHours.get(req.userId);
        if (h != null) return h;
        JsonObject zero = new JsonObject();
        zero.addProperty("trialClassHours", 0);
        zero.addProperty("oneToOneClassHours", 0);
        zero.addProperty("usedClassHours", 0);
        return zero;
    }

    // ---------------- parental control ----------------

    /**
     * The SMS gateway's part of auth/code (type parentalControl): a fresh 6-digit code sent to the user's bound phone.
     * Auth/code itself belongs to the account routes; they hand the code on here.
     */
    public String sendParentalCode(String userId) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        parentalCodes.put(userId, code);
        return code;
    }

    /**
     * The one users/me/verify-code: checks the code against the parental code sent for the signed-in user, then
     * against the one auth/code sent to the user's phone for the type; a right code is used up.
     */
    private Object verifyCode(StubServer.Req req) {
        String code = req.str("verifyCode");
        if (code == null || code.isEmpty()) throw new StubServer.Fail(400, "验证码不能为空");
        boolean valid = code.equals(parentalCodes.get(req.userId));
        if (valid) parentalCodes.remove(req.userId);
        // a code sent by auth/code for this purpose counts too (it is checked and used up there)
        else if (AccountRoutes.of(server) != null) valid = AccountRoutes.of(server).codeValid(req.userId, req.str("type"), code);
        JsonObject data = new JsonObject();
        data.addProperty("valid", valid);
        return data;
    }

    // ---------------- feedback ----------------

    /** Stores a feedback as the feedback endpoint would (type, description, screenshot PNG). */
    public synchronized Feedback addFeedback(String userId, String title, String detail, byte[] png) {
        Feedback f = new Feedback();
        f.id = String.valueOf(1000 + feedbacks.size());
        f.userId = userId;
        f.title = title;
        f.detail = detail;
        f.image = png;
        feedbacks.add(f);
        return f;
    }

    /** The vendor answers a feedback; the reply stays unread until the user views it. */
    public synchronized void reply(String feedbackId, String message, boolean solved) {
        Feedback f = find(feedbackId);
        JsonObject m = new JsonObject();
        m.addProperty("id", nextMessageId++);
        m.addProperty("feedbackProblemId", feedbackId);
        m.addProperty("operateMessage", message);
        m.addProperty("userViewed", false);
        m.addProperty("createTime", System.currentTimeMillis());
        f.messages.add(m);
        if (solved) f.status = "已解决";
    }

    public synchronized boolean viewed(long messageId) {
        for (Feedback f : feedbacks) {
            for (JsonObject m : f.messages) {
                if (m.get("id").getAsLong() == messageId) return m.get("userViewed").getAsBoolean();
            }
        }
        return false;
    }

    private Feedback find(String id) {
        for (Feedback f : feedbacks) if (f.id.equals(id)) return f;
        throw new StubServer.Fail(404, "反馈不存在");
    }

    private static boolean unread(Feedback f) {
        for (JsonObject m : f.messages) if (!m.get("userViewed").getAsBoolean()) return true;
        return false;
    }

    /** Pages of the user's feedback, newest first; userViewed=true counts only those with unread replies. */
    private synchronized Object feedbackList(StubServer.Req req) {
        int page = Math.max(1, Integer.parseInt(req.query.getOrDefault("pageNum", "1")));
        int size = Math.max(1, Integer.parseInt(req.query.getOrDefault("pageSize", "10")));
        boolean onlyUnread = Boolean.parseBoolean(req.query.getOrDefault("userViewed", "false"));
        List<Feedback> mine = new ArrayList<>();
        for (int i = feedbacks.size() - 1; i >= 0; i--) {
            Feedback f = feedbacks.get(i);
            if (f.userId.equals(req.userId) && (!onlyUnread || unread(f))) mine.add(f);
        }
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(mine.size(), page * size); i++) {
            Feedback f = mine.get(i);
            JsonObject o = new JsonObject();
            o.addProperty("id", f.id);
            o.addProperty("title", f.title);
            o.addProperty("path", f.detail);
            o.addProperty("url", f.status);
            o.addProperty("time", f.time);
            items.add(o);
        }
        JsonObject data = new JsonObject();
        data.addProperty("selectedIndex", mine.size());
        data.add("chapters", items);
        return data;
    }

    private synchronized Object images(StubServer.Req req, String key, boolean small) throws Exception {
        JsonArray out = new JsonArray();
        for (JsonElement id : req.body.getAsJsonArray("feedbackProblemIds")) {
            Feedback f = find(id.getAsString());
            if (!f.userId.equals(req.userId)) throw new StubServer.Fail(403, "无权查看");
            out.add(f.image == null ? "" : Base64.getEncoder().encodeToString(small ? shrink(f.image) : f.image));
        }
        JsonObject data = new JsonObject();
        data.add(key, out);
        return data;
    }

    /** A quarter-size PNG of the screenshot. */
    private static byte[] shrink(byte[] png) throws Exception {
        BufferedImage src = ImageIO.read(new ByteArrayInputStream(png));
        if (src == null) return png;
        int w = Math.max(1, src.getWidth() / 4), h = Math.max(1, src.getHeight() / 4);
        BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        dst.getGraphics().drawImage(src.getScaledInstance(w, h, java.awt.Image.SCALE_SMOOTH), 0, 0, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(dst, "png", out);
        return out.toByteArray();
    }

    private synchronized Object messages(StubServer.Req req) {
        JsonArray result = new JsonArray();
        for (JsonElement id : req.body.getAsJsonArray("feedbackProblemIds")) {
            Feedback f = find(id.getAsString());
            if (!f.userId.equals(req.userId)) throw new StubServer.Fail(403, "无权查看");
            JsonObject one = new JsonObject();
            one.addProperty("feedbackProblemId", f.id);
            JsonArray msgs = new JsonArray();
            for (int i = f.messages.size() - 1; i >= 0; i--) msgs.add(f.messages.get(i));
            one.add("feedbackProblemMessages", msgs);
            result.add(one);
        }
        JsonObject data = new JsonObject();
        data.add("result", result);
        return data;
    }

    private synchronized Object markViewed(StubServer.Req req) {
        int n = 0;
        for (JsonElement id : req.body.getAsJsonArray("feedbackProblemMessageIds")) {
            for (Feedback f : feedbacks) {
                if (!f.userId.equals(req.userId)) continue;
                for (JsonObject m : f.messages) {
                    if (m.get("id").getAsLong() == id.getAsLong()) {
                        m.addProperty("userViewed", true);
                        n++;
                    }
                }
            }
        }
        if (n == 0) throw new StubServer.Fail(404, "消息不存在");
        JsonObject data = new JsonObject();
        data.addProperty("result", "更新成功");
        return data;
    }

    // ---------------- update APK ----------------

    /**
     * Publishes a version whose APK this stand-in serves: the row carries the download address and the real MD5 and
     * SHA-256 of the bytes, plus the upload time the version notes show.
     */
    public synchronized String publishApk(int versionNum, String versionName, String content, int forceUpdate,
                                          byte[] apk) throws Exception {
        String url = server.resources.serve("apk-" + versionNum, "app-" + versionNum + ".apk", apk);
        server.publishVersion(versionNum, versionName, content, forceUpdate, null, url, hex("MD5", apk));
        JsonObject row = server.versions.get(server.versions.size() - 1);
        row.addProperty("sha256", hex("SHA-256", apk));
        row.addProperty("createTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        return url;
    }

    /** Replaces the bytes behind a published address (a damaged upload): the row's digests no longer match. */
    public void replaceFile(String url, byte[] bytes) {
        String[] path = url.split("/");
        server.resources.serve(path[path.length - 2], path[path.length - 1], bytes);
    }

    private static String hex(String algorithm, byte[] bytes) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance(algorithm).digest(bytes)) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
