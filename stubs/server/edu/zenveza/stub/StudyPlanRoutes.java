/*
 * Backend stand-in for the study plan (learning-schedule): a teacher creates plans for a student (by hand, or
 * automatically from the student's not-mastered knowledge points in HomeRoutes' mastery), previews the ones not yet
 * released and releases them; the student sees the released plans of a day. Plans are stored per student.
 */
package edu.zenveza.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class StudyPlanRoutes {
    /** Student id -> plans (PlanBean's fields; status 1 = released). */
    public final Map<String, List<JsonObject>> plans = new ConcurrentHashMap<>();
    private HomeRoutes home;
    private static final Map<StubServer, StudyPlanRoutes> OF = java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

    public static StudyPlanRoutes of(StubServer s) {
        return OF.get(s);
    }

    static void install(StubServer s) {
        StudyPlanRoutes p = new StudyPlanRoutes();
        p.home = HomeRoutes.of(s);
        OF.put(s, p);
        String t = "/teacherId/([^/]+)/learning-schedule/";
        s.route("GET", "/studentId/([^/]+)/learning-schedule/day/([0-9-]+)", true, p::day);
        s.route("POST", t + "create/studentId/([^/]+)", true, r -> p.create(r, false));
        s.route("POST", t + "automatic-create/studentId/([^/]+)", true, r -> p.create(r, true));
        s.route("POST", t + "preview/studentId/([^/]+)", true, p::preview);
        s.route("POST", t + "release/studentId/([^/]+)", true, p::release);
        s.route("POST", t + "not-mastered/studentId/([^/]+)/uris", true, p::weakPoints);
        s.route("DELETE", "/learning-schedule/delete/([^/]+)", true, p::delete);
    }

    private List<JsonObject> of(String student) {
        return plans.computeIfAbsent(student, k -> new ArrayList<>());
    }

    private Double mastery(String student, String uri) {
        return uri == null ? null : home.mastery.getOrDefault(student, Map.of()).get(uri);
    }

    /** A plan's historyMastery is the mastery when it was made, its mastery the one now ("未练习" when none). */
    private JsonObject withMastery(String student, JsonObject plan) {
        JsonObject o = plan.deepCopy();
        Double now = mastery(student, o.has("kgPoint") && !o.get("kgPoint").isJsonNull() ? o.get("kgPoint").getAsString() : null);
        o.addProperty("mastery", now == null ? "未练习" : now + "%");
        return o;
    }

    private synchronized Object day(StubServer.Req req) {
        JsonArray out = new JsonArray();
        for (JsonObject p : of(req.groups[0]))
            if (p.get("status").getAsInt() == 1 && p.get("startDate").getAsString().startsWith(req.groups[1])) out.add(withMastery(req.groups[0], p));
        return out;
    }

    private static String time(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull() || e.getAsString().isBlank()) throw new StubServer.Fail(400, "请选择时间");
        return e.getAsString();
    }

    private synchronized Object create(StubServer.Req req, boolean automatic) {
        if (!req.groups[0].equals(req.userId)) throw new StubServer.Fail(403, "无权操作");
        String student = req.groups[1];
        List<JsonObject> made = new ArrayList<>();
        for (JsonElement e : req.array) {
            JsonObject in = e.getAsJsonObject();
            String start = time(in, "startDate"), end = time(in, "endDate");
            if (end.compareTo(start) <= 0) throw new StubServer.Fail(400, "结束时间必须晚于开始时间");
            if (automatic) {
                String subject = in.get("subject").getAsString();
                for (Map.Entry<String, Double> m : home.mastery.getOrDefault(student, Map.of()).entrySet())
                    if (m.getValue() < 60 && m.getKey().startsWith(subject + "/"))
                        made.add(plan(req.userId, student, m.getKey().substring(subject.length() + 1, m.getKey().indexOf('#')), m.getKey(), subject, start, end, 2));
            } else {
                JsonObject p = plan(req.userId, student, in.has("name") ? in.get("name").getAsString() : null, in.has("kgPoint") && !in.get("kgPoint").isJsonNull() ? in.get("kgPoint").getAsString() : null,
                        in.get("subject").getAsString(), start, end, 1);
                if (in.has("chapter") && !in.get("chapter").isJsonNull()) p.addProperty("chapter", in.get("chapter").getAsString());
                made.add(p);
            }
        }
        if (made.isEmpty()) throw new StubServer.Fail(400, "没有未掌握的知识点");
        of(student).addAll(made);
        return null;
    }

    private JsonObject plan(String teacher, String student, String name, String kgPoint, String subject, String start, String end, int createType) {
        JsonObject p = new JsonObject();
        String id = UUID.randomUUID().toString().replace("-", "");
        p.addProperty("id", id);
        p.addProperty("planId", id);
        p.addProperty("name", name);
        p.addProperty("kgPoint", kgPoint);
        p.addProperty("subject", subject);
        p.addProperty("startDate", start);
        p.addProperty("endDate", end);
        p.addProperty("actionType", "synchronyLearning");
        p.addProperty("createType", createType);
        p.addProperty("creator", teacher);
        p.addProperty("owner", student);
        p.addProperty("status", 0);
        p.addProperty("active", true);
        Double m = mastery(student, kgPoint);
        p.addProperty("historyMastery", (m == null ? 0.0 : m) + "%");
        return p;
    }

    private static JsonObject page(JsonArray all, StubServer.Req req) {
        int index = req.body.has("pageIndex") ? req.body.get("pageIndex").getAsInt() : 0;
        int size = req.body.has("pageSize") ? req.body.get("pageSize").getAsInt() : 10;
        JsonArray items = new JsonArray();
        for (int i = index * size; i < Math.min(all.size(), (index + 1) * size); i++) items.add(all.get(i));
        JsonObject o = new JsonObject();
        o.addProperty("count", all.size());
        o.addProperty("pageIndex", index);
        o.add("items", items);
        return o;
    }

    private synchronized Object preview(StubServer.Req req) {
        JsonArray all = new JsonArray();
        for (JsonObject p : of(req.groups[1]))
            if (p.get("status").getAsInt() == 0 && req.userId.equals(p.get("creator").getAsString())) all.add(withMastery(req.groups[1], p));
        return page(all, req);
    }

    private synchronized Object release(StubServer.Req req) {
        for (JsonObject p : of(req.groups[1]))
            if (req.userId.equals(p.get("creator").getAsString())) p.addProperty("status", 1);
        return null;
    }

    /** The student's knowledge points of the subject under 60% mastery, weakest first. */
    private Object weakPoints(StubServer.Req req) {
        if (!req.groups[0].equals(req.userId)) throw new StubServer.Fail(403, "无权操作");
        String subject = req.str("subject");
        JsonArray all = new JsonArray();
        home.mastery.getOrDefault(req.groups[1], Map.of()).entrySet().stream()
                .filter(m -> m.getValue() < 60 && (subject == null || m.getKey().startsWith(subject + "/")))
                .sorted(Map.Entry.comparingByValue()).forEach(m -> {
                    JsonObject o = new JsonObject();
                    o.addProperty("kgUri", m.getKey());
                    o.addProperty("kgName", m.getKey().substring(m.getKey().indexOf('/') + 1, m.getKey().indexOf('#')));
                    o.addProperty("mastery", m.getValue() + "%");
                    o.addProperty("difficultyLevel", m.getValue() < 30 ? "难" : "中");
                    o.addProperty("resourceType", "synchronyLearning");
                    o.addProperty("resourceName", "AI同步学");
                    o.addProperty("learningTime", 0);
                    all.add(o);
                });
        return page(all, req);
    }

    private synchronized Object delete(StubServer.Req req) {
        for (List<JsonObject> list : plans.values())
            if (list.removeIf(p -> p.get("id").getAsString().equals(req.groups[0]))) return null;
        throw new StubServer.Fail(404, "计划不存在");
    }
}
