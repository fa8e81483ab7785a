/*
 * Stand-in for the backend's word book: textbook word lists (read from wordbook.json beside this file: textbooks,
 * grades, units and their words with meanings), the users' word-learning plans, their daily goals and the words each
 * user marked as mastered. In memory, per server; the routes answer from what was stored.
 * Other route files reach the state through WordPlanRoutes.of(server).
 */
package edu.zenveza.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class WordPlanRoutes {
    private static final Map<StubServer, WordPlanRoutes> BY_SERVER = new ConcurrentHashMap<>();

    /** The textbooks as shipped: period, typename (global version), press, grades -> chapters -> words. */
    public final JsonArray textbooks;
    /** Chapter uri -> its words ({word, inChinese}). */
    public final Map<String, List<JsonObject>> chapterWords = new LinkedHashMap<>();
    /** Word -> its word record as the app parses it (WordInfo / EnglishWord). */
    public final Map<String, JsonObject> words = new LinkedHashMap<>();
    /** Plan id -> plan (WordPlanInfo fields). */
    public final Map<String, JsonObject> plans = new LinkedHashMap<>();
    /** Plan id -> its daily goals (GoalInfo fields; "records" holds the learning records, newest last). */
    public final Map<String, List<JsonObject>> goals = new LinkedHashMap<>();
    /** User id -> the words the user marked as known. */
    public final Map<String, Set<String>> mastered = new LinkedHashMap<>();

    public static WordPlanRoutes of(StubServer s) {
        return BY_SERVER.get(s);
    }

    static void install(StubServer s) {
        WordPlanRoutes w = new WordPlanRoutes();
        BY_SERVER.put(s, w);
        s.route("GET", "/chapters/period-textbooks", true, r -> w.periodTextbooks());
        s.route("GET", "/textbook-frameworks", true, w::framework);
        s.route("POST", "/chapters/words", true, r -> w.chapterWordList(strings(r.body.get("chapters"))));
        s.route("GET", "/word-learning-plans", true, w::listPlans);
        s.route("POST", "/word-learning-plans", true, w::createPlan);
        s.route("GET", "/word-learning-plans/([^/]+)", true, r -> w.view(w.plan(r)));
        s.route("PUT", "/word-learning-plans/([^/]+)", true, w::updatePlan);
        s.route("PATCH", "/word-learning-plans/([^/]+)", true, w::updatePlan);
        s.route("DELETE", "/word-learning-plans/([^/]+)", true, w::deletePlan);
        s.route("GET", "/word-learning-plans/([^/]+)/daily-goals", true, r -> w.goalViews(w.plan(r)));
        s.route("PATCH", "/word-learning-plans/([^/]+)/daily-goals", true, w::patchGoals);
        s.route("POST", "/word-learning-plans/([^/]+)/untagged-words", true, w::untaggedWords);
        s.route("PATCH", "/mastered-words", true, w::masterWords);
    }

    WordPlanRoutes() {
        try {
            Path file = Paths.get(System.getProperty("stub.wordbook", "stubs/server/edu/zenveza/stub/wordbook.json"));
            textbooks = JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("textbooks");
        } catch (IOException e) {
            throw new IllegalStateException("word book data missing", e);
        }
        for (JsonElement tb : textbooks) {
            for (JsonElement g : tb.getAsJsonObject().getAsJsonArray("grades")) {
                for (JsonElement c : g.getAsJsonObject().getAsJsonArray("chapters")) {
                    List<JsonObject> list = new ArrayList<>();
                    for (JsonElement pair : c.getAsJsonObject().getAsJsonArray("words")) {
                        String word = pair.getAsJsonArray().get(0).getAsString();
                        JsonObject info = words.computeIfAbsent(word, k -> {
                            JsonObject o = new JsonObject();
                            o.addProperty("id", "w-" + k);
                            o.addProperty("objectId", "w-" + k);
                            o.addProperty("word", k);
                            o.addProperty("inChinese", pair.getAsJsonArray().get(1).getAsString());
                            o.addProperty("createDate", "2024-01-01 00:00:00");
                            o.addProperty("updateDate", "2024-01-01 00:00:00");
                            return o;
                        });
                        list.add(info);
                    }
                    chapterWords.put(c.getAsJsonObject().get("uri").getAsString(), list);
                }
            }
        }
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static List<String> strings(JsonElement e) {
        List<String> out = new ArrayList<>();
        if (e != null && e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) out.add(x.getAsString());
        return out;
    }

    static JsonArray bodyArray(StubServer.Req r) {
        if (r.array == null) throw new StubServer.Fail(400, "a JSON array is expected");
        return r.array;
    }

    // ---------------- textbooks ----------------

    synchronized JsonArray periodTextbooks() {
        JsonArray out = new JsonArray();
        for (JsonElement e : textbooks) {
            JsonObject tb = e.getAsJsonObject(), o = new JsonObject();
            o.addProperty("period", tb.get("period").getAsString());
            o.addProperty("typename", tb.get("typename").getAsString());
            o.addProperty("press", tb.get("press").getAsString());
            out.add(o);
        }
        return out;
    }

    /** The framework as a flat node list: level 1 the book root, 2 the grades, 3 the units (with their word counts). */
    synchronized JsonArray framework(StubServer.Req r) {
        String typename = r.query.get("typename");
        boolean withWords = "true".equals(r.query.get("includeChapterWords"));
        JsonArray out = new JsonArray();
        for (JsonElement e : textbooks) {
            JsonObject tb = e.getAsJsonObject();
            if (!tb.get("typename").getAsString().equals(typename)) continue;
            int id = 1;
            out.add(node(tb, id++, 0, 1, 0, tb.get("press").getAsString(), null, null));
            int order = 0;
            for (JsonElement g : tb.getAsJsonArray("grades")) {
                int gid = id++;
                String grade = g.getAsJsonObject().get("name").getAsString();
                out.add(node(tb, gid, 1, 2, order++, grade, grade, null));
                int corder = 0;
                for (JsonElement c : g.getAsJsonObject().getAsJsonArray("chapters")) {
                    JsonObject ch = node(tb, id++, gid, 3, corder++, c.getAsJsonObject().get("name").getAsString(), grade,
                            c.getAsJsonObject().get("uri").getAsString());
                    if (withWords) ch.addProperty("chapterWords", c.getAsJsonObject().getAsJsonArray("words").size());
                    out.add(ch);
                }
            }
        }
        return out;
    }

    private static JsonObject node(JsonObject tb, int id, int from, int level, int order, String name, String grade, String uri) {
        JsonObject n = new JsonObject();
        n.addProperty("id", id);
        n.addProperty("from", from);
        n.addProperty("level", level);
        n.addProperty("order", order);
        n.addProperty("kgName", name);
        if (uri != null) n.addProperty("kgURI", uri);
        n.addProperty("subject", "english");
        n.addProperty("period", tb.get("period").getAsString());
        n.addProperty("typename", tb.get("typename").getAsString());
        n.addProperty("pressname", tb.get("press").getAsString());
        if (grade != null) n.addProperty("grade", grade);
        return n;
    }

    /** The words of the given units, in textbook order, each once. */
    synchronized List<JsonObject> chapterWordList(List<String> chapters) {
        if (chapters.isEmpty()) throw new StubServer.Fail(400, "chapters must not be empty");
        Map<String, JsonObject> out = new LinkedHashMap<>();
        for (String uri : chapters) {
            List<JsonObject> list = chapterWords.get(uri);
            if (list == null) throw new StubServer.Fail(400, "unknown chapter: " + uri);
            for (JsonObject w : list) out.putIfAbsent(w.get("word").getAsString(), w);
        }
        return new ArrayList<>(out.values());
    }

    // ---------------- plans ----------------

    /** The caller's plan named by the first path group. */
    public synchronized JsonObject plan(StubServer.Req r) {
        JsonObject p = plans.get(r.groups[0]);
        if (p == null || !p.get("owner").getAsString().equals(r.userId)) throw new StubServer.Fail(404, "plan not found");
        return p;
    }

    public synchronized List<String> planWords(JsonObject plan) {
        List<String> out = new ArrayList<>();
        for (JsonObject w : chapterWordList(strings(plan.get("chapters")))) out.add(w.get("word").getAsString());
        return out;
    }

    /** The plan as sent to the app, with its mastered-word count as of now. */
    synchronized JsonObject view(JsonObject plan) {
        JsonObject v = plan.deepCopy();
        Set<String> known = new LinkedHashSet<>(mastered.getOrDefault(plan.get("owner").getAsString(), Set.of()));
        for (JsonObject g : goals.getOrDefault(plan.get("id").getAsString(), List.of())) {
            JsonObject last = latest(g);
            if (g.get("type").getAsInt() == 0 && g.get("remainingLearningTimes").getAsInt() == 0
                    && last != null && last.has("learnPhase") && last.get("learnPhase").getAsInt() == 0) {
                known.addAll(strings(g.get("words")));
            }
        }
        int count = 0;
        for (String w : planWords(plan)) if (known.contains(w)) count++;
        v.addProperty("wordsMasteryCount", count);
        return v;
    }

    synchronized List<JsonObject> listPlans(StubServer.Req r) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject p : plans.values()) if (p.get("owner").getAsString().equals(r.userId)) out.add(view(p));
        return out;
    }

    synchronized JsonObject createPlan(StubServer.Req r) {
        JsonObject b = r.body;
        String name = r.str("name");
        if (name == null || name.trim().isEmpty()) throw new StubServer.Fail(400, "name must not be empty");
        List<JsonObject> words = chapterWordList(strings(b.get("chapters")));
        if (!b.has("wordsDailyLearning") || b.get("wordsDailyLearning").getAsInt() <= 0) {
            throw new StubServer.Fail(400, "wordsDailyLearning must be positive");
        }
        String id = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
        JsonObject p = new JsonObject();
        for (String k : new String[]{"name", "startDate", "endDate", "recallEndDate", "period", "press", "grade", "sortBy",
                "vocabularyEvaluationId"}) {
            if (b.has(k) && !b.get(k).isJsonNull()) p.addProperty(k, b.get(k).getAsString());
        }
        p.addProperty("id", id);
        p.addProperty("objectId", id);
        p.addProperty("owner", r.userId);
        p.addProperty("creator", r.userId);
        p.addProperty("createDate", now());
        p.addProperty("updateDate", now());
        p.add("chapters", b.getAsJsonArray("chapters").deepCopy());
        p.addProperty("wordsCount", words.size());
        p.addProperty("wordsDailyLearning", b.get("wordsDailyLearning").getAsInt());
        p.addProperty("type", b.has("type") ? b.get("type").getAsInt() : 1);
        boolean active = !b.has("active") || b.get("active").getAsBoolean();
        if (active) setActive(r.userId, id);
        p.addProperty("active", active);
        plans.put(id, p);
        goals.put(id, new ArrayList<>());
        return view(p);
    }

    private void setActive(String userId, String id) {
        for (JsonObject o : plans.values()) {
            if (o.get("owner").getAsString().equals(userId)) o.addProperty("active", o.get("id").getAsString().equals(id));
        }
    }

    /** PUT (rename, switch active) and PATCH (widen the word range): the fields sent replace the stored ones. */
    synchronized JsonObject updatePlan(StubServer.Req r) {
        JsonObject p = plan(r);
        JsonObject b = r.body;
        if (b.has("name")) {
            String name = r.str("name");
            if (name == null || name.trim().isEmpty() || name.length() > 15) throw new StubServer.Fail(400, "invalid plan name");
            p.addProperty("name", name.trim());
        }
        for (String k : new String[]{"period", "press", "grade", "startDate", "endDate", "recallEndDate"}) {
            if (b.has(k)) p.addProperty(k, b.get(k).getAsString());
        }
        if (b.has("chapters")) {
            p.addProperty("wordsCount", chapterWordList(strings(b.get("chapters"))).size());
            p.add("chapters", b.getAsJsonArray("chapters").deepCopy());
        }
        if (b.has("wordsDailyLearning")) p.addProperty("wordsDailyLearning", b.get("wordsDailyLearning").getAsInt());
        if (b.has("active") && b.get("active").getAsBoolean()) setActive(r.userId, p.get("id").getAsString());
        p.addProperty("updateDate", now());
        return view(p);
    }

    synchronized JsonObject deletePlan(StubServer.Req r) {
        JsonObject p = plan(r);
        String id = p.get("id").getAsString();
        plans.remove(id);
        goals.remove(id);
        if (p.get("active").getAsBoolean()) {
            JsonObject newest = null;
            for (JsonObject o : plans.values()) if (o.get("owner").getAsString().equals(r.userId)) newest = o;
            if (newest != null) newest.addProperty("active", true);
        }
        JsonObject out = new JsonObject();
        out.addProperty("id", id);
        return out;
    }

    // ---------------- daily goals ----------------

    static JsonObject latest(JsonObject goal) {
        JsonArray rec = goal.getAsJsonArray("records");
        return rec == null || rec.size() == 0 ? null : rec.get(rec.size() - 1).getAsJsonObject();
    }

    /** The goals as the app reads them: records folded into latestRecord / oldestRecord. */
    public synchronized List<JsonObject> goalViews(JsonObject plan) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject g : goals.getOrDefault(plan.get("id").getAsString(), List.of())) {
            JsonObject v = g.deepCopy();
            JsonArray rec = (JsonArray) v.remove("records");
            if (rec != null && rec.size() > 0) {
                v.add("oldestRecord", rec.get(0));
                v.add("latestRecord", rec.get(rec.size() - 1));
            }
            out.add(v);
        }
        return out;
    }

    /** Adds new goals (no id) and updates the ones named by id; every word must belong to the plan. */
    synchronized List<JsonObject> patchGoals(StubServer.Req r) {
        JsonObject p = plan(r);
        String planId = p.get("id").getAsString();
        List<String> planWords = planWords(p);
        List<JsonObject> list = goals.computeIfAbsent(planId, k -> new ArrayList<>());
        for (JsonElement e : bodyArray(r)) {
            JsonObject in = e.getAsJsonObject();
            JsonObject g = null;
            if (in.has("id")) {
                for (JsonObject x : list) if (x.get("id").getAsString().equals(in.get("id").getAsString())) g = x;
                if (g == null) throw new StubServer.Fail(404, "goal not found");
            }
            if (in.has("words")) {
                List<String> ws = strings(in.get("words"));
                if (ws.isEmpty() || !planWords.containsAll(ws)) throw new StubServer.Fail(400, "goal words must be the plan's words");
            }
            if (g == null) {
                if (!in.has("plannedDate") || !in.has("words")) throw new StubServer.Fail(400, "plannedDate and words are required");
                g = new JsonObject();
                g.addProperty("id", UUID.randomUUID().toString().replace("-", "").substring(0, 24));
                g.addProperty("planId", planId);
                g.addProperty("type", 0);
                g.addProperty("remainingLearningTimes", 0);
                g.addProperty("createDate", now());
                g.add("records", new JsonArray());
                list.add(g);
            }
            for (String k : new String[]{"type", "remainingLearningTimes"}) if (in.has(k)) g.addProperty(k, in.get(k).getAsInt());
            if (in.has("plannedDate")) g.addProperty("plannedDate", in.get("plannedDate").getAsString());
            if (in.has("words")) g.add("words", in.getAsJsonArray("words").deepCopy());
            g.addProperty("updateDate", now());
        }
        return goalViews(p);
    }

    /** The caller's daily goal: the plan named by the first path group, the goal by the second. */
    public synchronized JsonObject goal(StubServer.Req r) {
        for (JsonObject g : goals.getOrDefault(plan(r).get("id").getAsString(), List.of())) {
            if (g.get("id").getAsString().equals(r.groups[1])) return g;
        }
        throw new StubServer.Fail(404, "daily goal not found");
    }

    // ---------------- words to pick ----------------

    /** Up to quantity words of the plan not yet in a learning goal, not mastered and not among those sent. */
    synchronized List<JsonObject> untaggedWords(StubServer.Req r) {
        JsonObject p = plan(r);
        int quantity;
        try {
            quantity = Integer.parseInt(r.query.getOrDefault("quantity", ""));
        } catch (NumberFormatException e) {
            throw new StubServer.Fail(400, "quantity must be a number");
        }
        Set<String> skip = new LinkedHashSet<>(r.raw.length == 0 ? List.of() : strings(bodyArray(r)));
        skip.addAll(mastered.getOrDefault(r.userId, Set.of()));
        for (JsonObject g : goals.getOrDefault(p.get("id").getAsString(), List.of())) {
            if (g.get("type").getAsInt() == 0) skip.addAll(strings(g.get("words")));
        }
        List<JsonObject> out = new ArrayList<>();
        for (String w : planWords(p)) {
            if (out.size() >= quantity) break;
            if (!skip.contains(w)) out.add(words.get(w));
        }
        return out;
    }

    synchronized List<String> masterWords(StubServer.Req r) {
        List<String> sent = strings(bodyArray(r));
        for (String w : sent) if (!words.containsKey(w)) throw new StubServer.Fail(400, "unknown word: " + w);
        Set<String> set = mastered.computeIfAbsent(r.userId, k -> new LinkedHashSet<>());
        set.addAll(sent);
        return new ArrayList<>(set);
    }
}
