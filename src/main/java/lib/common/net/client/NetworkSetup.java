package lib.common.net.client;

import android.content.Context;

import app.net.ApiRecorder;
import app.net.SessionHolder;
import app.net.SslHelper;

import lib.common.net.logging.RequestLogger;

/**
 * Network start-up of the process: the request-log receiver, the TLS trust of the two sites and
 * the single network session kept in SessionHolder.
 */
public class NetworkSetup {

    public static RequestLogger requestLogger;

    public final Context context;

    public NetworkSetup(Context context) {
        this.context = context;
    }

    /**
     * 注册请求日志接收者：ApiRecorder 的记录文件放在它的 files 目录下。
     */
    public static void register(RequestLogger logger) {
        requestLogger = logger;
        if (logger instanceof Context) {
            ApiRecorder.appContext = ((Context) logger).getApplicationContext();
            ApiRecorder.createLogFile();
        }
    }

    /**
     * 加载主站、副站证书（assets 中的 PEM），供 https 客户端使用。
     */
    public static void prepare(Context context) {
        SslHelper.loadMainSiteCert(context);
        SslHelper.loadSecondSiteCert(context);
    }

    /**
     * 建立进程唯一的网络会话。
     */
    public static void start(Context context) {
        SessionHolder.setSession(new NetworkSetup(context.getApplicationContext()));
    }
}
