package edu.zenveza.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Error-book print side: correction history, analogy print history and the html-to-png stand-in. */
public class ErrorPrintRoutes {
    /** Correction records (study-history): userid, discipline, suitesessionid, originalimgpaths, ... */
    public final List<JsonObject> studyHistory = new ArrayList<>();
    /** Analogy print records: owner, period, time (ms) and the exerciseInfo the app shows. */
    public final List<JsonObject> analogyPrints = new ArrayList<>();

    private static final Map<StubServer, ErrorPrintRoutes> BY_SERVER = java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

    public static ErrorPrintRoutes get(StubServer s) {
        return BY_SERVER.get(s);
    }

    static void install(StubServer s) {
        ErrorPrintRoutes r = new ErrorPrintRoutes();
        BY_SERVER.put(s, r);
        s.route("GET", "/study-history", true, r::history);
        s.route("DELETE", "/study-history", true, r::deleteHistory);
        s.route("POST", "/analogy-history", true, r::analogyHistory);
        s.route("POST", "/html2png-url", true, r::html2png);
        s.route("POST", "/wrong-books/erase-handwrite", true, r::erase);
        s.route("POST", "/wrong-books/analogy", true, r::analogy);
        s.route("GET", "/exercises/([^/]+)\\.html", false, r::page);
        s.route("GET", "/print-images/(\\d+)\\.png", false, r::image);
        r.server = s;
    }

    private StubServer server;
    /** Images made by the stand-ins (erased pictures, rendered pages), served at print-images/{index}.png. */
    private final List<byte[]> images = new ArrayList<>();

    private synchronized String keep(byte[] png) {
        images.add(png);
        return server.baseUrl() + StubServer.PREFIX + "/print-images/" + (images.size() - 1) + ".png";
    }

    private synchronized Object image(StubServer.Req req) {
        int i = Integer.parseInt(req.groups[0]);
        if (i >= images.size()) throw new StubServer.Fail(404, "no such image");
        return images.get(i);
    }

    /** Stand-in for the handwriting eraser: each image comes back as sent. */
    private Object erase(StubServer.Req req) {
        JsonArray urls = req.body.getAsJsonArray("urls");
        if (urls == null || urls.isEmpty()) throw new StubServer.Fail(400, "urls is required");
        JsonArray out = new JsonArray();
        for (JsonElement e : urls) {
            String u = e.getAsString();
            out.add(!u.startsWith("data:") ? u : keep(java.util.Base64.getDecoder().decode(u.substring(u.indexOf(',') + 1))));
        }
        JsonObject data = new JsonObject();
        data.add("resulturls", out);
        return data;
    }

    /** Analogy questions: the user's other stored questions of the same subject and knowledge point; each is kept as a print record. */
    private Object analogy(StubServer.Req req) {
        String subject = req.str("subject");
        ErrorBookRoutes book = ErrorBookRoutes.get(server);
        JsonArray out = new JsonArray();
        long now = System.currentTimeMillis();
        for (JsonElement e : req.body.getAsJsonArray("wrongbooklist")) {
            JsonObject w = e.getAsJsonObject();
            String id = w.get("id").getAsString(), km = w.get("knowledgemodule").getAsString();
            JsonArray exercises = new JsonArray();
            for (ErrorBookRoutes.Question q : book.of(req.userId)) {
                if (q.id.equals(id) || !q.subject.equals(subject) || !km.equals(q.labels.getOrDefault("knowledgemodule", ""))) continue;
                JsonObject ex = new JsonObject();
                ex.addProperty("procedureNo", "P000" + q.id + "00000000".substring(Math.min(8, q.id.length())));
                ex.addProperty("topictype", q.labels.getOrDefault("topictype", w.get("topictype").getAsString()));
                ex.addProperty("textkey", "");
                ex.addProperty("image", q.img);
                ex.addProperty("html", server.baseUrl() + StubServer.PREFIX + "/exercises/" + q.id + ".html");
                ex.addProperty("difficultlevel", q.labels.getOrDefault("difficultlevel", ""));
                exercises.add(ex);
                JsonObject info = ex.deepCopy();
                info.addProperty("subject", subject);
                info.addProperty("grade", "");
                info.addProperty("updatetime", now);
                JsonObject record = new JsonObject();
                record.addProperty("owner", req.userId);
                record.addProperty("time", now);
                record.add("exerciseInfo", info);
                JsonObject procedure = new JsonObject();
                procedure.addProperty("answerurl", q.answerImg == null ? "" : q.answerImg);
                record.add("procedureJson", procedure);
                synchronized (this) {
                    analogyPrints.add(record);
                }
            }
            JsonObject item = new JsonObject();
            item.addProperty("id", id);
            item.add("exercises", exercises);
            out.add(item);
        }
        JsonObject data = new JsonObject();
        data.add("data", out);
        return data;
    }

