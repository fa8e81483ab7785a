/*
 * Exposes native HTTP, camera capture, OCR, speech, a math keyboard and screen launching to
 * JavaScript running in the WebView. Each JS-facing method parses a JSON request string and reads
 * an optional cbId. It then either returns a JSON string directly (http, getBridgeVersion) or
 * delivers a JSON result later through sendCallback, which posts to the WebView's UI thread and
 * calls window.__bridgeCallback. Camera and keyboard launches keep their cbId in a field until the
 * host activity passes the result to onImageResult or onMathResult, so one pending request of each
 * kind is tracked at a time. OCR and speech reach their implementations by reflection, and OCR
 * runs on the shared thread pool.
 */
package app.h5;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import edu.zenveza.learningmachineandroidapp.hybrid.MathKeyboardHostActivity;
import edu.zenveza.learningmachineandroidapp.hybrid.SimpleCaptureActivity;

import app.net.V3ApiClient;

import app.core.PermissionManager;
import app.executor.ThreadPools;

import org.json.JSONObject;

/**
 * hybrid WebView 的 JSBridge Java 适配层.
 * 对 JS 暴露的 @JavascriptInterface:
 *   getBridgeVersion / http / httpAsync / openNative / openCamera / ocr / tts / openMathKeyboard / upload
 * JS 侧统一通过 cbId 注册回调, Java 侧用 evaluateJavascript 回调.
 */
public class WebBridge {

    private static final String TAG = "SampleApp";
    /**
     * Static, so it is shared by every bridge instance in the process and speech init runs once
     * per process after a success; if init throws, it stays false and the next tts call retries.
     */
    public static volatile boolean ttsInitialized = false;
    public final WebView webView;
    public final Context appContext;
    public final Activity activity;
    /**
     * Set by openMathKeyboard and cleared by onMathResult; a second openMathKeyboard before the
     * result arrives overwrites it, so only the latest cbId is answered.
     */
    public String keyboardCallbackId;
    /**
     * Same lifecycle as keyboardCallbackId, but set by openCamera and cleared by onImageResult.
     */
    public String cameraCallbackId;

    public WebBridge(Context context, WebView webView, Activity activity) {
        // API calls get the application context, while the activity reference is kept for starting
        // screens and result-returning launches.
        this.appContext = context.getApplicationContext();
        this.webView = webView;
        this.activity = activity;
    }

    /**
     * Runs the request synchronously on the thread WebView uses for JS calls, not the UI thread,
     * and returns the client's JSON as text; path is required, so a missing path throws and yields
     * {code:-1, message:'bridge error: ...'}, while method defaults to GET.
     */
    @JavascriptInterface
    public String http(String requestJson) {
        try {
            JSONObject req = new JSONObject(requestJson);
            String api = req.getString("path");
            String method = req.optString("method", "GET");
            JSONObject body = req.optJSONObject("data");
            return V3ApiClient.executeSync(appContext, method, api, body).toString();
        } catch (Exception e) {
            JSONObject fail = new JSONObject();
            try {
                fail.put("code", -1);
                fail.put("message", "bridge error: " + e.getMessage());
            } catch (Exception e2) {
                Log.w(TAG, "swallowed Exception", e2);
            }
            return fail.toString();
        }
    }

