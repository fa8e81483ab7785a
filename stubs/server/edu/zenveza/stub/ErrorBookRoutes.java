/*
 * The error book's endpoints of the backend stand-in: each user's wrong questions (a few per subject to start with,
 * each with a small image served at an address by ResourceRoutes, an entry time and, for some, the stored answer steps),
 * the label sets (common ones per subject plus the user's own), tying labels to new questions, the list with its
 * subject / entry-time / label filters, deleting a selection, and the time-on-page records.
 */
package edu.zenveza.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;

public class ErrorBookRoutes {
    static final String[] SUBJECTS = {"math", "english", "chinese", "physics", "chemistry"};
    static final String[] CATEGORIES = {"topictype", "errorsource", "errorreason", "mastery", "difficultlevel", "knowledgemodule"};
    static final String[][] COMMON = {{"选择题", "填空题", "解答题"}, {"课堂练习", "课后作业", "单元测试"},
            {"概念不清", "审题错误", "计算错误"}, {"未掌握", "基本掌握", "已掌握"}, {"容易", "中等", "困难"},
            {"基础知识", "综合应用"}};
    static final long DAY = 24 * 3600 * 1000L;

    /** A wrong question; labels by category (errorsource, knowledgemodule, ...). */
    public static class Question {
        public String id, owner, subject, img, exerciseId, suiteSessionId = "";
        public long created;
        public final Map<String, String> labels = new LinkedHashMap<>();
        public final List<String> steps = new ArrayList<>();
        public String answerImg;
    }

    /** A label the user added (common ones are not stored). */
    public static class Label {
        public String key, owner, subject, category, name;
    }

    public final List<Question> questions = new ArrayList<>();
    public final List<Label> labels = new ArrayList<>();
    /** Time-on-page records as sent (POST learning-situation/record), with the user id added. */
    public final List<JsonObject> records = new ArrayList<>();
    private final java.util.Set<String> seeded = new java.util.HashSet<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final AtomicInteger images = new AtomicInteger();
    private StubServer server;

    private static final Map<StubServer, ErrorBookRoutes> BY_SERVER = java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

    /** The error-book state of a server. */
    public static ErrorBookRoutes get(StubServer s) {
        return BY_SERVER.get(s);
    }

    static void install(StubServer s) {
        ErrorBookRoutes r = new ErrorBookRoutes();
        r.server = s;
        BY_SERVER.put(s, r);
        s.route("GET", "/wrong-books", true, r::list);
        s.route("DELETE", "/wrong-books", true, r::delete);
        s.route("POST", "/wrong-books/tie", true, r::tie);
        s.route("GET", "/wrong-books/([^/]+)/([^/]+)/procedure", true, r::procedure);
        s.route("POST", "/labels/data", true, r::labelData);
        s.route("POST", "/labels/add", true, r::addLabel);
        s.route("POST", "/labels/delete", true, r::deleteLabel);
        s.route("POST", "/learning-situation/record", true, r::record);
    }

    /** The user's questions, after giving a new user four per subject (entered today, 3, 20 and 60 days ago). */
    public synchronized List<Question> of(String user) {
        if (seeded.add(user)) {
            long now = System.currentTimeMillis();
            long[] ages = {3600 * 1000L, 3 * DAY, 20 * DAY, 60 * DAY};
            int n = 0;
            for (String subject : SUBJECTS) {
                for (int i = 0; i < ages.length; i++, n++) {
                    Question q = add(user, subject, image(png(new Color(40 * n % 256, 90 + 9 * i, 200 - 7 * n % 120))));
                    q.created = now - ages[i];
                    q.labels.put("errorsource", COMMON[1][i % 3]);
                    if (i < 2) {
                        q.exerciseId = "ex-" + q.id;
                        q.steps.add("第一步：读题，列出已知条件");
                        q.steps.add("第二步：代入公式求解");
                        q.answerImg = image(png(Color.WHITE));
                    }
                }
            }
        }
        List<Question> mine = new ArrayList<>();
        for (Question q : questions) if (q.owner.equals(user)) mine.add(q);
        return mine;
    }

    private Question add(String user, String subject, String img) {
        Question q = new Question();
        q.id = "wb" + ids.incrementAndGet();
        q.owner = user;
        q.subject = subject;
        q.img = img;
        q.created = System.currentTimeMillis();
        questions.add(q);
        return q;
    }

