/*
 * Stand-in endpoints of the word-learning screens (learning cards, the matching game, the daily report):
 * the words of a daily goal, wrong meanings for the matching game and the game's answer records (the report's PDF
 * upload is ResourceRoutes').
 * A goal's words are put here when a plan is made (putGoalWords: the plan routes, or a test); the records of a
 * goal are kept in the order they came and read back by latestRecord/oldestRecord.
 */
package edu.zenveza.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class WordLearnRoutes {
    private static final Map<StubServer, WordLearnRoutes> BY_SERVER = Collections.synchronizedMap(new java.util.WeakHashMap<>());

    /** A daily goal's owner and words (WordInfo JSON objects), and its answer records, oldest first. */
    static class Goal {
        String userId;
        String planId;
        List<JsonObject> words = new ArrayList<>();
        List<JsonObject> records = new ArrayList<>();
    }

    final Map<String, Goal> goals = new ConcurrentHashMap<>();
    private WordLearnRoutes() {
    }

    static void install(StubServer s) {
        WordLearnRoutes r = new WordLearnRoutes();
        BY_SERVER.put(s, r);
        s.route("GET", "/word-learning-plans/([^/]+)/daily-goals/([^/]+)/words", true, r::words);
        s.route("GET", "/word-learning-plans/([^/]+)/daily-goals/([^/]+)/select-chinese-words/(\\d+)", true, r::wrongMeanings);
        s.route("POST", "/word-learning-plans/([^/]+)/daily-goals/([^/]+)/records", true, r::addRecord);
    }

    public static WordLearnRoutes of(StubServer s) {
        return BY_SERVER.get(s);
    }

    /** Stores the words of a user's daily goal (WordInfo objects: word, inChinese, the four accent URLs, ...). */
    public synchronized void putGoalWords(String userId, String planId, String goalId, List<JsonObject> words) {
        Goal g = new Goal();
        g.userId = userId;
        g.planId = planId;
        g.words.addAll(words);
        goals.put(goalId, g);
    }

    public synchronized List<JsonObject> records(String goalId) {
        Goal g = goals.get(goalId);
        return g == null ? new ArrayList<>() : new ArrayList<>(g.records);
    }

    public synchronized JsonObject latestRecord(String goalId) {
        List<JsonObject> r = records(goalId);
        return r.isEmpty() ? null : r.get(r.size() - 1);
    }

    public synchronized JsonObject oldestRecord(String goalId) {
        List<JsonObject> r = records(goalId);
        return r.isEmpty() ? null : r.get(0);
    }

    private Goal goalOf(StubServer.Req req) {
        Goal g = goals.get(req.groups[1]);
        if (g == null || !g.planId.equals(req.groups[0]) || !g.userId.equals(req.userId)) {
            throw new StubServer.Fail(404, "daily goal not found");
        }
        return g;
    }

    private synchronized Object words(StubServer.Req req) {
        return goalOf(req).words;
    }

    /** Meanings of the user's other stored words (not this goal's), as many as asked for, picked at random. */
    private synchronized Object wrongMeanings(StubServer.Req req) {
        Goal g = goalOf(req);
        int count = Integer.parseInt(req.groups[2]);
        Set<String> own = new LinkedHashSet<>();
        for (JsonObject w : g.words) own.add(text(w, "inChinese"));
        Set<String> others = new LinkedHashSet<>();
        for (Goal o : goals.values()) {
            if (!o.userId.equals(g.userId)) continue;
            for (JsonObject w : o.words) {
                String m = text(w, "inChinese");
                if (m != null && !own.contains(m)) others.add(m);
            }
        }
        List<String> pick = new ArrayList<>(others);
        Collections.shuffle(pick);
        if (pick.isEmpty()) throw new StubServer.Fail(404, "no other words to pick meanings from");
        return pick.subList(0, Math.min(count, pick.size()));
    }

    /** Stores a matching round's answers: each answered word must be one of the goal's, the rate must agree. */
    private synchronized Object addRecord(StubServer.Req req) {
        Goal g = goalOf(req);
        JsonObject b = req.body;
        if (!req.groups[0].equals(req.str("planId")) || !req.groups[1].equals(req.str("dailyGoalId"))) {
            throw new StubServer.Fail(400, "planId/dailyGoalId differ from the path");
        }
        JsonElement wr = b.get("wordRecords");
        if (wr == null || !wr.isJsonArray() || wr.getAsJsonArray().size() == 0) {
            throw new StubServer.Fail(400, "wordRecords is empty");
        }
        Set<String> words = new LinkedHashSet<>();
        for (JsonObject w : g.words) words.add(text(w, "word"));
        JsonArray stored = new JsonArray();
        for (JsonElement e : wr.getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            String word = text(o, "word");
            if (!words.contains(word)) throw new StubServer.Fail(400, "not a word of this goal: " + word);
            double score = o.get("scoreDegree").getAsDouble();
            if (score < 0 || score > 1) throw new StubServer.Fail(400, "scoreDegree out of range");
            JsonObject r = new JsonObject();
            r.addProperty("id", UUID.randomUUID().toString());
            r.addProperty("word", word);
            r.addProperty("scoreDegree", score);
            stored.add(r);
        }
        double rate = b.has("correctRate") ? b.get("correctRate").getAsDouble() : -1;
        if (rate < 0 || rate > 1) throw new StubServer.Fail(400, "correctRate out of range");
        JsonObject record = new JsonObject();
        record.addProperty("id", UUID.randomUUID().toString());
        record.addProperty("planId", g.planId);
        record.addProperty("dailyGoalId", req.groups[1]);
        record.add("wordRecords", stored);
        record.addProperty("startDate", req.str("startDate"));
        record.addProperty("elapsedTime", b.has("elapsedTime") ? b.get("elapsedTime").getAsLong() : 0);
        record.addProperty("correctRate", rate);
        record.addProperty("learnPhase", b.has("learnPhase") ? b.get("learnPhase").getAsInt() : 0);
        g.records.add(record);
        return record;
    }

    private static String text(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
