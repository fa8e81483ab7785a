/*
 * Sets up process-wide services once at startup and holds static state shared by the rest of the
 * app. onCreate runs in a fixed order: it stores the instance, registers request logging and the
 * reauth hook, and sets up crash handling and logging. It then adds lifecycle callbacks that keep
 * currentActivity on the resumed activity, starts configuration parsing on a pool thread, and
 * continues with network, server type, an optional reflective module, permissions, the article
 * opener and version info. When V3ApiClient asks for reauthentication, checkUpgrade hands
 * currentActivity to relogin on the UI thread. Configuration comes from the background load, or
 * from getConfiguration if something reads it before that load has assigned it.
 */
package edu.zenveza.learningmachineandroidapp;

import com.elvishew.xlog.LogConfiguration;
import com.elvishew.xlog.LogLevel;
import com.elvishew.xlog.printer.AndroidPrinter;
import com.elvishew.xlog.printer.file.FilePrinter;
import com.elvishew.xlog.printer.file.backup.FileSizeBackupStrategy2;
import com.elvishew.xlog.printer.file.clean.FileLastModifiedCleanStrategy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;

import com.ralvirix.common.CommonData.Discipline;
import com.ralvirix.common.bean.ComAppInfo;
import com.ralvirix.common.bean.Configuration;
import com.fm.openinstall.OpenInstall;
import com.google.gson.Gson;

import com.elvishew.xlog.XLog;

import edu.zenveza.learningmachineandroidapp.activity.AppLifecycleListener;

import app.permission.PermissionManager;
import crash.CrashHandler;
import framework.core.service.AppSettings;
import framework.core.service.ArticleLauncher;
import app.update.ServerConfig;
import framework.core.service.logging.LogFileNameGenerator;
import framework.core.service.logging.LogFlattener;
import framework.core.service.logging.LogInterceptor;
import app.executor.ThreadPools;

import app.download.AssetReader;
import app.prefs.UserSession;
import lib.common.base.util.PageTracker;
import lib.common.net.client.NetworkSetup;
import app.net.v3.V3ApiClient;
import lib.common.net.logging.RequestLogger;

import java.io.File;
import java.lang.reflect.Method;

/**
 * Process-wide application object. It keeps the single instance, the activity currently in the
 * foreground and the parsed configuration, and it receives request logs through NetworkSetup.
 */
public class App extends Application implements RequestLogger{
    /**
     * Assigned at the start of onCreate and never cleared; getApp, getConfiguration and
     * loadConfiguration all read it.
     */
    public static App instance;
    /**
     * Written by the lifecycle callbacks below and read by checkUpgrade on whatever thread calls
     * the reauth listener, hence volatile; it is null between a pause and the next resume.
     */
    public static volatile Activity currentActivity;
    public static Activity getCurrentActivity() {
        return currentActivity;
    }
    public static Activity setCurrentActivity(Activity activity) {
        return currentActivity = activity;
    }

    /**
     * Holds the parsed app_configuration.json; loadConfiguration on the pool thread and
     * getConfiguration on first read both fill it from the same asset.
     */
    public static Configuration configuration;
    /**
     * Runs on the executor thread started in onCreate. The role must be copied into app.util.UserSession
     * right after parsing so static readers see the same role. The reflective init is optional:
     * any failure is logged and AppSettings.init still runs.
     */
    private void loadConfiguration() {
        Gson gson = new Gson();
        configuration = gson.fromJson(AssetReader.read(instance, "app_configuration.json"), Configuration.class);
        /**
         * 需要同步到静态变量中
         */
        app.util.UserSession.role = configuration.role;
        try {
            Class clazz = Class.forName("edu.zenveza.learningmachineandroidapp.PythonModel.PythonModelUtil");
            // init is looked up as a static method taking a Context, so invoke gets a null
            // receiver and this Application as the argument.
            Method method = clazz.getMethod("init", Context.class);
            method.invoke(null, this);
        }catch (Exception e) {
            Log.w("StudyApp", "swallowed Exception", e);
        }
        AppSettings.init(this);
    }
    public static App getApp() {
        return instance;
    }
    /**
     * Parses on demand if the background load has not assigned configuration yet. It syncs
     * app.util.UserSession the same way so both paths leave the same state.
     */
    public static Configuration getConfiguration() {
        // Lazy path for callers that read before the pool thread has assigned the field; it reads
        // the asset through instance, so it only works once onCreate has started.
        if(configuration == null) {
            Gson gson = new Gson();
            configuration = gson.fromJson(AssetReader.read(instance, "app_configuration.json"), Configuration.class);
            /**
             * 需要同步到静态变量中
             */
            app.util.UserSession.role = configuration.role;
        }
        return configuration;
    }