    /** The page of a stored question, as the analogy html links point to it. */
    private Object page(StubServer.Req req) {
        for (ErrorBookRoutes.Question q : ErrorBookRoutes.get(server).questions) {
            if (q.id.equals(req.groups[0])) {
                return ("<html><body><p>" + q.subject + " " + q.id + "</p><img src=\"" + q.img + "\"/></body></html>").getBytes(java.nio.charset.StandardCharsets.UTF_8);
            }
        }
        throw new StubServer.Fail(404, "no such exercise");
    }

    private synchronized Object history(StubServer.Req req) {
        String discipline = req.query.get("discipline");
        JsonArray results = new JsonArray();
        for (JsonObject o : studyHistory) {
            if (o.get("userid").getAsString().equals(req.userId)
                    && (discipline == null || discipline.equals(o.get("discipline").getAsString()))) results.add(o);
        }
        JsonObject data = new JsonObject();
        data.add("results", results);
        return data;
    }

    private synchronized Object deleteHistory(StubServer.Req req) {
        JsonElement ids = req.body.get("suitesessionid");
        if (ids == null || !ids.isJsonArray() || ids.getAsJsonArray().isEmpty()) throw new StubServer.Fail(400, "suitesessionid is required");
        List<String> gone = new ArrayList<>();
        for (JsonElement e : ids.getAsJsonArray()) gone.add(e.getAsString());
        studyHistory.removeIf(o -> o.get("userid").getAsString().equals(req.userId) && gone.contains(o.get("suitesessionid").getAsString()));
        return null;
    }

    private synchronized Object analogyHistory(StubServer.Req req) {
        String subject = req.str("subject");
        long start = req.body.get("startTime").getAsLong(), end = req.body.get("endTime").getAsLong();
        int page = req.body.get("pageNo").getAsInt(), size = req.body.get("pageSize").getAsInt();
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject o : analogyPrints) {
            long t = o.get("time").getAsLong();
            if (o.get("owner").getAsString().equals(req.userId) && subject != null
                    && subject.equals(o.getAsJsonObject("exerciseInfo").get("subject").getAsString())
                    && (start <= 0 || t >= start) && (end <= 0 || t <= end)) mine.add(o);
        }
        JsonArray records = new JsonArray();
        for (int i = page * size; i < Math.min(mine.size(), (page + 1) * size); i++) records.add(mine.get(i));
        JsonObject data = new JsonObject();
        data.addProperty("count", mine.size());
        data.add("records", records);
        return data;
    }

    /** Stand-in for the renderer: each page becomes a PNG of its text, as a data URL. */
    private Object html2png(StubServer.Req req) {
        JsonArray out = new JsonArray();
        for (JsonElement e : req.body.getAsJsonArray("urls")) {
            String text = e.getAsString().replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
            java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(400, 60, java.awt.image.BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = img.createGraphics();
            g.setColor(java.awt.Color.WHITE);
            g.fillRect(0, 0, 400, 60);
            g.setColor(java.awt.Color.BLACK);
            g.drawString(text, 4, 30);
            g.dispose();
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            try {
                javax.imageio.ImageIO.write(img, "png", bytes);
            } catch (java.io.IOException ex) {
                throw new StubServer.Fail(500, ex.getMessage());
            }
            JsonObject o = new JsonObject();
            o.addProperty("url", e.getAsString());
            o.addProperty("imgUrl", keep(bytes.toByteArray()));
            out.add(o);
        }
        return out;
    }
}