    @JavascriptInterface
    public void httpAsync(String requestJson) {
        // A one-element holder lets both the anonymous callback and the catch block read a cbId
        // that is assigned inside the try, which a plain local could not be.
        final String[] cbIds = new String[1];
        try {
            JSONObject req = new JSONObject(requestJson);
            String api = req.getString("path");
            String method = req.optString("method", "GET");
            // optString yields an empty string when cbId is absent, and evaluateCallback then
            // falls back to console.log because the empty string fails its pattern.
            cbIds[0] = req.optString("cbId");
            JSONObject body = req.optJSONObject("data");

            // Success wraps the payload as {code:200, data}, using JSONObject.NULL for a null
            // payload; failure passes the client's code and message through unchanged.
            V3ApiClient.send(appContext, method, api, body, new V3ApiClient.ApiCallback() {
                @Override public void onSuccess(Object data) {
                    JSONObject result = new JSONObject();
                    try {
                        result.put("code", 200);
                        result.put("data", data != null ? data : JSONObject.NULL);
                    } catch (Exception e) {
                        Log.w(TAG, "swallowed Exception", e);
                    }
                    sendCallback(cbIds[0], result);
                }
                @Override public void onFailure(int code, String message) {
                    JSONObject result = new JSONObject();
                    try {
                        result.put("code", code);
                        result.put("message", message);
                    } catch (Exception e) {
                        Log.w(TAG, "swallowed Exception", e);
                    }
                    sendCallback(cbIds[0], result);
                }
            });
        } catch (Exception e) {
            JSONObject fail = new JSONObject();
            try {
                fail.put("code", -1);
                fail.put("message", "bridge error: " + e.getMessage());
            } catch (Exception e2) {
                Log.w(TAG, "swallowed Exception", e2);
            }
            // If parsing failed before cbId was read, cbIds[0] is still null, so this error
            // reaches only the JS console.
            sendCallback(cbIds[0], fail);
        }
    }

    @JavascriptInterface
    public void openCamera(String requestJson) {
        try {
            JSONObject req = new JSONObject(requestJson);
            cameraCallbackId = req.optString("cbId");
            Intent intent = new Intent(activity, SimpleCaptureActivity.class);
            // The result of this launch is answered through onImageResult, which reads the
            // cameraCallbackId stored just above.
            activity.startActivityForResult(intent, 1002);
        } catch (Exception e) {
            JSONObject fail = new JSONObject();
            try {
                fail.put("code", -1);
                fail.put("message", "openCamera error: " + e.getMessage());
            } catch (Exception e2) {
                Log.w(TAG, "swallowed Exception", e2);
            }
            // No cbId is passed, so this failure is only written to the JS console.
            sendCallback(null, fail);
        }
    }

    /**
     * Validates the request on the JS call thread and hands recognition to the shared executor;
     * grade defaults to 0 and is passed on as lesson.
     */
    @JavascriptInterface
    public void ocr(String requestJson) {
        String cbId = null;
        try {
            JSONObject req = new JSONObject(requestJson);
            cbId = req.optString("cbId");
            String imageBase64 = req.optString("imageBase64");
            int lesson = req.optInt("grade", 0);

            // A missing or empty imageBase64 is answered at once with code -1, and nothing is
            // queued.
            if (imageBase64 == null || imageBase64.isEmpty()) {
                JSONObject fail = new JSONObject();
                try {
                    fail.put("code", -1);
                    fail.put("message", "ocr error: imageBase64 为空");
                } catch (Exception e2) {
                    Log.w(TAG, "swallowed Exception", e2);
                }
                sendCallback(cbId, fail);
                return;
            }

            // A separate final copy is needed because cbId is reassigned and so cannot be captured
            // by the lambda.
            final String finalCbId = cbId;
            ThreadPools.getExecutor().execute(() -> runOcr(finalCbId, imageBase64, lesson));
        } catch (Exception e) {
            JSONObject fail = new JSONObject();
            try {
                fail.put("code", -1);
                fail.put("message", "ocr error: " + e.getMessage());
            } catch (Exception e2) {
                Log.w(TAG, "swallowed Exception", e2);
            }
            sendCallback(cbId, fail);
        }
    }

    /**
     * 在线程池中执行 OCR, 避免阻塞 WebView 主线程.
     *
     * @param cbId        JS 侧回调 ID
     * @param imageBase64 base64 图片字节串
     * @param lesson      年级参数
     */
    private void runOcr(String cbId, String imageBase64, int lesson) {
        // doOcr converts any Exception into a {code:-1} object, so each queued request that
        // completes gets a callback.
        JSONObject result = doOcr(imageBase64, lesson);
        sendCallback(cbId, result);
    }

