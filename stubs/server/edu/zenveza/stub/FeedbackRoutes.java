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

    static void install(StubServer s) {
        FeedbackRoutes r = new FeedbackRoutes();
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
        return f.get("id");
    }
}
