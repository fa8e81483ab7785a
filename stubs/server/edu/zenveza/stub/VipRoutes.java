package edu.zenveza.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

/**
 * VIP plans, orders, status (with the quotas: the companion's daily asks left, the corrections left that an
 * administrator sets) and guardian binding (/vip/*) for the backend stand-in. Payment is a billing service
 * that is not rebuilt: an order stays NOTPAY until a test calls markPaid, as the provider's callback would.
 */
public class VipRoutes {
    private static final Map<StubServer, VipRoutes> INSTALLED = java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

    /** planCode -> {name, priceFen, firstPriceFen, days}. */
    public final Map<String, long[]> plans = new java.util.LinkedHashMap<>();
    public final Map<String, String> planNames = new ConcurrentHashMap<>();
    /** outTradeNo -> order. */
    public final Map<String, JsonObject> orders = new ConcurrentHashMap<>();
    /** user id -> VIP end time; user id -> guardian phone. */
    public final Map<String, LocalDateTime> vipUntil = new ConcurrentHashMap<>();
    public final Map<String, String> guardians = new ConcurrentHashMap<>();
    /** user id -> corrections left, as an administrator sets them (unset: no limit known). */
    public final Map<String, Integer> corrections = new ConcurrentHashMap<>();
    /** How long a new order may be paid. */
    public volatile int orderSeconds = 900;
    private final AtomicLong seq = new AtomicLong(1000);
    private final StubServer server;

    VipRoutes(StubServer s) {
        server = s;
        addPlan("MONTH", "月卡", 3000, 1990, 30);
        addPlan("YEAR", "年卡", 19800, 9900, 365);
    }

    public static VipRoutes of(StubServer s) {
        return INSTALLED.get(s);
    }

    static void install(StubServer s) {
        VipRoutes v = new VipRoutes(s);
        INSTALLED.put(s, v);
        s.route("GET", "/vip/plans", true, v::plans);
        s.route("POST", "/vip/orders", true, v::create);
        s.route("GET", "/vip/orders/([A-Za-z0-9]+)", true, r -> v.view(v.order(r)));
        s.route("POST", "/vip/orders/([A-Za-z0-9]+)/cancel", true, v::cancel);
        s.route("GET", "/vip/status", true, v::status);
        s.route("POST", "/vip/guardian/bind", true, v::bind);
    }

    public synchronized void addPlan(String code, String name, long priceFen, long firstPriceFen, long days) {
        plans.put(code, new long[]{priceFen, firstPriceFen, days});
        planNames.put(code, name);
    }

    /** Plays the payment provider's paid notice: the order is PAID and the buyer's VIP runs the plan's days longer. */
    public synchronized void markPaid(String outTradeNo) {
        JsonObject o = orders.get(outTradeNo);
        if (o == null || !"NOTPAY".equals(state(o))) throw new IllegalStateException("order not payable: " + outTradeNo);
        o.addProperty("state", "PAID");
        String user = o.get("userId").getAsString();
        LocalDateTime from = vipUntil.getOrDefault(user, LocalDateTime.now());
        if (from.isBefore(LocalDateTime.now())) from = LocalDateTime.now();
        vipUntil.put(user, from.plusDays(plans.get(o.get("planCode").getAsString())[2]));
    }

    private boolean firstPurchase(String user) {
        for (JsonObject o : orders.values())
            if (user.equals(o.get("userId").getAsString()) && "PAID".equals(o.get("state").getAsString())) return false;
        return true;
    }

    private synchronized Object plans(StubServer.Req r) {
        boolean first = firstPurchase(r.userId);
        JsonArray arr = new JsonArray();
        for (Map.Entry<String, long[]> e : plans.entrySet()) {
            JsonObject p = new JsonObject();
            p.addProperty("planCode", e.getKey());
            p.addProperty("name", planNames.get(e.getKey()));
            p.addProperty("priceFen", e.getValue()[0]);
            p.addProperty("payableFen", first ? e.getValue()[1] : e.getValue()[0]);
            p.addProperty("days", e.getValue()[2]);
            arr.add(p);
        }
        JsonObject res = new JsonObject();
        res.add("plans", arr);
        res.addProperty("firstDiscount", first);
        return res;
    }

