/*
 * Backend stand-in for the guided-thinking AI service (guide/thinking) and its answer check (guide/check-answer).
 * The service itself can't be had: guide/thinking answers with the steps of a worked answer stored for the
 * question (one node a step, the step's result left as a blank to fill in), and check-answer compares the filled
 * value with the stored one.
 */
package edu.zenveza.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class GuideRoutes {
    /** Worked answers by question key: each step as {left, right}; the right side is the blank. */
    public final Map<String, String[][]> workedAnswers = new LinkedHashMap<>();

    private static final Map<StubServer, GuideRoutes> BY_SERVER = new java.util.WeakHashMap<>();

    public static synchronized GuideRoutes of(StubServer s) {
        return BY_SERVER.get(s);
    }

    static void install(StubServer s) {
        GuideRoutes g = new GuideRoutes();
        synchronized (GuideRoutes.class) {
            BY_SERVER.put(s, g);
        }
        s.route("POST", "/guide/thinking", true, g::thinking);
        s.route("POST", "/guide/check-answer", true, g::check);
    }

    private synchronized Object thinking(StubServer.Req req) {
        String[][] steps = workedAnswers.get(req.str("textkey"));
        JsonObject data = new JsonObject();
        if (steps == null) {
            data.addProperty("msg", "此题暂无引导式学习数据");
            return data;
        }
        JsonArray nodes = new JsonArray();
        JsonArray links = new JsonArray();
        for (int i = 0; i < steps.length; i++) {
            JsonObject node = new JsonObject();
            node.addProperty("id", i + 1);
            JsonObject attribute = new JsonObject();
            attribute.addProperty("level", i + 1);
            node.add("attribute", attribute);
            JsonObject fill = new JsonObject();
            fill.addProperty("firstData", "$" + steps[i][0] + "=$");
            fill.addProperty("secondData", "\\qquad");
            fill.addProperty("rightAnswer", steps[i][1]);
            node.add("fillVacant", fill);
            nodes.add(node);
            if (i > 0) {
                JsonObject link = new JsonObject();
                link.addProperty("from", i);
                link.addProperty("to", i + 1);
                links.add(link);
            }
        }
        JsonObject procedure = new JsonObject();
        procedure.add("nodes", nodes);
        procedure.add("links", links);
        JsonArray procedures = new JsonArray();
        procedures.add(procedure);
        data.add("procedures", procedures);
        return data;
    }

    private Object check(StubServer.Req req) {
        String given = normalize(req.str("userinput"));
        String right = normalize(req.str("rightanswer"));
        JsonObject data = new JsonObject();
        data.addProperty("result", !given.isEmpty() && given.equals(right) ? "OK" : "ERROR");
        return data;
    }

    private static String normalize(String s) {
        return s == null ? "" : s.replace("$", "").replaceAll("\\s+", "");
    }
}
