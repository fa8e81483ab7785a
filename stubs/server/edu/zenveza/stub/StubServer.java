/*
 * Stand-in for the app's backend (/uni/v3/edu/...), which can't be had here. Plain Java on the JDK's HTTP server,
 * in memory: it stores what it is sent and answers from that, in the envelope the app parses
 * ({"code":200,"message":"success","data":...}). Tokens are JWT-shaped (HMAC-SHA256 over header.payload, with exp).
 * Started in-process by the tests and the start (port 0 = a free port on 127.0.0.1), or as a program: main [port].
 */
package edu.zenveza.stub;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class StubServer {
    public static final String PREFIX = "/uni/v3/edu";

    /** A request as a handler sees it: path groups, query, JSON body, the signed-in user (or null). */
    public static class Req {
        public String method;
        public String path;
        public String[] groups;
        public Map<String, String> query = new LinkedHashMap<>();
        public JsonObject body = new JsonObject();
        /** A JSON array body (some endpoints take a list), else null. */
        public JsonArray array;
        /** The body as sent, and its content type (multipart uploads are read from these). */
        public byte[] raw = new byte[0];
        public String contentType;
        public String userId;

        public String str(String name) {
            JsonElement e = body.get(name);
            return e == null || e.isJsonNull() ? null : e.getAsString();
        }
    }

    /** Ends a request with the app's error envelope (with data when the app reads some from a failure). */
    public static class Fail extends RuntimeException {
        public final int code;
        public Object data;

        public Fail(int code, String message) {
            super(message);
            this.code = code;
        }

        public Fail(int code, String message, Object data) {
            this(code, message);
            this.data = data;
        }
    }

    public interface Handler {
        Object handle(Req req) throws Exception;
    }

    private static class Route {
        String method;
        Pattern pattern;
        boolean auth;
        Handler handler;
    }

    public final Gson gson = new Gson();
    private final List<Route> routes = new ArrayList<>();
    private final byte[] secret = new byte[32];
    private final SecureRandom random = new SecureRandom();
    private HttpServer http;

    /** Refresh token -> user id. */
    final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    /** Uploaded files and feedback, for the tests to read. */
    public ResourceRoutes resources;
    public FeedbackRoutes feedback;
    /** Published Android versions, newest last. */
    final List<JsonObject> versions = new ArrayList<>();

    public StubServer() {
        random.nextBytes(secret);
        route("POST", "/platform/android-version", false, this::androidVersion);
        route("POST", "/auth/refresh", false, this::refresh);
        ResourceRoutes.install(this);
        FeedbackRoutes.install(this);
        ErrorBookRoutes.install(this);
        WordPlanRoutes.install(this);
        VocabTestRoutes.install(this);
        WordLearnRoutes.install(this);
        MineRoutes.install(this);
        AccountRoutes.install(this);
        HomeRoutes.install(this);
        AiTestRoutes.install(this);
        GuideRoutes.install(this);
        ErrorPrintRoutes.install(this);
        VoiceRoutes.install(this);
        StudyPlanRoutes.install(this);
        StudyReportRoutes.install(this);
        H5Routes.install(this);
        VipRoutes.install(this);
    }

    /** Adds an endpoint under /uni/v3/edu; the path is a regular expression, its groups reach the handler. */
    public void route(String method, String path, boolean auth, Handler handler) {
        Route r = new Route();
        r.method = method;
        r.pattern = Pattern.compile(PREFIX + path);
        r.auth = auth;
        r.handler = handler;
        routes.add(r);
    }

    public StubServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        http.start();
        return this;
    }

    public void stop() {
        if (http != null) http.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    // ---------------- tokens ----------------

    /** A signed JWT-shaped access token for the user, valid for the given seconds, and a fresh refresh token. */
    public String[] issueTokens(String userId, long seconds) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String header = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        JsonObject p = new JsonObject();
        p.addProperty("sub", userId);
        p.addProperty("exp", System.currentTimeMillis() / 1000 + seconds);
        String payload = b64.encodeToString(p.toString().getBytes(StandardCharsets.UTF_8));
        String jwt = header + "." + payload + "." + b64.encodeToString(sign(header + "." + payload));
        byte[] rt = new byte[24];
        random.nextBytes(rt);
        String refresh = b64.encodeToString(rt);
        refreshTokens.put(refresh, userId);
        return new String[]{jwt, refresh};
    }

    /** The user id of a valid access token, or null. */
    public String verify(String jwt) {
        try {
            String[] parts = jwt.split("\\.");
            if (parts.length != 3) return null;
            byte[] expected = sign(parts[0] + "." + parts[1]);
            if (!java.security.MessageDigest.isEqual(expected, Base64.getUrlDecoder().decode(parts[2]))) return null;
            JsonObject p = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
            if (p.get("exp").getAsLong() <= System.currentTimeMillis() / 1000) return null;
            return p.get("sub").getAsString();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private byte[] sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret, "HmacSHA256"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Object refresh(Req req) {
        String rt = req.str("refresh_token");
        String userId = rt == null ? null : refreshTokens.remove(rt);
        if (userId == null) throw new Fail(1002, "refresh token invalid");
        String[] t = issueTokens(userId, 7200);
        JsonObject data = new JsonObject();
        data.addProperty("access_token", t[0]);
        data.addProperty("refresh_token", t[1]);
        return data;
    }

    // ---------------- app versions ----------------

    /** Publishes a version row (as the platform's admin would); the check answers with the newest. */
    public synchronized void publishVersion(int versionNum, String versionName, String content, int forceUpdate,
                                            Integer minVersionNum, String downloadAddress, String apkMD5) {
        JsonObject v = new JsonObject();
        v.addProperty("versionNum", versionNum);
        v.addProperty("versionName", versionName);
        v.addProperty("content", content);
        v.addProperty("forceUpdate", forceUpdate);
        if (minVersionNum != null) v.addProperty("minVersionNum", String.valueOf(minVersionNum));
        v.addProperty("downloadAddress", downloadAddress);
        v.addProperty("apkMD5", apkMD5);
        versions.add(v);
    }

    private synchronized Object androidVersion(Req req) {
        JsonObject newest = null;
        for (JsonObject v : versions) {
            if (newest == null || v.get("versionNum").getAsInt() > newest.get("versionNum").getAsInt()) newest = v;
        }
        return newest == null ? new JsonObject() : newest;
    }

    // ---------------- HTTP ----------------

    private void serve(HttpExchange ex) throws IOException {
        JsonObject env = new JsonObject();
        try {
            Req req = new Req();
            req.method = ex.getRequestMethod();
            req.path = ex.getRequestURI().getPath();
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) {
                for (String kv : q.split("&")) {
                    int i = kv.indexOf('=');
                    String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8");
                    req.query.put(k, i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
                }
            }
            req.raw = ex.getRequestBody().readAllBytes();
            req.contentType = ex.getRequestHeaders().getFirst("Content-Type");
            String text = new String(req.raw, StandardCharsets.UTF_8);
            if (!text.isBlank() && text.trim().startsWith("{")) req.body = JsonParser.parseString(text).getAsJsonObject();
            if (text.trim().startsWith("[")) req.array = JsonParser.parseString(text).getAsJsonArray();
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth != null && auth.startsWith("Bearer ")) req.userId = verify(auth.substring(7));
            Route found = null;
            Matcher m = null;
            for (Route r : routes) {
                m = r.pattern.matcher(req.path);
                if (r.method.equals(req.method) && m.matches()) {
                    found = r;
                    break;
                }
            }
            if (found == null) throw new Fail(404, "no such endpoint: " + req.method + " " + req.path);
            if (found.auth && req.userId == null) throw new Fail(1001, "token invalid or expired");
            req.groups = new String[m.groupCount()];
            for (int i = 0; i < req.groups.length; i++) req.groups[i] = m.group(i + 1);
            Object data = found.handler.handle(req);
            if (data instanceof byte[]) {
                send(ex, (byte[]) data, "application/octet-stream");
                return;
            }
            env.addProperty("code", 200);
            env.addProperty("message", "success");
            env.add("data", gson.toJsonTree(data));
        } catch (Fail f) {
            env.addProperty("code", f.code);
            env.addProperty("message", f.getMessage());
            if (f.data != null) env.add("data", gson.toJsonTree(f.data));
        } catch (Exception e) {
            env.addProperty("code", 500);
            env.addProperty("message", String.valueOf(e));
        }
        send(ex, env.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static void send(HttpExchange ex, byte[] out, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    public static void main(String[] args) throws Exception {
        StubServer s = new StubServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8041);
        System.out.println("stub server on " + s.baseUrl());
    }
}