    /**
     * 通过反射调用 PythonModelUtil.doOcrForH5.
     */
    public final JSONObject doOcr(String imageBase64, int lesson) {
        try {
            // The class is looked up by name on every call, so a build without it gives
            // ClassNotFoundException, reported as code -1 with the exception message.
            Class<?> clazz = Class.forName("edu.zenveza.learningmachineandroidapp.PythonModel.PythonModelUtil");
            java.lang.reflect.Method method = clazz.getMethod("doOcrForH5", String.class, int.class);
            // The method is static, so the receiver is null; a return value that is not a
            // JSONObject throws ClassCastException, which the catch below also reports.
            return (JSONObject) method.invoke(null, imageBase64, lesson);
        } catch (Exception e) {
            JSONObject fail = new JSONObject();
            try {
                fail.put("code", -1);
                fail.put("message", "ocr error: " + e.getMessage());
            } catch (Exception e2) {
                Log.w(TAG, "swallowed Exception", e2);
            }
            return fail;
        }
    }

    /**
     * Starts the screen mapped from key and answers code 200 once startActivity returns; unknown
     * keys and target classes that are not found both answer 4001 with the key in the message.
     */
    @JavascriptInterface
    public void openNative(String requestJson) {
        String cbId = null;
        try {
            JSONObject req = new JSONObject(requestJson);
            cbId = req.optString("cbId");
            String key = req.optString("key");
            Intent intent = resolveNativeIntent(key);
            if (intent != null) {
                activity.startActivity(intent);
                JSONObject ok = new JSONObject();
                ok.put("code", 200);
                sendCallback(cbId, ok);
            } else {
                JSONObject fail = new JSONObject();
                fail.put("code", 4001);
                fail.put("message", "未知的原生能力: " + key);
                sendCallback(cbId, fail);
            }
        } catch (Exception e) {
            JSONObject fail = new JSONObject();
            try {
                fail.put("code", -1);
                fail.put("message", "openNative error: " + e.getMessage());
            } catch (Exception e2) {
                Log.w(TAG, "swallowed Exception", e2);
            }
            sendCallback(cbId, fail);
        }
    }

    /**
     * Only parses the request here; playback is posted to the WebView's UI thread, where playTts
     * sends its own success or failure callback.
     */
    @JavascriptInterface
    public void tts(String requestJson) {
        final String[] cbIds = new String[1];
        try {
            JSONObject req = new JSONObject(requestJson);
            // A missing text becomes an empty string and is still passed on to playback.
            String text = req.optString("text");
            cbIds[0] = req.optString("cbId");

            webView.post(() -> playTts(text, cbIds));
        } catch (Exception e) {
            JSONObject fail = new JSONObject();
            try {
                fail.put("code", -1);
                fail.put("message", "tts error: " + e.getMessage());
            } catch (Exception e2) {
                Log.w(TAG, "swallowed Exception", e2);
            }
            sendCallback(cbIds[0], fail);
        }
    }

    /**
     * 通过反射调用 AltemexSpeechUtil.init + playTTS.
     */
    private void playTts(String text, String[] cbIds) {
        try {
            // Init runs before the first playback in the process, with the WebView's context and
            // the two values 50 and 50 as given.
            if (!ttsInitialized) {
                Class<?> clazz = Class.forName("edu.zenveza.learningmachineandroidapp.voice.AltemexSpeechUtil");
                java.lang.reflect.Method initMethod = clazz.getMethod("init", Context.class, int.class, int.class);
                initMethod.invoke(null, webView.getContext(), 50, 50);
                ttsInitialized = true;
            }
            Class<?> clazz2 = Class.forName("edu.zenveza.learningmachineandroidapp.voice.AltemexSpeechUtil");
            java.lang.reflect.Method playMethod = clazz2.getMethod("playTTS", String.class, boolean.class);
            // playTTS is called with false as its second argument, and code 200 is sent as soon as
            // the reflective call returns.
            playMethod.invoke(null, text, false);

            JSONObject ok = new JSONObject();
            ok.put("code", 200);
            sendCallback(cbIds[0], ok);
        } catch (Exception e) {
            JSONObject fail = new JSONObject();
            try {
                fail.put("code", -1);
                fail.put("message", "tts error: " + e.getMessage());
            } catch (Exception e2) {
                Log.w(TAG, "swallowed Exception", e2);
            }
            sendCallback(cbIds[0], fail);
        }
    }

