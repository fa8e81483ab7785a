/*
 * Backend stand-in: the study report (学情报告). It keeps each user's answered exercises (subject, knowledge point,
 * right or wrong, time) and study sessions, and computes the day / week counts, study time, knowledge point mastery
 * (good >= generalGoodBoundaryLine, poor < poorGeneralBoundaryLine) and the answered list from them; each answered
 * question's page is served at study-report/exercises/{id}.html. A knowledge point that HomeRoutes' graph holds
 * carries its rule URI (kg/personal-kno-order finds its chapter there). The study-state events the app sends on each
 * page it shows and when it goes to the background (POST events) are kept as sent, with the user id.
 * html2png-json is a plain stand-in: each URL gets a small generated picture.
 */
package edu.zenveza.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class StudyReportRoutes {
    static final long DAY = 24 * 3600 * 1000L;
    private static final Map<StubServer, StudyReportRoutes> BY_SERVER = new WeakHashMap<>();

    public static class Answer {
        public String userId, subject, kgName, exerciseId, html, type = "选择题", answer = "A";
        public int difficulty = 3;
        public boolean correct;
        public long time;
    }

    public static class Session {
        public String userId, subject;
        public long time, millis;
    }

    public final List<Answer> answers = new ArrayList<>();
    public final List<Session> sessions = new ArrayList<>();
    public final List<JsonObject> events = new ArrayList<>();
    private StubServer server;

    static void install(StubServer s) {
        StudyReportRoutes r = new StudyReportRoutes();
        r.server = s;
        synchronized (BY_SERVER) {
            BY_SERVER.put(s, r);
        }
        s.route("GET", "/study-report/video-exercise-num", true, r::counts);
        s.route("GET", "/study-report/study-times", true, r::times);
        s.route("GET", "/study-report/kg-node-overview", true, r::overview);
        s.route("GET", "/study-report/kg-node-details", true, r::details);
        s.route("POST", "/evaluations/correct-user-exercise-records", true, r::records);
        s.route("POST", "/html2png-json", true, r::html2png);
        s.route("GET", "/study-report/exercises/([^/]+)\\.html", false, r::page);
        s.route("POST", "/events", true, r::events);
    }

    public static StudyReportRoutes of(StubServer s) {
        synchronized (BY_SERVER) {
            return BY_SERVER.get(s);
        }
    }

    public synchronized Answer addAnswer(String userId, String subject, String kgName, boolean correct, long time) {
        Answer a = new Answer();
        a.userId = userId;
        a.subject = subject;
        a.kgName = kgName;
        a.correct = correct;
        a.time = time;
        a.exerciseId = "e" + (answers.size() + 1);
        a.html = "<p>" + kgName + " #" + a.exerciseId + "</p>";
        answers.add(a);
        return a;
    }

    public synchronized void addSession(String userId, String subject, long time, long millis) {
        Session s = new Session();
        s.userId = userId;
        s.subject = subject;
        s.time = time;
        s.millis = millis;
        sessions.add(s);
    }

    /** [start, end) of the asked period and of the one before it. */
    private static long[] period(StubServer.Req req) throws Exception {
        String type = req.query.get("searchReportType");
        String start = req.query.get("searchStartTime");
        if (start == null || start.isEmpty()) throw new StubServer.Fail(400, "searchStartTime required");
        long len = "week".equals(type) ? 7 * DAY : DAY;
        long from = new SimpleDateFormat("yyyy-MM-dd").parse(start).getTime();
        return new long[]{from, from + len, from - len, from};
    }

    private synchronized List<Answer> answers(String user, String subject, long from, long to) {
        List<Answer> out = new ArrayList<>();
        for (Answer a : answers) {
            if (a.userId.equals(user) && (subject == null || subject.isEmpty() || subject.equals(a.subject))
                    && a.time >= from && a.time < to) out.add(a);
        }
        return out;
    }

    private Object counts(StubServer.Req req) throws Exception {
        long[] p = period(req);
        String subject = req.query.get("subject");
        List<Answer> cur = answers(req.userId, subject, p[0], p[1]);
        List<Answer> last = answers(req.userId, subject, p[2], p[3]);
        JsonObject o = new JsonObject();
        o.addProperty("questionCount", cur.size());
        o.addProperty("lastQuestionCount", last.size());
        o.addProperty("correctCount", cur.stream().filter(a -> a.correct).count());
        o.addProperty("lastCorrectCount", last.stream().filter(a -> a.correct).count());
        o.addProperty("knowledgeCount", cur.stream().map(a -> a.kgName).distinct().count());
        o.addProperty("lastKnowledgeCount", last.stream().map(a -> a.kgName).distinct().count());
        return o;
    }

    private synchronized Object times(StubServer.Req req) throws Exception {
        long[] p = period(req);
        String subject = req.query.get("subject");
        long total = 0, first = 0, firstAt = Long.MAX_VALUE;
        for (Session s : sessions) {
            if (!s.userId.equals(req.userId) || s.time < p[0] || s.time >= p[1]) continue;
            if (subject != null && !subject.isEmpty() && !subject.equals(s.subject)) continue;
            total += s.millis;
            if (s.time < firstAt) {
                firstAt = s.time;
                first = s.millis;
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("totalTime", total);
        o.addProperty("firstTime", first);
        return o;
    }

    /** Knowledge point -> percentage of right answers in the period. */
    private Map<String, Float> mastery(List<Answer> list) {
        Map<String, int[]> n = new LinkedHashMap<>();
        for (Answer a : list) {
            int[] c = n.computeIfAbsent(a.kgName, k -> new int[2]);
            c[0]++;
            if (a.correct) c[1]++;
        }
        Map<String, Float> m = new LinkedHashMap<>();
        n.forEach((k, c) -> m.put(k, c[1] * 100f / c[0]));
        return m;
    }

    private Object overview(StubServer.Req req) throws Exception {
        long[] p = period(req);
        float poor = Float.parseFloat(req.query.getOrDefault("poorGeneralBoundaryLine", "60"));
        float good = Float.parseFloat(req.query.getOrDefault("generalGoodBoundaryLine", "85"));
        int g = 0, f = 0, b = 0;
        for (float v : mastery(answers(req.userId, req.query.get("subject"), p[0], p[1])).values()) {
            if (v >= good) g++;
            else if (v < poor) b++;
            else f++;
        }
        JsonObject o = new JsonObject();
        o.addProperty("goodCount", g);
        o.addProperty("fairCount", f);
        o.addProperty("poorCount", b);
        return o;
    }

    private Object details(StubServer.Req req) throws Exception {
        long[] p = period(req);
        String subject = req.query.get("subject");
        Map<String, Float> cur = mastery(answers(req.userId, subject, p[0], p[1]));
        Map<String, Float> last = new HashMap<>(mastery(answers(req.userId, subject, p[2], p[3])));
        JsonArray nodes = new JsonArray();
        cur.forEach((k, v) -> {
            JsonObject n = new JsonObject();
            n.addProperty("kgName", k);
            n.addProperty("kgUri", kgUri(subject, k));
            n.addProperty("curMastery", v);
            n.addProperty("lastMastery", last.getOrDefault(k, 0f));
            n.add("children", new JsonArray());
            nodes.add(n);
        });
        JsonObject o = new JsonObject();
        o.addProperty("resultCode", 0);
        o.add("kgNodes", nodes);
        return o;
    }

    private Object records(StubServer.Req req) {
        long from = req.body.has("startDate") ? req.body.get("startDate").getAsLong() : 0;
        long to = req.body.has("endDate") ? req.body.get("endDate").getAsLong() : Long.MAX_VALUE;
        int page = req.body.has("pageIndex") ? req.body.get("pageIndex").getAsInt() : 0;
        int size = req.body.has("pageSize") ? req.body.get("pageSize").getAsInt() : 10;
        if (page < 0 || size <= 0) throw new StubServer.Fail(400, "pageIndex/pageSize invalid");
        List<Answer> list = answers(req.userId, req.str("subject"), from, to + 1);
        JsonArray results = new JsonArray();
        for (int i = page * size; i < Math.min(list.size(), (page + 1) * size); i++) {
            Answer a = list.get(i);
            JsonObject d = new JsonObject();
            d.addProperty("exerciseId", a.exerciseId);
            d.addProperty("procedureNo", a.exerciseId);
            d.addProperty("kgName", a.kgName);
            d.addProperty("correct", a.correct);
            d.addProperty("type", a.type);
            d.addProperty("difficulty", a.difficulty);
            d.addProperty("answer", a.answer);
            d.addProperty("url", server.baseUrl() + StubServer.PREFIX + "/study-report/exercises/" + a.exerciseId + ".html");
            d.addProperty("createTime", a.time);
            JsonObject r = new JsonObject();
            r.add("detail", d);
            results.add(r);
        }
        JsonObject o = new JsonObject();
        o.add("exercisesRecordResults", results);
        o.addProperty("pageIndex", page);
        o.addProperty("pageSize", size);
        o.addProperty("count", list.size());
        return o;
    }

    /** The rule URI of the point in the first chapter of the subject that holds it, else a bare "kg:" name. */
    private String kgUri(String subject, String point) {
        HomeRoutes home = HomeRoutes.of(server);
        for (Map.Entry<String, List<String>> c : home.graph.entrySet()) {
            if (c.getKey().startsWith(subject + "/") && c.getValue().contains(point)) return HomeRoutes.pointUri(c.getKey(), point);
        }
        return "kg:" + point;
    }

    private synchronized Object page(StubServer.Req req) {
        for (Answer a : answers) {
            if (a.exerciseId.equals(req.groups[0])) return ("<html><body>" + a.html + "</body></html>").getBytes(java.nio.charset.StandardCharsets.UTF_8);
        }
        throw new StubServer.Fail(404, "no such exercise");
    }

    private synchronized Object events(StubServer.Req req) {
        for (com.google.gson.JsonElement e : req.array) {
            JsonObject o = e.getAsJsonObject();
            if (!o.has("eventName")) throw new StubServer.Fail(400, "eventName required");
            o.addProperty("userId", req.userId);
            events.add(o);
        }
        return new JsonObject();
    }

    private Object html2png(StubServer.Req req) {
        if (!req.body.has("urls")) throw new StubServer.Fail(400, "urls required");
        JsonArray out = new JsonArray();
        String img = Base64.getEncoder().encodeToString(ErrorBookRoutes.png(Color.WHITE));
        for (var u : req.body.getAsJsonArray("urls")) {
            JsonObject o = new JsonObject();
            o.addProperty("url", u.getAsString());
            o.addProperty("imgBase64", img);
            out.add(o);
        }
        return out;
    }
}