    private synchronized Object create(StubServer.Req r) throws Exception {
        long[] plan = plans.get(String.valueOf(r.str("planCode")));
        if (plan == null) throw new StubServer.Fail(400, "套餐不存在");
        if (!guardians.containsKey(r.userId)) throw new StubServer.Fail(403, "请先绑定监护人手机号");
        String no = "VIP" + System.currentTimeMillis() + seq.incrementAndGet();
        String link = "weixin://wxpay/bizpayurl?pr=" + no;
        JsonObject o = new JsonObject();
        o.addProperty("outTradeNo", no);
        o.addProperty("userId", r.userId);
        o.addProperty("planCode", r.str("planCode"));
        o.addProperty("channel", r.str("channel"));
        o.addProperty("amount", firstPurchase(r.userId) ? plan[1] : plan[0]);
        o.addProperty("codeUrl", link);
        o.addProperty("qrCodeBase64", image(link));
        o.addProperty("expireAt", System.currentTimeMillis() + orderSeconds * 1000L);
        o.addProperty("state", "NOTPAY");
        orders.put(no, o);
        return view(o);
    }

    private JsonObject order(StubServer.Req r) {
        JsonObject o = orders.get(r.groups[0]);
        if (o == null || !r.userId.equals(o.get("userId").getAsString())) throw new StubServer.Fail(404, "订单不存在");
        return o;
    }

    private static String state(JsonObject o) {
        String s = o.get("state").getAsString();
        return "NOTPAY".equals(s) && System.currentTimeMillis() >= o.get("expireAt").getAsLong() ? "EXPIRED" : s;
    }

    private JsonObject view(JsonObject o) {
        JsonObject v = o.deepCopy();
        v.remove("userId");
        v.addProperty("state", state(o));
        v.addProperty("expiresInSec", Math.max(0, (o.get("expireAt").getAsLong() - System.currentTimeMillis()) / 1000));
        return v;
    }

    private synchronized Object cancel(StubServer.Req r) {
        JsonObject o = order(r);
        if (!"NOTPAY".equals(state(o))) throw new StubServer.Fail(409, "订单状态不可取消");
        o.addProperty("state", "CLOSED");
        return view(o);
    }

    private Object status(StubServer.Req r) {
        LocalDateTime end = vipUntil.get(r.userId);
        boolean vip = end != null && end.isAfter(LocalDateTime.now());
        JsonObject s = new JsonObject();
        s.addProperty("vip", vip);
        if (end != null) {
            s.addProperty("endAt", end.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")));
            s.addProperty("remainDays", Math.max(0, (java.time.Duration.between(LocalDateTime.now(), end).toHours() + 23) / 24));
        }
        s.addProperty("guardianVerified", guardians.containsKey(r.userId));
        s.addProperty("firstPurchaseUsed", !firstPurchase(r.userId));
        // the quota buckets: a total, what is left ("limits") and whether it is used up; a bucket with no limit is left out
        JsonObject limits = new JsonObject(), exhausted = new JsonObject();
        quota(s, limits, exhausted, "correct_total", "CORRECT", corrections.get(r.userId), corrections.get(r.userId));
        VoiceRoutes voice = VoiceRoutes.of(server);
        quota(s, limits, exhausted, "aitalk_turns", "AITALK", voice.dailyQuota.get(r.userId), voice.left(r.userId));
        s.add("limits", limits);
        s.add("exhausted", exhausted);
        return s;
    }

    private static void quota(JsonObject s, JsonObject limits, JsonObject exhausted, String key, String flag, Integer total, Integer left) {
        if (total == null) return;
        s.addProperty(key, total);
        limits.addProperty(key, left);
        exhausted.addProperty(flag, left == 0);
    }

    private Object bind(StubServer.Req r) {
        String phone = r.str("phone");
        String code = r.str("verifyCode");
        if (phone == null || !phone.matches("^1[3-9]\\d{9}$")) throw new StubServer.Fail(400, "手机号格式错误");
        String sent = AccountRoutes.of(server).code(phone, "login");
        if (sent == null || !sent.equals(code)) throw new StubServer.Fail(4002, "验证码错误");
        guardians.put(r.userId, phone);
        return new JsonObject();
    }

    /** A PNG that draws the payment link's bytes as a grid of dark and light cells (the link itself is codeUrl). */
    private static String image(String link) throws Exception {
        byte[] b = link.getBytes("UTF-8");
        int n = 24;
        BufferedImage img = new BufferedImage(n * 4, n * 4, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < n * n; i++) {
            boolean dark = ((b[(i / 8) % b.length] >> (i % 8)) & 1) == 1;
            for (int d = 0; d < 16; d++) img.setRGB((i % n) * 4 + d % 4, (i / n) * 4 + d / 4, dark ? 0 : 0xFFFFFF);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
