/*
 * The outcome of a write operation: success, or failure with an error object.
 */
package app.zalvelin.api;

import org.json.JSONObject;

public interface ResultCallback {
    void onSuccess();
    void onFailure(JSONObject error);
}