    private synchronized Object list(StubServer.Req req) {
        String subject = req.query.get("subject");
        String time = req.query.getOrDefault("addTime", "");
        long since = switch (time) {
            case "day" -> startOfToday();
            case "week" -> System.currentTimeMillis() - 7 * DAY;
            case "month" -> System.currentTimeMillis() - 30 * DAY;
            case "" -> 0;
            default -> throw new StubServer.Fail(400, "addTime must be day, week or month");
        };
        List<Question> found = new ArrayList<>();
        for (Question q : of(req.userId)) {
            if (subject != null && !subject.isEmpty() && !subject.equals(q.subject)) continue;
            if (q.created < since) continue;
            boolean match = true;
            for (Map.Entry<String, String> f : req.query.entrySet()) {
                String key = f.getKey().toLowerCase();
                if (List.of("page", "size", "subject", "period", "addtime").contains(key) || f.getValue().isEmpty()) continue;
                if (!f.getValue().equals(q.labels.get(key))) match = false;
            }
            if (match) found.add(q);
        }
        found.sort((a, b) -> Long.compare(b.created, a.created));
        int page = Integer.parseInt(req.query.getOrDefault("page", "0"));
        int size = Integer.parseInt(req.query.getOrDefault("size", "20"));
        if (page < 0 || size <= 0) throw new StubServer.Fail(400, "bad page or size");
        JsonArray items = new JsonArray();
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        for (int i = page * size; i < Math.min(found.size(), (page + 1) * size); i++) {
            Question q = found.get(i);
            JsonObject o = new JsonObject();
            o.addProperty("id", q.id);
            o.addProperty("subject", q.subject);
            o.addProperty("imgPath", q.img);
            o.addProperty("suiteSessionId", q.suiteSessionId);
            o.addProperty("sectionIndex", "0");
            o.addProperty("sourceExerciseId", q.exerciseId == null ? "" : q.exerciseId);
            o.addProperty("createTime", fmt.format(new Date(q.created)));
            o.addProperty("errorSource", q.labels.get("errorsource"));
            o.addProperty("errorReason", q.labels.get("errorreason"));
            o.addProperty("knowledgeModule", q.labels.get("knowledgemodule"));
            o.addProperty("mastery", q.labels.get("mastery"));
            o.addProperty("topicType", q.labels.get("topictype"));
            items.add(o);
        }
        JsonObject data = new JsonObject();
        data.add("items", items);
        data.addProperty("total", found.size());
        data.addProperty("page", page);
        data.addProperty("size", size);
        return data;
    }

    private synchronized Object delete(StubServer.Req req) {
        JsonArray ids = req.body.has("ids") ? req.body.getAsJsonArray("ids") : new JsonArray();
        if (ids.isEmpty()) throw new StubServer.Fail(400, "ids required");
        List<Question> mine = of(req.userId);
        int n = 0;
        for (JsonElement id : ids) {
            for (Question q : mine) {
                if (q.id.equals(id.getAsString()) && questions.remove(q)) n++;
            }
        }
        if (n == 0) throw new StubServer.Fail(404, "wrong book not found");
        JsonObject data = new JsonObject();
        data.addProperty("deleted", n);
        return data;
    }

    /** New questions from the images sent, each with the labels its entry carries. */
    private synchronized Object tie(StubServer.Req req) {
        String student = req.str("studentuserid");
        if (student != null && !student.equals(req.userId)) throw new StubServer.Fail(403, "无权为该学生添加错题");
        String subject = req.str("subject");
        if (subject == null || subject.isEmpty()) throw new StubServer.Fail(400, "subject required");
        JsonArray books = req.body.has("wrongbooks") ? req.body.getAsJsonArray("wrongbooks") : new JsonArray();
        if (books.isEmpty()) throw new StubServer.Fail(400, "wrongbooks required");
        of(req.userId);
        JsonArray result = new JsonArray();
        for (JsonElement e : books) {
            JsonObject b = e.getAsJsonObject();
            String base64 = b.has("base64") ? b.get("base64").getAsString() : "";
            if (base64.isEmpty()) throw new StubServer.Fail(400, "image required");
            Question q = add(req.userId, subject, image(Base64.getDecoder().decode(base64.substring(base64.indexOf(',') + 1))));
            q.suiteSessionId = b.has("suitesessionid") && !b.get("suitesessionid").isJsonNull() ? b.get("suitesessionid").getAsString() : "";
            for (String c : CATEGORIES) {
                if (b.has(c) && !b.get(c).getAsString().isEmpty()) q.labels.put(c, b.get(c).getAsString());
            }
            result.add(q.id);
        }
        JsonObject data = new JsonObject();
        data.add("result", result);
        return data;
    }