    /**
     * The origin value is forwarded as the "origin" extra, and a missing one is forwarded as an
     * empty string.
     */
    @JavascriptInterface
    public void openMathKeyboard(String requestJson) {
        try {
            JSONObject req = new JSONObject(requestJson);
            keyboardCallbackId = req.optString("cbId");
            String origin = req.optString("origin");
            Intent intent = new Intent(activity, MathKeyboardHostActivity.class);
            intent.putExtra("origin", origin);
            // The result of this launch is answered through onMathResult, which reads
            // keyboardCallbackId.
            activity.startActivityForResult(intent, 1001);
        } catch (Exception e) {
            JSONObject fail = new JSONObject();
            try {
                fail.put("code", -1);
                fail.put("message", "openMathKeyboard error: " + e.getMessage());
            } catch (Exception e2) {
                Log.w(TAG, "swallowed Exception", e2);
            }
            // No cbId is passed, so this failure is only written to the JS console.
            sendCallback(null, fail);
        }
    }

    /**
     * Always answers 4001 through handleUnsupported, which matches upload being reported as false
     * in getBridgeVersion.
     */
    @JavascriptInterface
    public void upload(String requestJson) {
        handleUnsupported("upload", requestJson);
    }

    // ── helpers ──

    /**
     * 通用分发, 将 JSON 结果回调给 JS.
     */
    public final void sendCallback(String cbId, JSONObject result) {
        // Posting lets callers on any thread, such as the executor or the JS call thread, deliver
        // results; if webView is null, the result is dropped without a log entry.
        if (webView == null) return;
        webView.post(() -> evaluateCallback(cbId, result));
    }

    /**
     * 在 WebView 上执行 JS 回调 (必须在主线程).
     * cbId 为 null 或非法字符串时, 仅发 console.log.
     */
    private void evaluateCallback(String cbId, JSONObject result) {
        try {
            String js;
            // Only ids made of ASCII letters, digits and underscore are spliced into the script,
            // and the JSON text is inserted as an object literal; for example, 'cb_12' produces
            // window.__bridgeCallback('cb_12', {...}), while '' or 'a-b' falls to console.log.
            if (cbId != null && cbId.matches("[a-zA-Z0-9_]+")) {
                js = "window.__bridgeCallback && window.__bridgeCallback('"
                        + cbId + "', " + result.toString() + ")";
            } else {
                js = "console.log('bridge cb: ' + JSON.stringify(" + result.toString() + "))";
            }
            webView.evaluateJavascript(js, null);
        } catch (Exception e) {
            Log.w(TAG, "swallowed Exception", e);
        }
    }

    /** 对于尚未实现的能力, 返回错误码 4001. */
    public final void handleUnsupported(String feature, String requestJson) {
        // Unparseable requests still get a reply, but with a null cbId, so it appears only in the
        // JS console.
        String cbId = null;
        try {
            JSONObject req = new JSONObject(requestJson);
            cbId = req.optString("cbId");
        } catch (Exception e) {
            Log.w(TAG, "swallowed Exception", e);
        }
        JSONObject fail = new JSONObject();
        try {
            fail.put("code", 4001);
            fail.put("message", feature + " 能力未实现");
        } catch (Exception e) {
            Log.w(TAG, "swallowed Exception", e);
        }
        sendCallback(cbId, fail);
    }

    /** 按 key 反射构造 Activity 的 Intent，失败返回 null. */
    public final Intent resolveNativeIntent(String key) {
        // A null key returns here, because a switch on a null String throws NullPointerException.
        if (key == null) return null;
        // Three keys are recognized, and each target is loaded by name through intentFor, so a
        // class that is not found also yields null.
        switch (key) {
            case "kg":
                return intentFor("edu.zenveza.knowledgegraph.KGActivity");
            case "article_correct":
                return intentFor("edu.zenveza.learningmachineandroidapp.activity.ArticleCorrectActivity");
            case "fast_correct":
                return intentFor("edu.zenveza.learningmachineandroidapp.activity.FastCorrectActivity");
            default:
                return null;
        }
    }

