/*
 * Backend stand-in: problem feedback (POST feedbacks with the type, the description, the app version and the
 * screenshot as base64), stored per signed-in user.
 */
package edu.zenveza.stub;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class FeedbackRoutes {
    public final List<JsonObject> feedbacks = new ArrayList<>();

    private StubServer server;

    static void install(StubServer s) {
        FeedbackRoutes r = new FeedbackRoutes();
        r.server = s;
        s.feedback = r;
        s.route("POST", "/feedbacks", true, r::post);
    }

    private synchronized Object post(StubServer.Req req) {
        String type = req.str("problemType");
        String details = req.str("details");
        if ((type == null || type.isBlank()) && (details == null || details.isBlank())) {
            throw new StubServer.Fail(400, "问题类型和问题描述不能都为空");
        }
        JsonObject f = req.body.deepCopy();
        f.addProperty("id", feedbacks.size() + 1);
        f.addProperty("userId", req.userId);
        f.addProperty("createTime", System.currentTimeMillis());
        feedbacks.add(f);
        // the Mine screen's feedback tab lists what was sent
        MineRoutes mine = MineRoutes.of(server);
        if (mine != null) {
            String img = req.str("problemImg");
            mine.addFeedback(req.userId, type, details, img == null ? null : java.util.Base64.getMimeDecoder().decode(img));
        }
        return f.get("id");
    }
}
