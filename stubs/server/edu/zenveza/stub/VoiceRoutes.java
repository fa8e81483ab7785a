/*
 * Backend stand-in: the voice companion (interactive-sessions ask / history / re-ask / translate, stored per user,
 * gated by the account's stored end date (4021) and daily AI-talk quota (4022)) and the speech services
 * (ai/tts/synthesize answers a silent WAV as long as the text; ai/asr/transcribe checks the WAV it gets).
 * The AI itself is not rebuilt: the answer names the question it got.
 */
package edu.zenveza.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VoiceRoutes {
    public static final String PROMPT = "please give me english answer : ";
    private static final Map<StubServer, VoiceRoutes> BY_SERVER = java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

    private final StubServer server;
    /** Sessions as stored, oldest first. */
    public final List<JsonObject> sessions = new ArrayList<>();
    /** user id -> asks allowed per day (unset: no limit); "user|date" -> asks made that day. */
    public final Map<String, Integer> dailyQuota = new ConcurrentHashMap<>();
    private final Map<String, Integer> used = new ConcurrentHashMap<>();
    /** Session ids: 24 hex digits counting up, so that they sort as text in the order asked (the app sorts by id). */
    private final java.util.concurrent.atomic.AtomicLong ids = new java.util.concurrent.atomic.AtomicLong();
    /** Texts synthesized, in order. */
    public final List<String> synthesized = new ArrayList<>();

    private VoiceRoutes(StubServer s) {
        server = s;
    }

    public static VoiceRoutes of(StubServer s) {
        return BY_SERVER.get(s);
    }

    static void install(StubServer s) {
        VoiceRoutes v = new VoiceRoutes(s);
        BY_SERVER.put(s, v);
        s.route("POST", "/interactive-sessions/ask", true, v::ask);
        s.route("GET", "/interactive-sessions", true, v::history);
        s.route("GET", "/interactive-sessions/([^/]+)/ask", true, req -> v.find(req).deepCopy());
        s.route("GET", "/interactive-sessions/([^/]+)/translate", true, v::translate);
        s.route("POST", "/ai/tts/synthesize", true, v::synthesize);
        s.route("POST", "/ai/asr/transcribe", true, v::transcribe);
    }

    /** The asks the user has left today, or null when no daily quota is set. */
    synchronized Integer left(String userId) {
        Integer limit = dailyQuota.get(userId);
        return limit == null ? null : Math.max(0, limit - used.getOrDefault(userId + "|" + LocalDate.now(), 0));
    }

    private synchronized Object ask(StubServer.Req req) {
        String q = req.str("userQuestion");
        if (q == null || q.trim().isEmpty()) throw new StubServer.Fail(400, "问题不能为空");
        MineRoutes mine = MineRoutes.of(server);
        LocalDate end = mine == null ? null : mine.accountEnd.get(req.userId);
        if (end != null && end.isBefore(LocalDate.now())) throw new StubServer.Fail(4021, "试用已结束");
        Integer left = left(req.userId);
        if (left != null && left == 0) throw new StubServer.Fail(4022, "今日次数已用完");
        used.merge(req.userId + "|" + LocalDate.now(), 1, Integer::sum);
        String asked = q.startsWith(PROMPT) ? q.substring(PROMPT.length()) : q;
        JsonObject s = new JsonObject();
        s.addProperty("id", String.format("%024x", ids.incrementAndGet()));
        s.addProperty("createDate", java.time.LocalDateTime.now().toString());
        s.addProperty("updateDate", java.time.LocalDateTime.now().toString());
        s.addProperty("userId", req.userId);
        s.addProperty("userQuestion", q);
        s.addProperty("originalAnswerText", "You asked: \"" + asked.trim() + "\".");
        s.addProperty("answerTranslatedText", "");
        s.addProperty("status", 0);
        sessions.add(s);
        return s.deepCopy();
    }

    private synchronized Object history(StubServer.Req req) {
        int index = Integer.parseInt(req.query.getOrDefault("pageIndex", "0"));
        int size = Integer.parseInt(req.query.getOrDefault("pageSize", "20"));
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject s : sessions) if (req.userId.equals(s.get("userId").getAsString())) mine.add(s);
        JsonArray items = new JsonArray();
        for (int i = index * size; i < Math.min(mine.size(), (index + 1) * size); i++) items.add(mine.get(i).deepCopy());
        JsonObject page = new JsonObject();
        page.add("items", items);
        page.addProperty("total", mine.size());
        page.addProperty("pageIndex", index);
        page.addProperty("pageSize", size);
        return page;
    }

    private synchronized JsonObject find(StubServer.Req req) {
        for (JsonObject s : sessions) {
            if (s.get("id").getAsString().equals(req.groups[0]) && req.userId.equals(s.get("userId").getAsString())) return s;
        }
        throw new StubServer.Fail(404, "会话不存在");
    }

    private synchronized Object translate(StubServer.Req req) {
        JsonObject s = find(req);
        s.addProperty("answerTranslatedText", "（译文）" + s.get("originalAnswerText").getAsString());
        return s.deepCopy();
    }

    private synchronized Object synthesize(StubServer.Req req) {
        String text = req.str("text");
        if (text == null || text.trim().isEmpty()) throw new StubServer.Fail(2000, "empty_text");
        synthesized.add(text);
        // a silent 8 kHz mono WAV, 60 ms per character
        int samples = 8000 * 60 / 1000 * text.length();
        JsonObject d = new JsonObject();
        d.addProperty("audioBase64", Base64.getEncoder().encodeToString(wav(new byte[samples * 2], 8000)));
        d.addProperty("format", "wav");
        d.addProperty("durationMs", samples / 8);
        return d;
    }

    private Object transcribe(StubServer.Req req) {
        String b64 = req.str("audioBase64");
        byte[] a = b64 == null ? new byte[0] : Base64.getMimeDecoder().decode(b64);
        if (a.length < 44 || !new String(a, 0, 4).equals("RIFF") || !new String(a, 8, 4).equals("WAVE")) {
            throw new StubServer.Fail(2000, "invalid_audio");
        }
        int rate = (a[24] & 0xff) | (a[25] & 0xff) << 8 | (a[26] & 0xff) << 16 | (a[27] & 0xff) << 24;
        boolean silent = true;
        for (int i = 44; i < a.length && silent; i++) silent = a[i] == 0;
        JsonObject d = new JsonObject();
        long ms = rate > 0 ? (a.length - 44) / 2 * 1000L / rate : 0;
        d.addProperty("text", silent ? "" : "audio of " + ms + " ms");
        if (silent) d.addProperty("cause", "no_speech");
        d.addProperty("language", req.str("language") == null ? "zh" : req.str("language"));
        return d;
    }

    static byte[] wav(byte[] pcm, int rate) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.writeBytes("RIFF".getBytes());
        le(o, 36 + pcm.length, 4);
        o.writeBytes("WAVEfmt ".getBytes());
        le(o, 16, 4);
        le(o, 1, 2);
        le(o, 1, 2);
        le(o, rate, 4);
        le(o, rate * 2, 4);
        le(o, 2, 2);
        le(o, 16, 2);
        o.writeBytes("data".getBytes());
        le(o, pcm.length, 4);
        o.writeBytes(pcm);
        return o.toByteArray();
    }

    private static void le(ByteArrayOutputStream o, int v, int n) {
        for (int i = 0; i < n; i++) o.write(v >> (8 * i) & 0xff);
    }
}