    /**
     * 重新登录
     * @param needRestart 是否提示系统已升级
     * @param activity
     */
    private void relogin(boolean needRestart, Activity activity) {
        // Toast duration 1 is the value of Toast.LENGTH_LONG.
        if(needRestart) {
            Toast.makeText(activity, "系统已升级，请重新登录", 1).show();
        }
        // The stored session is cleared and discipline and credentials are reset before
        // MainActivity is started, so the new screen starts from that reset state.
        UserSession.clear(activity);
        initDiscipline(activity);
        Intent intent = new Intent(activity, MainActivity.class);
        // CLEAR_TASK together with NEW_TASK finishes every activity in the current task and makes
        // MainActivity its root, so Back cannot return to screens from the old session; the
        // "login" extra is left for MainActivity to read.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("login", "login");
        activity.startActivity(intent);
    }

    public final void initDiscipline(Context context) {
        /**
         * 默认数学学科
         */
        Discipline.setDefault("math");
        /**
         * 学科
         */
        String sub = AppSettings.getSubject(context);
        Discipline.setCurrent(context, sub);
        /**
         * 设置学科的appId和appKey
         */
        AppSettings.setAppCredentials(Discipline.getAppId(), AppSettings.getAppKey(context, Discipline.getCurrent()));
    }

    public final void initServerType() {
        // The same value, 0, goes to both ServerConfig calls (pinDefaultServerType first, then
        // initServerType) and is echoed in the log line below next to fixed values.
        final int remoteConfigured = 0;
        ServerConfig.pinDefaultServerType(this, remoteConfigured);
        ServerConfig.initServerType(this, remoteConfigured);

        Log.i("StudyApp", "default server type=" + remoteConfigured
                + " (versionCode=" + 230
                + ", even=" + true
                + ")");
    }

    /**
     * 初始化日志: 控制台输出与按天清理的文件输出
     */
    public final void initCache() {
        // Every level is logged under one tag, each entry with thread info, a two-frame stack
        // trace and a border, and each entry passes through LogInterceptor before it reaches a
        // printer.
        LogConfiguration logConfig = new LogConfiguration.Builder()
                .logLevel(LogLevel.ALL)
                .tag("DEMO_LEARN_MACHINE")
                .enableThreadInfo()
                .enableStackTrace(2)
                .enableBorder()
                .addInterceptor(new LogInterceptor())
                .build();

        // Files go to <dataDir>/log/; mkdir only has to create that last directory because the app
        // data directory already exists.
        String path = String.format("%s/log/", this.getDataDir().getAbsolutePath());
        File file = new File(path);
        if (!file.exists()) {
            file.mkdir();
        }
        // Two printers: AndroidPrinter writes to logcat, and FilePrinter writes into the log
        // directory with names from LogFileNameGenerator and text from LogFlattener; the clean
        // strategy deletes files last modified more than 604800000 ms (seven days) ago.
        XLog.init(logConfig, new AndroidPrinter(true),
                new FilePrinter.Builder
                (
                        path
                )
                        .fileNameGenerator(new LogFileNameGenerator())
                        .backupStrategy(new FileSizeBackupStrategy2(3145728L, 3145728))
                        .cleanStrategy(new FileLastModifiedCleanStrategy(604800000L))
                        .flattener(new LogFlattener())
                        .build()
        );
    }

    /**
     * One app-wide slot for a dialog, written and read through the two accessors below.
     */
    public AlertDialog alertDialog = null;
    public AlertDialog getAlertDialog() {
        return alertDialog;
    }

