/*
 * Handles the result of the log-zip upload started by FloatMenu. On failure it logs the message
 * and deletes only the zip, leaving the log folder in place. On success it logs the response's
 * "result" field, or an empty string for a non-JSON response, then deletes both the log folder and
 * the zip.
 */
package app.feedback;

import app.util.FileUtils;
import app.net.v3.V3ApiClient;
import app.util.Logger;

import java.io.File;

import org.json.JSONObject;

public class UploadCallback implements V3ApiClient.ResponseCallback{
    public final FloatMenu owner;

    public final String folderPath;
    public final String zipLogPath;

    public UploadCallback(FloatMenu owner, String folderPath, String zipLogPath) {
        this.owner = owner;
        this.folderPath = folderPath;
        this.zipLogPath = zipLogPath;
    }

    @Override
    public void onFailure(int statusCode, String message) {
        Logger.error("uploadZipLogFIleError: " + message);
        FileUtils.delete(new File(zipLogPath));
    }

    @Override
    public void onSuccess(Object data) {
        Logger.info("uploadZipLogFIleSuccess: " + (data instanceof JSONObject ? ((JSONObject) data).optString("result") : ""));
        FileUtils.delete(new File(folderPath));
        FileUtils.delete(new File(zipLogPath));
    }

}
