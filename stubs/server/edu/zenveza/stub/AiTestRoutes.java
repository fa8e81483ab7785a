/*
 * The backend's AI-test and past-paper endpoints, in memory:
 *  - GET /evaluations: the signed-in user's AI test records, filtered by created date range, grade and subject,
 *    paged (offset is the page index the app sends, limit the page size); records are stored by addEvaluation
 *    (the knowledge-graph module, outside this code base, is what creates them).
 *  - GET /examination-papers: stored papers by subject, grade, province/city, paper type and period, newest
 *    academic year first, paged by pageNo/pageSize; papers are stored by addPaper (as the platform's admin would).
 *  - the paper files: addPaper makes a real PDF (OpenPDF) for the paper and its answers with the pages asked for,
 *    served raw by ResourceRoutes (the app downloads them with a plain OkHttp GET).
 * The share upload (resources/upLoadAndroidResource) is ResourceRoutes' too.
 */
package edu.zenveza.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class AiTestRoutes {
    private static final Map<StubServer, AiTestRoutes> BY_SERVER = Collections.synchronizedMap(new WeakHashMap<>());

    private final List<JsonObject> evaluations = new ArrayList<>();
    private final List<JsonObject> papers = new ArrayList<>();
    private final AtomicLong ids = new AtomicLong(1000);
    private final StubServer server;

    private AiTestRoutes(StubServer server) {
        this.server = server;
    }

    static void install(StubServer s) {
        AiTestRoutes r = new AiTestRoutes(s);
        BY_SERVER.put(s, r);
        s.route("GET", "/evaluations", true, r::evaluations);
        s.route("GET", "/examination-papers", true, r::papers);
    }

    /** The routes of this server (for tests and the start, which store records and papers). */
    public static AiTestRoutes of(StubServer s) {
        return BY_SERVER.get(s);
    }

    // ---------------- evaluations ----------------

    /** Stores an AI test record of the user (fields as EvaluationBean, plus "grade"); stamps id and createdDate. */
    public synchronized JsonObject addEvaluation(String userId, JsonObject record) {
        JsonObject e = record.deepCopy();
        e.addProperty("id", "ev" + ids.incrementAndGet());
        e.addProperty("userId", userId);
        if (!e.has("createdDate")) e.addProperty("createdDate", System.currentTimeMillis());
        evaluations.add(e);
        return e;
    }

    private synchronized Object evaluations(StubServer.Req req) {
        int page = intParam(req, "offset", 0);
        int limit = intParam(req, "limit", 10);
        long start = longParam(req, "createdDateStart", Long.MIN_VALUE);
        long end = longParam(req, "createdDateEnd", Long.MAX_VALUE);
        if (page < 0 || limit <= 0) throw new StubServer.Fail(400, "offset and limit must be positive");
        String grade = req.query.get("grade");
        String subject = req.query.get("subject");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject e : evaluations) {
            long created = e.get("createdDate").getAsLong();
            if (!req.userId.equals(str(e, "userId")) || created < start || created > end) continue;
            if (!empty(subject) && !subject.equals(str(e, "subject"))) continue;
            if (!empty(grade) && !grade.equals(str(e, "grade"))
                    && (str(e, "textbook") == null || !str(e, "textbook").startsWith(grade))) continue;
            found.add(e);
        }
        found.sort(Comparator.comparingLong((JsonObject e) -> e.get("createdDate").getAsLong()).reversed());
        JsonObject data = new JsonObject();
        data.add("items", slice(found, page * limit, limit));
        data.addProperty("total", found.size());
        data.addProperty("offset", page);
        data.addProperty("limit", limit);
        data.addProperty("createdDateStart", start);
        data.addProperty("createdDateEnd", end);
        return data;
    }

    // ---------------- examination papers ----------------

    /**
     * Stores a paper (fields as PapersData.PaperInfo) with a made PDF of the given pages, and, when answerPages > 0,
     * an answer PDF; sets id, url, answerUrl. Returns the stored paper.
     */
    public synchronized JsonObject addPaper(JsonObject paper, int pages, int answerPages) {
        JsonObject p = paper.deepCopy();
        long id = ids.incrementAndGet();
        p.addProperty("id", id);
        p.addProperty("url", putFile(id + ".pdf", pdf("Paper " + id, pages)));
        if (answerPages > 0) {
            p.addProperty("answerUrl", putFile(id + "-answer.pdf", pdf("Answers " + id, answerPages)));
        }
        papers.add(p);
        return p;
    }

    private synchronized Object papers(StubServer.Req req) {
        String subject = req.query.get("subject");
        if (empty(subject)) throw new StubServer.Fail(400, "subject is required");
        int pageNo = intParam(req, "pageNo", 1);
        int pageSize = intParam(req, "pageSize", 20);
        if (pageNo < 1 || pageSize <= 0) throw new StubServer.Fail(400, "pageNo and pageSize must be positive");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject p : papers) {
            if (!subject.equals(str(p, "subject"))) continue;
            if (!matches(req, "grade", p) || !matches(req, "province", p) || !matches(req, "city", p)
                    || !matches(req, "examinationPaperType", p) || !matches(req, "period", p)) continue;
            found.add(p);
        }
        found.sort(Comparator.comparingInt((JsonObject p) -> p.has("academicYear") ? p.get("academicYear").getAsInt() : 0)
                .reversed());
        JsonObject data = new JsonObject();
        data.addProperty("count", found.size());
        data.addProperty("pageNo", pageNo);
        data.addProperty("pageSize", pageSize);
        data.addProperty("result", "success");
        data.add("records", slice(found, (pageNo - 1) * pageSize, pageSize));
        return data;
    }

    /** A filter given in the query holds when the paper has no such field or the same value. */
    private static boolean matches(StubServer.Req req, String name, JsonObject p) {
        String want = req.query.get(name);
        String have = str(p, name);
        return empty(want) || empty(have) || want.equals(have);
    }

    // ---------------- files ----------------

    /** Keeps the file and gives its address. */
    private String putFile(String name, byte[] bytes) {
        return server.resources.serve("paper-" + name, name, bytes);
    }

    /** A real PDF with the given number of pages, each naming the document and the page. */
    static byte[] pdf(String title, int pages) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document doc = new Document();
        PdfWriter.getInstance(doc, out);
        doc.open();
        for (int i = 1; i <= pages; i++) {
            if (i > 1) doc.newPage();
            doc.add(new Paragraph(title + " - page " + i + " of " + pages));
        }
        doc.close();
        return out.toByteArray();
    }

    // ---------------- helpers ----------------

    private static JsonArray slice(List<JsonObject> list, int from, int count) {
        JsonArray a = new JsonArray();
        for (int i = Math.max(0, from); i < Math.min(list.size(), from + count); i++) a.add(list.get(i));
        return a;
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static int intParam(StubServer.Req req, String name, int def) {
        return (int) longParam(req, name, def);
    }

    private static long longParam(StubServer.Req req, String name, long def) {
        String v = req.query.get(name);
        if (empty(v)) return def;
        try {
            return Long.parseLong(v);
        } catch (NumberFormatException e) {
            throw new StubServer.Fail(400, name + " must be a number");
        }
    }
}
