/*
 * Home screen endpoints of the backend stand-in: the knowledge graph of a chapter (kg/present-node), the chapter graph
 * that holds a knowledge point, for the study report's mastery list (kg/personal-kno-order), the signed-in
 * user's mastery of its points (kg/personal-mastery) and the course catalogue (special-resources). The server ships
 * a small knowledge graph for the first chapters of the bundled textbooks and a small course list; mastery is what
 * diagnoses recorded for the user (diagnose()).
 */
package edu.zenveza.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HomeRoutes {
    /** Chapter rule URI -> its knowledge points (names). */
    final Map<String, List<String>> graph = new LinkedHashMap<>();
    /** User id -> knowledge point rule URI -> mastery in percent. */
    final Map<String, Map<String, Double>> mastery = new ConcurrentHashMap<>();
    /** The course catalogue: subject, period, label, name, introduction. */
    final List<JsonObject> courses = new ArrayList<>();

    private static final Map<StubServer, HomeRoutes> OF = java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

    /** The home routes' state of a server (for tests and the admin). */
    public static HomeRoutes of(StubServer s) {
        return OF.get(s);
    }

    static void install(StubServer s) {
        HomeRoutes h = new HomeRoutes();
        OF.put(s, h);
        h.seed();
        s.route("POST", "/kg/present-node", true, h::presentNode);
        s.route("POST", "/kg/personal-mastery", true, h::personalMastery);
        s.route("POST", "/kg/personal-kno-order", true, h::knoOrder);
        s.route("GET", "/special-resources", true, h::specialResources);
    }

    /** The rule URI of a knowledge point of a chapter. */
    public static String pointUri(String chapterUri, String point) {
        return chapterUri.substring(0, chapterUri.indexOf('/') + 1) + point + chapterUri.substring(chapterUri.indexOf('#')) + "-kp";
    }

    /** Records a diagnosis result: the user's mastery of a knowledge point, in percent. */
    public void diagnose(String userId, String pointUri, double percent) {
        mastery.computeIfAbsent(userId, k -> new ConcurrentHashMap<>()).put(pointUri, percent);
    }

    private void seed() {
        chapter("math/第一章 有理数#middle-axs-renjiaoban（2012）-math-g1c1", "正数和负数", "数轴", "相反数", "绝对值");
        chapter("math/第一章 有理数#middle-axs-jijiaoban（2012）-math-g1c1", "正数和负数", "有理数的加法", "有理数的乘法");
        chapter("english/Unit 1 My name's Gina#middle-axs-renjiaobanxinmubiaogoforit-english-g1c1", "be动词", "人称代词", "What's your name?");
        chapter("chinese/第一单元 四季美景#middle-axs-tongbianban-chinese-g1c1", "朗读", "比喻", "拟人");
        chapter("physics/第一章 机械运动#middle-axs-renjiaoban-physics-g1c1", "长度和时间的测量", "运动的描述", "运动的快慢");
        course(1, "math", "middle", "计算专题", "有理数运算技巧");
        course(2, "math", "middle", "几何专题", "三角形辅助线");
        course(3, "math", "primary", "计算专题", "口算速算");
        course(4, "english", "middle", "语法专题", "一般现在时");
        course(5, "qualityDevelopment", "kindergarten", "艺术", "儿歌唱唱跳跳");
        course(6, "qualityDevelopment", "primary", "科学", "身边的科学实验");
        course(7, "qualityDevelopment", "middle", "科学", "趣味物理实验");
        course(8, "qualityDevelopment", "middle", "阅读", "名著导读");
    }

    private void chapter(String uri, String... points) {
        graph.put(uri, List.of(points));
    }

    private void course(long id, String subject, String period, String label, String name) {
        JsonObject c = new JsonObject();
        c.addProperty("id", id);
        c.addProperty("subject", subject);
        c.addProperty("period", period);
        c.addProperty("label", label);
        c.addProperty("name", name);
        c.addProperty("introduction", name);
        c.addProperty("orderNum", id);
        c.addProperty("coverImgType", 0);
        c.addProperty("coverImgUrl", "");
        courses.add(c);
    }

    /** The chapter (level 1) with its knowledge points (level 2) as a TextbookBean: nodes and links. */
    private Object presentNode(StubServer.Req req) {
        String uri = req.str("uri");
        if (uri == null || uri.isEmpty()) throw new StubServer.Fail(400, "缺少章节uri");
        List<String> points = graph.get(uri);
        if (points == null) throw new StubServer.Fail(4004, "该章节暂无知识图谱");
        return chapterGraph(uri, points);
    }

    /** The chapter graph holding the point superioruri (with that URI); a "message" when no chapter holds it. */
    private Object knoOrder(StubServer.Req req) {
        String point = req.str("superioruri");
        JsonObject data = new JsonObject();
        for (Map.Entry<String, List<String>> c : graph.entrySet()) {
            for (String p : c.getValue()) {
                if (!pointUri(c.getKey(), p).equals(point)) continue;
                data = chapterGraph(c.getKey(), c.getValue());
                data.addProperty("superioruri", point);
                return data;
            }
        }
        data.addProperty("message", "当前暂无关联知识点");
        return data;
    }

    private static JsonObject chapterGraph(String uri, List<String> points) {
        JsonArray nodes = new JsonArray();
        JsonArray links = new JsonArray();
        nodes.add(node(1, uri.substring(uri.indexOf('/') + 1, uri.indexOf('#')), 1, 0, uri));
        for (int i = 0; i < points.size(); i++) {
            nodes.add(node(i + 2, points.get(i), 2, 1, pointUri(uri, points.get(i))));
            JsonObject link = new JsonObject();
            link.addProperty("from", 1);
            link.addProperty("to", i + 2);
            links.add(link);
        }
        JsonObject data = new JsonObject();
        data.add("nodes", nodes);
        data.add("links", links);
        return data;
    }

    private static JsonObject node(int id, String name, int level, int from, String ruleUri) {
        JsonObject attr = new JsonObject();
        attr.addProperty("level", level);
        attr.addProperty("ruleUri", ruleUri);
        JsonObject n = new JsonObject();
        n.addProperty("id", id);
        n.addProperty("name", name);
        n.addProperty("level", level);
        n.addProperty("from", from);
        n.add("attribute", attr);
        return n;
    }

    /** studyStatistics.kgNode: {first: rule URI, second: "NN.N%"} for each asked node the user was diagnosed on. */
    private Object personalMastery(StubServer.Req req) {
        JsonElement asked = req.body.get("kgnodes");
        if (asked == null || !asked.isJsonArray()) throw new StubServer.Fail(400, "缺少kgnodes");
        Map<String, Double> mine = mastery.getOrDefault(req.userId, Map.of());
        JsonArray pairs = new JsonArray();
        for (JsonElement e : asked.getAsJsonArray()) {
            Double p = mine.get(e.getAsString());
            if (p == null) continue;
            JsonObject pair = new JsonObject();
            pair.addProperty("first", e.getAsString());
            pair.addProperty("second", String.format(java.util.Locale.ROOT, "%.1f%%", p));
            pairs.add(pair);
        }
        JsonObject stats = new JsonObject();
        stats.add("kgNode", pairs);
        JsonObject data = new JsonObject();
        data.add("studyStatistics", stats);
        return data;
    }

    /** specialSourceList: the courses of the subject, of the period when one is given, after fromId. */
    private Object specialResources(StubServer.Req req) {
        String subject = req.query.getOrDefault("subject", "");
        String period = req.query.getOrDefault("period", "");
        long fromId = Long.parseLong(req.query.getOrDefault("fromId", "-1"));
        JsonArray list = new JsonArray();
        for (JsonObject c : courses) {
            if (!c.get("subject").getAsString().equals(subject)) continue;
            if (!period.isEmpty() && !c.get("period").getAsString().equals(period)) continue;
            if (c.get("id").getAsLong() <= fromId) continue;
            list.add(c);
        }
        JsonObject data = new JsonObject();
        data.add("specialSourceList", list);
        return data;
    }
}
