/*
 * Stand-in for the backend's vocabulary tests: an evaluation is made from the chosen textbooks (the earlier
 * versions whole, the current one up to the chosen unit), its chapters each ask three of their words with three
 * other meanings as options, and the answers sent back are stored as the evaluation's record with the counts of
 * right and not-right answers, the correct rate and the vocabulary estimated from them. Also the resource upload
 * (multipart "file"), whose answer is the stored file's URL. Words and textbooks come from WordPlanRoutes.
 */
package edu.zenveza.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class VocabTestRoutes {
    private static final Map<StubServer, VocabTestRoutes> BY_SERVER = new ConcurrentHashMap<>();

    /** Evaluation id -> evaluation (VocabularyEvaluation fields; "latestRecord" once answered). */
    public final Map<String, JsonObject> evaluations = new LinkedHashMap<>();
    /** Evaluation id -> its chapters (VocabularyEvaluationChapter fields, with the words asked). */
    public final Map<String, List<JsonObject>> chapters = new LinkedHashMap<>();
    /** Resource id -> the bytes uploaded. */
    private final StubServer server;
    private final Random random = new Random();

    public static VocabTestRoutes of(StubServer s) {
        return BY_SERVER.get(s);
    }

    VocabTestRoutes(StubServer s) {
        server = s;
    }

    static void install(StubServer s) {
        VocabTestRoutes v = new VocabTestRoutes(s);
        BY_SERVER.put(s, v);
        s.route("POST", "/vocab-evaluations", true, v::create);
        s.route("GET", "/vocab-evaluations", true, v::list);
        s.route("GET", "/vocab-evaluations/([^/]+)", true, v::evaluation);
        s.route("GET", "/vocab-evaluations/([^/]+)/chapters", true, r -> v.chapters.get(v.evaluation(r).get("id").getAsString()));
        s.route("POST", "/vocab-evaluations/([^/]+)/records", true, v::record);
    }

    synchronized JsonObject create(StubServer.Req r) {
        WordPlanRoutes book = WordPlanRoutes.of(server);
        List<String> types = WordPlanRoutes.strings(r.body.get("previousTypeNames"));
        List<String> units = WordPlanRoutes.strings(r.body.get("chapters"));
        String grade = r.str("grade");
        if (types.isEmpty() || grade == null || grade.isEmpty()) throw new StubServer.Fail(400, "textbook and grade are required");
        String id = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
        List<JsonObject> list = new ArrayList<>();
        for (int t = 0; t < types.size(); t++) {
            JsonObject tb = null;
            for (JsonElement e : book.textbooks) if (e.getAsJsonObject().get("typename").getAsString().equals(types.get(t))) tb = e.getAsJsonObject();
            if (tb == null) throw new StubServer.Fail(400, "unknown textbook: " + types.get(t));
            boolean current = t == types.size() - 1, found = false, end = false;
            for (JsonElement g : tb.getAsJsonArray("grades")) {
                String gname = g.getAsJsonObject().get("name").getAsString();
                if (current && found && (units.isEmpty() ? !gname.equals(grade) : end)) break;
                for (JsonElement c : g.getAsJsonObject().getAsJsonArray("chapters")) {
                    String uri = c.getAsJsonObject().get("uri").getAsString();
                    if (current && end) break;
                    list.add(chapter(id, list.size(), uri, gname, book));
                    if (current && units.contains(uri)) end = true;
                }
                if (gname.equals(grade)) found = true;
            }
            if (current && (!found || (!units.isEmpty() && !end))) throw new StubServer.Fail(400, "grade or unit not in the textbook");
        }
        JsonObject ev = new JsonObject();
        for (String k : new String[]{"name", "pressName", "grade", "lastEnglishTestScore", "lastEnglishTestTotal"}) {
            if (r.body.has(k) && !r.body.get(k).isJsonNull()) ev.addProperty(k, r.body.get(k).getAsString());
        }
        ev.addProperty("id", id);
        ev.addProperty("objectId", id);
        ev.addProperty("creator", r.userId);
        ev.addProperty("owner", r.userId);
        ev.addProperty("createDate", WordPlanRoutes.now());
        ev.addProperty("updateDate", WordPlanRoutes.now());
        ev.add("chapters", r.body.getAsJsonArray("chapters").deepCopy());
        ev.add("previousTypeNames", r.body.getAsJsonArray("previousTypeNames").deepCopy());
        evaluations.put(id, ev);
        chapters.put(id, list);
        return ev;
    }

    /** A chapter of the test: three of its words, each with three other meanings. */
    private JsonObject chapter(String evaluationId, int order, String uri, String grade, WordPlanRoutes book) {
        List<JsonObject> all = new ArrayList<>(book.chapterWords.get(uri));
        Collections.shuffle(all, random);
        List<JsonObject> pool = new ArrayList<>(book.words.values());
        JsonArray words = new JsonArray();
        for (JsonObject w : all.subList(0, Math.min(3, all.size()))) {
            Collections.shuffle(pool, random);
            JsonArray options = new JsonArray();
            List<String> meanings = new ArrayList<>();
            meanings.add(w.get("inChinese").getAsString());
            for (JsonObject o : pool) {
                if (options.size() == 3) break;
                if (meanings.contains(o.get("inChinese").getAsString())) continue;
                meanings.add(o.get("inChinese").getAsString());
                options.add(o);
            }
            JsonObject q = new JsonObject();
            q.add("word", WordLearnRoutes.withAudio(server, w));
            q.add("optionWords", options);
            words.add(q);
        }
        JsonObject c = new JsonObject();
        c.addProperty("id", evaluationId + "-" + order);
        c.addProperty("order", order);
        c.addProperty("chapter", uri);
        c.addProperty("evaluationId", evaluationId);
        c.addProperty("chapterWords", book.chapterWords.get(uri).size());
        c.addProperty("grade", grade);
        c.addProperty("createDate", WordPlanRoutes.now());
        c.addProperty("updateDate", WordPlanRoutes.now());
        c.add("words", words);
        return c;
    }

    synchronized List<JsonObject> list(StubServer.Req r) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject ev : evaluations.values()) if (ev.get("owner").getAsString().equals(r.userId)) out.add(0, ev);
        return out;
    }

    /** The caller's evaluation named by the first path group. */
    synchronized JsonObject evaluation(StubServer.Req r) {
        JsonObject ev = evaluations.get(r.groups[0]);
        if (ev == null || !ev.get("owner").getAsString().equals(r.userId)) throw new StubServer.Fail(404, "evaluation not found");
        return ev;
    }

    /**
     * Stores the answers: every word must be one the chapter asked. Right = scoreDegree 1; the others (a wrong
     * meaning or "不认识", both sent as 0) are not right. Vocabulary: the words of each run of chapters up to a
     * tested chapter, times that chapter's right answers out of three.
     */
    synchronized JsonObject record(StubServer.Req r) {
        JsonObject ev = evaluation(r);
        String id = ev.get("id").getAsString();
        JsonArray sent = r.body.has("wordRecords") ? r.body.getAsJsonArray("wordRecords") : new JsonArray();
        if (sent.size() == 0) throw new StubServer.Fail(400, "wordRecords must not be empty");
        List<JsonObject> list = chapters.get(id);
        Map<String, Integer> rightByChapter = new LinkedHashMap<>();
        int right = 0;
        for (JsonElement e : sent) {
            JsonObject w = e.getAsJsonObject();
            String chapter = w.has("chapter") ? w.get("chapter").getAsString() : "";
            boolean asked = false;
            for (JsonObject c : list) {
                if (!c.get("chapter").getAsString().equals(chapter)) continue;
                for (JsonElement q : c.getAsJsonArray("words")) {
                    asked |= q.getAsJsonObject().getAsJsonObject("word").get("word").getAsString().equals(w.get("word").getAsString());
                }
            }
            if (!asked) throw new StubServer.Fail(400, "word not asked in this test: " + w.get("word").getAsString());
            boolean ok = w.get("scoreDegree").getAsDouble() == 1.0;
            if (ok) right++;
            rightByChapter.merge(chapter, ok ? 1 : 0, Integer::sum);
        }
        double vocabulary = 0;
        int run = 0;
        for (JsonObject c : list) {
            run += c.get("chapterWords").getAsInt();
            Integer ok = rightByChapter.get(c.get("chapter").getAsString());
            if (ok == null) continue;
            vocabulary += run * ok / 3.0;
            run = 0;
        }
        JsonObject rec = new JsonObject();
        String recordId = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
        rec.addProperty("id", recordId);
        rec.addProperty("objectId", recordId);
        rec.addProperty("evaluationId", id);
        rec.addProperty("owner", r.userId);
        rec.addProperty("createDate", WordPlanRoutes.now());
        rec.addProperty("updateDate", WordPlanRoutes.now());
        rec.addProperty("grade", ev.has("grade") ? ev.get("grade").getAsString() : null);
        rec.addProperty("pressName", ev.has("pressName") ? ev.get("pressName").getAsString() : null);
        for (String k : new String[]{"lowerChapter", "upperChapter", "startDate"}) {
            if (r.body.has(k) && !r.body.get(k).isJsonNull()) rec.addProperty(k, r.body.get(k).getAsString());
        }
        rec.addProperty("elapsedTime", r.body.has("elapsedTime") ? r.body.get("elapsedTime").getAsLong() : 0);
        rec.addProperty("rightCount", right);
        rec.addProperty("wrongCount", sent.size() - right);
        rec.addProperty("correctRate", right / (double) sent.size());
        rec.addProperty("vocabulary", (int) Math.ceil(vocabulary));
        rec.add("wordRecords", sent.deepCopy());
        rec.add("gradeVocabularies", r.body.has("gradeVocabularies") ? r.body.getAsJsonArray("gradeVocabularies").deepCopy() : new JsonArray());
        ev.add("latestRecord", rec);
        ev.addProperty("updateDate", WordPlanRoutes.now());
        return rec;
    }
}