    private synchronized Object procedure(StubServer.Req req) {
        for (Question q : of(req.userId)) {
            if (q.id.equals(req.groups[0]) && req.groups[1].equals(q.exerciseId) && q.answerImg != null) {
                JsonObject data = new JsonObject();
                data.addProperty("answerurl", q.answerImg);
                JsonArray steps = new JsonArray();
                q.steps.forEach(steps::add);
                data.add("steps", steps);
                return data;
            }
        }
        throw new StubServer.Fail(404, "no answer for this question");
    }

    private synchronized Object labelData(StubServer.Req req) {
        String subject = req.str("subject");
        if (subject == null || subject.isEmpty()) throw new StubServer.Fail(400, "subject required");
        JsonArray result = new JsonArray();
        for (int c = 0; c < CATEGORIES.length; c++) {
            JsonArray items = new JsonArray();
            for (int i = 0; i < COMMON[c].length; i++) items.add(item(subject + "_" + CATEGORIES[c] + "_" + (i + 1), COMMON[c][i], CATEGORIES[c]));
            for (Label l : labels) {
                if (l.owner.equals(req.userId) && l.subject.equals(subject) && l.category.equals(CATEGORIES[c])) items.add(item(l.key, l.name, l.category));
            }
            JsonObject group = new JsonObject();
            group.addProperty("gradeName", CATEGORIES[c]);
            group.add("items", items);
            result.add(group);
        }
        JsonObject data = new JsonObject();
        data.add("result", result);
        return data;
    }

    private static JsonObject item(String key, String value, String label) {
        JsonObject o = new JsonObject();
        o.addProperty("key", key);
        o.addProperty("value", value);
        o.addProperty("label", label);
        return o;
    }

    private synchronized Object addLabel(StubServer.Req req) {
        String name = req.str("labelname"), category = req.str("typename"), subject = req.str("subject");
        if (name == null || !name.matches("[a-zA-Z0-9\u4E00-\u9FA5]{1,32}")) throw new StubServer.Fail(400, "标签名不合法");
        int c = List.of(CATEGORIES).indexOf(category);
        if (c < 0 || subject == null) throw new StubServer.Fail(400, "unknown label type");
        boolean taken = List.of(COMMON[c]).contains(name);
        for (Label l : labels) {
            taken |= l.owner.equals(req.userId) && l.subject.equals(subject) && l.category.equals(category) && l.name.equals(name);
        }
        if (taken) throw new StubServer.Fail(409, "已有相同标签");
        Label l = new Label();
        l.key = "label-" + ids.incrementAndGet();
        l.owner = req.userId;
        l.subject = subject;
        l.category = category;
        l.name = name;
        labels.add(l);
        JsonObject data = new JsonObject();
        data.addProperty("id", l.key);
        return data;
    }

    /** Deletes the user's own labels and unties them from the user's questions. */
    private synchronized Object deleteLabel(StubServer.Req req) {
        JsonArray keys = req.body.has("id") ? req.body.getAsJsonArray("id") : new JsonArray();
        if (keys.isEmpty()) throw new StubServer.Fail(400, "id required");
        for (JsonElement k : keys) {
            Label found = null;
            for (Label l : labels) if (l.key.equals(k.getAsString()) && l.owner.equals(req.userId)) found = l;
            if (found == null) throw new StubServer.Fail(404, "label not found or not yours");
            labels.remove(found);
            for (Question q : of(req.userId)) {
                if (q.subject.equals(found.subject) && found.name.equals(q.labels.get(found.category))) q.labels.remove(found.category);
            }
        }
        return new JsonObject();
    }

    private synchronized Object record(StubServer.Req req) {
        if (!req.body.has("wrongbookduration") && !req.body.has("correctduration")) throw new StubServer.Fail(400, "wrongbookduration required");
        JsonObject r = req.body.deepCopy();
        r.addProperty("userId", req.userId);
        records.add(r);
        return new JsonObject();
    }

    private static long startOfToday() {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.set(java.util.Calendar.HOUR_OF_DAY, 0);
        c.set(java.util.Calendar.MINUTE, 0);
        c.set(java.util.Calendar.SECOND, 0);
        c.set(java.util.Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** A small question picture: a coloured card with a few ruled lines. */
    public static byte[] png(Color color) {
        try {
            BufferedImage img = new BufferedImage(96, 64, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(color);
            g.fillRect(0, 0, 96, 64);
            g.setColor(Color.DARK_GRAY);
            for (int y = 16; y < 64; y += 16) g.drawLine(8, y, 88, y);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Serves a picture at an address of its own, as the backend keeps the images of the questions. */
    private String image(byte[] png) {
        return server.resources.serve("wrong-book-image-" + images.incrementAndGet(), "image.png", png);
    }
}
