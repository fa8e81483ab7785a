/*
 * Cleans up after a log upload started by FeedbackDialog. On failure it logs the message and
 * deletes only the zip, leaving the log directory in place. On success it logs the result field
 * when the data is a JSONObject, then deletes both the log directory and the zip.
 */
package app.feedback.view;

import app.util.Logger;
import app.download.FileUtils;
import app.net.V3ApiClient;

import java.io.File;

import org.json.JSONObject;

public class LogUploadCallback implements V3ApiClient.ApiCallback {
    public final FeedbackDialog feedbackDialog;
    public final String logDir;
    public final String zipPath;

    public LogUploadCallback(FeedbackDialog feedbackDialog, String logDir, String zipPath) {
        this.feedbackDialog = feedbackDialog;
        this.logDir = logDir;
        this.zipPath = zipPath;
    }

    @Override
    public void onFailure(int code, String msg) {
        Logger.error("uploadZipLogFIleError: " + msg);
        FileUtils.deleteFileTree(new File(zipPath));
    }

    @Override
    public void onSuccess(Object data) {
        Logger.info("uploadZipLogFIleSuccess: " + (data instanceof JSONObject ? ((JSONObject) data).optString("result") : ""));
        FileUtils.deleteFileTree(new File(logDir));
        FileUtils.deleteFileTree(new File(zipPath));
    }
}