    public void setAlertDialog(AlertDialog dialog) {
        alertDialog = dialog;
    }

    public final void checkUpgrade() {
        // Copied once into a local because the lifecycle callbacks can set the field to null at
        // any moment; both checks and the posted lambda then use the same activity.
        final Activity curAct = currentActivity;
        if (curAct == null) {
            return;
        }
        if(curAct.isFinishing()) {
            return;
        }
        // Read on the calling thread before posting, so the lambda gets a fixed value; relogin
        // shows the upgrade toast only when it is true.
        final boolean needRestart = V3ApiClient.consumeUpgradeRelogin();
        // 重登一律在主线程进行
        curAct.runOnUiThread(() -> relogin(needRestart, curAct));
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set first, because AssetReader reads and getConfiguration later in startup rely on
        // instance.
        instance = this;
        /**
         * 设置默认夜间模式
         */
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        /**
         * 预先初始化OpenInstall
         */
        OpenInstall.preInit(this);
        /**
         * V3 统一请求/响应/错误日志监听
         */
        NetworkSetup.register(this);
        // Reauth signals from V3ApiClient are routed to checkUpgrade, which does nothing while no
        // activity is resumed.
        V3ApiClient.setReauthListener(() -> checkUpgrade());
        app.util.UserSession.init();
        /**
         * Crash Handler
         */
        CrashHandler
                .getInstance()
                .init(this);
        initCache();
        registerActivityLifecycleCallbacks(new AppLifecycleListener());
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Each resume makes that activity the current one and starts page tracking under
                // its class name.
                setCurrentActivity(activity);
                PageTracker.onPageStart(activity.getClass().getName());
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // The field is cleared only while the pausing activity is still the current one,
                // so a late callback does not wipe an activity that has already resumed.
                if (getCurrentActivity() == activity) {
                    setCurrentActivity(null);
                }
                PageTracker.onPageEnd(activity.getClass().getName());
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Same guard as in onActivityPaused, for an activity that is destroyed while it is
                // still stored.
                if (getCurrentActivity() == activity) {
                    setCurrentActivity(null);
                }
            }
        });

        /**
         * 初始化配置
         */
        ThreadPools.get().execute(()->{
            // Parsing runs off the main thread; code that needs the configuration before this
            // finishes goes through getConfiguration.
            loadConfiguration();
        });
        /**
         * 初始化网络类型
         */
        NetworkSetup.prepare(this);
        NetworkSetup.start(this);
        /**
         * 初始化server type
         */
        initServerType();
        /**
         * 反射初始化可裁剪的会员模块
         */
        try {
            // The class is looked up by name and called through a static init(Context); catching
            // Throwable also covers linkage errors, so startup goes on with only a warning when
            // the class is absent.
            Class<?> vip = Class.forName("f.a.e.d");
            vip.getMethod("init", Context.class).invoke(null, this);
        } catch (Throwable ignored) {
            android.util.Log.w("App", "VipInitializer 未接入（可裁剪模块）: " + ignored);
        }
        /**
         * 敏感权限管理
         */
        PermissionManager.init(this);
        // The opener resolves ArticleActivity by name on each call; null data leaves out the
        // "words" extra, and a ClassNotFoundException is only logged, so nothing opens.
        ArticleLauncher.setOpener((context, data) -> {
            try {
                Class<?> act = Class.forName("edu.zenveza.learningmachineandroidapp.activity.ArticleActivity");
                Intent intent = new Intent(context, act);
                if(data != null) {
                    intent.putExtra("words", data);
                }
                context.startActivity(intent);
            }catch (ClassNotFoundException exception) {
                Log.w("StudyApp", "swallowed ClassNotFoundException", exception);
            }
        });
        try {
            // Flags 0 asks for no extra package details; only versionName and versionCode are
            // copied to ComAppInfo, and on failure they keep their previous values.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            ComAppInfo.versionName = packageInfo.versionName;
            ComAppInfo.versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("StudyApp", "exception", e);
        }
    }
}
