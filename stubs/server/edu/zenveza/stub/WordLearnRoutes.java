/*
 * Stand-in endpoints of the word-learning screens (learning cards, the matching game, the daily report):
 * the words of a daily goal, wrong meanings for the matching game, the game's answer records and the words'
 * pronunciations (the report's PDF upload is ResourceRoutes').
 * The goals are the plans' daily goals that WordPlanRoutes keeps (the app makes them with PATCH daily-goals); a record
 * is kept on its goal, newest last, where the goal lists hand it back as latestRecord/oldestRecord.
 * Speech is not rebuilt: a word's pronunciation is a silent WAV as long as the word (60 ms a letter).
 */
package edu.zenveza.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class WordLearnRoutes {
    private static final String[] ACCENTS = {"femaleAmericanAccent", "maleAmericanAccent", "femaleBritishAccent", "maleBritishAccent"};
    private final StubServer server;

    private WordLearnRoutes(StubServer server) {
        this.server = server;
    }

    static void install(StubServer s) {
        WordLearnRoutes r = new WordLearnRoutes(s);
        s.route("GET", "/word-learning-plans/([^/]+)/daily-goals/([^/]+)/words", true, r::words);
        s.route("GET", "/word-learning-plans/([^/]+)/daily-goals/([^/]+)/select-chinese-words/(\\d+)", true, r::wrongMeanings);
        s.route("POST", "/word-learning-plans/([^/]+)/daily-goals/([^/]+)/records", true, r::addRecord);
        s.route("GET", "/word-audio/([^/]+)/(\\w+)\\.wav", false, r::audio);
    }

    /** A copy of the word's record with the addresses of its pronunciations on this server. */
    static JsonObject withAudio(StubServer s, JsonObject word) {
        JsonObject o = word.deepCopy();
        String w = URLEncoder.encode(o.get("word").getAsString(), StandardCharsets.UTF_8).replace("+", "%20");
        for (String accent : ACCENTS) o.addProperty(accent, s.baseUrl() + StubServer.PREFIX + "/word-audio/" + w + "/" + accent + ".wav");
        return o;
    }

    private Object words(StubServer.Req req) {
        WordPlanRoutes book = WordPlanRoutes.of(server);
        synchronized (book) {
            List<JsonObject> out = new ArrayList<>();
            for (String w : WordPlanRoutes.strings(book.goal(req).get("words"))) out.add(withAudio(server, book.words.get(w)));
            return out;
        }
    }

    /** Meanings of other words of the word book (none of this goal's), as many as asked for, picked at random. */
    private Object wrongMeanings(StubServer.Req req) {
        WordPlanRoutes book = WordPlanRoutes.of(server);
        synchronized (book) {
            Set<String> own = new LinkedHashSet<>();
            for (String w : WordPlanRoutes.strings(book.goal(req).get("words"))) own.add(book.words.get(w).get("inChinese").getAsString());
            Set<String> others = new LinkedHashSet<>();
            for (JsonObject w : book.words.values()) {
                if (!own.contains(w.get("inChinese").getAsString())) others.add(w.get("inChinese").getAsString());
            }
            List<String> pick = new ArrayList<>(others);
            Collections.shuffle(pick);
            return pick.subList(0, Math.min(Integer.parseInt(req.groups[2]), pick.size()));
        }
    }

    /**
     * Stores a matching round's answers on the goal: each answered word must be one of the goal's, the rate must agree.
     * A learning round (learnPhase 1) with every word right uses up one of a new-word goal's remaining learning times.
     */
    private Object addRecord(StubServer.Req req) {
        WordPlanRoutes book = WordPlanRoutes.of(server);
        synchronized (book) {
            JsonObject g = book.goal(req);
            JsonObject b = req.body;
            if (!req.groups[0].equals(req.str("planId")) || !req.groups[1].equals(req.str("dailyGoalId"))) {
                throw new StubServer.Fail(400, "planId/dailyGoalId differ from the path");
            }
            JsonElement wr = b.get("wordRecords");
            if (wr == null || !wr.isJsonArray() || wr.getAsJsonArray().size() == 0) {
                throw new StubServer.Fail(400, "wordRecords is empty");
            }
            List<String> words = WordPlanRoutes.strings(g.get("words"));
            JsonArray stored = new JsonArray();
            boolean allRight = true;
            for (JsonElement e : wr.getAsJsonArray()) {
                JsonObject o = e.getAsJsonObject();
                String word = o.has("word") ? o.get("word").getAsString() : null;
                if (!words.contains(word)) throw new StubServer.Fail(400, "not a word of this goal: " + word);
                double score = o.get("scoreDegree").getAsDouble();
                if (score < 0 || score > 1) throw new StubServer.Fail(400, "scoreDegree out of range");
                allRight &= score == 1;
                JsonObject r = new JsonObject();
                r.addProperty("id", UUID.randomUUID().toString());
                r.addProperty("word", word);
                r.addProperty("scoreDegree", score);
                stored.add(r);
            }
            double rate = b.has("correctRate") ? b.get("correctRate").getAsDouble() : -1;
            if (rate < 0 || rate > 1) throw new StubServer.Fail(400, "correctRate out of range");
            int phase = b.has("learnPhase") ? b.get("learnPhase").getAsInt() : 0;
            JsonObject record = new JsonObject();
            record.addProperty("id", UUID.randomUUID().toString());
            record.addProperty("planId", req.groups[0]);
            record.addProperty("dailyGoalId", req.groups[1]);
            record.add("wordRecords", stored);
            record.addProperty("startDate", req.str("startDate"));
            record.addProperty("elapsedTime", b.has("elapsedTime") ? b.get("elapsedTime").getAsLong() : 0);
            record.addProperty("correctRate", rate);
            record.addProperty("learnPhase", phase);
            g.getAsJsonArray("records").add(record);
            int left = g.get("remainingLearningTimes").getAsInt();
            if (g.get("type").getAsInt() == 0 && phase == 1 && allRight && left > 0) g.addProperty("remainingLearningTimes", left - 1);
            g.addProperty("updateDate", WordPlanRoutes.now());
            return record;
        }
    }

    private Object audio(StubServer.Req req) {
        if (!WordPlanRoutes.of(server).words.containsKey(req.groups[0]) || !List.of(ACCENTS).contains(req.groups[1])) {
            throw new StubServer.Fail(404, "no such pronunciation");
        }
        return VoiceRoutes.wav(new byte[8000 * 60 / 1000 * req.groups[0].length() * 2], 8000);
    }
}
