package app.feedback;

import base.lib.core.storage.StorageUtil;
import app.net.v3.V3ApiClient;
import base.logging.util.LogUtil;

import java.io.File;

import org.json.JSONObject;

/**
 * The zip is deleted whatever the result, but the log folder only after a successful upload, so a
 * failed upload keeps the logs.
 */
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
        LogUtil.error("uploadZipLogFIleError: " + message);
        StorageUtil.delete(new File(zipLogPath));
    }

    @Override
    public void onSuccess(Object data) {
        LogUtil.info("uploadZipLogFIleSuccess: " + (data instanceof JSONObject ? ((JSONObject) data).optString("result") : ""));
        StorageUtil.delete(new File(folderPath));
        StorageUtil.delete(new File(zipLogPath));
    }

}