    public final Intent intentFor(String className) {
        try {
            // Class.forName also initializes the class before the Intent is built.
            return new Intent(activity, Class.forName(className));
        } catch (ClassNotFoundException e) {
            // 类不存在时返回 null; 调用方会返回 4001.
            return null;
        }
    }

    // ── activity result dispatchers ──

    /** 相机拍照回调: 返回图片路径到 WebView. */
    public void onImageResult(int resultCode, Intent data) {
        // An empty path is sent when the result is not OK, data is null or the extra is missing;
        // for example, a cancelled capture yields {code:-1, data:{imagePath:''}}.
        String imagePath = "";
        if (resultCode == Activity.RESULT_OK && data != null) {
            imagePath = data.getStringExtra("imagePath");
            if (imagePath == null) imagePath = "";
        }
        JSONObject result = new JSONObject();
        try {
            result.put("code", resultCode == Activity.RESULT_OK ? 200 : -1);
            result.put("data", new JSONObject().put("imagePath", imagePath));
        } catch (Exception e) {
            Log.w(TAG, "swallowed Exception", e);
        }
        sendCallback(cameraCallbackId, result);
        // Cleared after sending, so a later result without a fresh openCamera goes to console.log
        // instead of reusing the old callback.
        cameraCallbackId = null;
    }

    /** 数学键盘回调: 返回 latex 到 WebView. */
    public void onMathResult(int resultCode, Intent data) {
        // Same shape as onImageResult with the key latex; an OK result without a latex extra gives
        // code 200 and an empty latex.
        String latex = "";
        if (resultCode == Activity.RESULT_OK && data != null) {
            latex = data.getStringExtra("latex");
            if (latex == null) latex = "";
        }
        JSONObject result = new JSONObject();
        try {
            result.put("code", resultCode == Activity.RESULT_OK ? 200 : -1);
            result.put("data", new JSONObject().put("latex", latex));
        } catch (Exception e) {
            Log.w(TAG, "swallowed Exception", e);
        }
        sendCallback(keyboardCallbackId, result);
        // Cleared for the same reason as cameraCallbackId in onImageResult.
        keyboardCallbackId = null;
    }

    // ── capabilities query ──

    /**
     * 返回 Bridge 版本及能力列表 + 原生权限状态.
     */
    @JavascriptInterface
    public String getBridgeVersion() {
        // The capability flags are fixed, and only the perm block varies, read from
        // PermissionManager for six feature names.
        try {
            JSONObject result = new JSONObject();
            result.put("bridge", "1.0");

            JSONObject caps = new JSONObject();
            caps.put("upload", false);
            caps.put("tts", true);
            caps.put("formula", true);
            caps.put("camera", true);
            caps.put("ocr", true);
            caps.put("openNative", true);

            // 原生权限状态
            JSONObject perm = new JSONObject();
            perm.put("kg", PermissionManager.isAllowed("kg"));
            perm.put("word", PermissionManager.isAllowed("word"));
            perm.put("correct", PermissionManager.isAllowed("correct"));
            perm.put("exam", PermissionManager.isAllowed("exam"));
            perm.put("course", PermissionManager.isAllowed("course"));
            perm.put("wrongbook", PermissionManager.isAllowed("wrongbook"));
            caps.put("perm", perm);

            result.put("caps", caps);
            return result.toString();
        } catch (Exception e) {
            // This fallback leaves out the perm block entirely, so JS has to handle caps.perm
            // being absent.
            return "{\"bridge\":\"1.0\",\"caps\":{\"upload\":false,\"tts\":true,"
                    + "\"formula\":true,\"camera\":true,\"ocr\":true,\"openNative\":true}}";
        }
    }
}
