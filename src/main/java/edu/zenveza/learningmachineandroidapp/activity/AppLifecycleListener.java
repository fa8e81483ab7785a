/*
 * Tracks whether the app is in the foreground by counting started activities, forces every
 * activity into landscape, and reports page presence to a server. The lifecycle callbacks share
 * the activity counter and the background flag. onActivityResumed maps the resumed activity to a
 * description and posts a foreground event. onActivityStopped posts a background event once the
 * count falls to zero. Both reports go through uploadStudyState, which returns early unless the
 * privacy flags in UserSession allow it, then posts a one-element JSON array through V3ApiClient
 * and only logs the outcome.
 */
package edu.zenveza.learningmachineandroidapp.activity;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import edu.zenveza.learningmachineandroidapp.MainActivity;
import edu.zenveza.learningmachineandroidapp.MineActivity;

import app.prefs.UserSession;
import app.net.v3.V3ApiClient;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: 应用生命周期监听器
 */
public class AppLifecycleListener implements Application.ActivityLifecycleCallbacks {
    /**
     * Counts activities that are between onActivityStarted and onActivityStopped. For example, A
     * starts (1), B starts (2), A stops (1), B stops (0), and only the last step triggers the
     * background event.
     */
    private int countActivity = 0;
    /**
     * Starts false, so the very first launch counts as foreground without a log line. Only
     * onActivityStopped sets it to true.
     */
    private boolean isBackground = false;
    public boolean isAppInForeground() {
        return !isBackground;
    }

    /**
     * Called from two callbacks so that landscape is requested before the activity is created on
     * newer releases and right after creation on older ones.
     */
    private void applyOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    @Override
    public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
        // The framework only delivers this pre-create callback on API 29 and later.
        applyOrientation(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // On releases below 29 the pre-create callback never arrives, so orientation is applied
        // here instead. The version check keeps newer releases from applying it a second time.
        if (Build.VERSION.SDK_INT < 29) applyOrientation(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        countActivity++;
        // The app counts as returning only on the zero-to-one transition after a background event.
        // Other starts just increase the count.
        if (countActivity == 1 && isBackground) {
            isBackground = false;
            Log.i("ixsApplication", "onActivityStarted: 应用进入前台");
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Resuming also clears the flag, because onActivityStarted only clears it when the count
        // is exactly 1.
        if (isBackground) {
            isBackground = false;
            Log.i("ixsApplication", "onActivityStarted: 应用进入前台");
        }

        // 视频页和练习页不上报前台状态
        if (isActivity(activity, "edu.zenveza.knowledgegraph.VideoActivity")) ;
        else if (isActivity(activity, "edu.zenveza.knowledgegraph.StudyPracticeActivity")) ;
        else {
            // The first matching branch wins. instanceof checks also match subclasses, while
            // isActivity matches only the exact class name. Any activity that is not listed falls
            // through to the generic online description.
            String content = null;

            if (activity instanceof StartActivity) {
                content = "正在启动应用";
            } else if (activity instanceof MainActivity) {
                content = "用户处于首页面";
            } else if (isActivity(activity, "edu.zenveza.learningmachineandroidapp.activity.QualityClassActivity")) {
                content = "用户处于精品专题课首页面";
            } else if (isActivity(activity, "edu.zenveza.learningmachineandroidapp.activity.QualityExpandActivity")) {
                content = "用户处于素质拓展首页面";
            } else if (activity instanceof MineActivity) {
                content = "用户处于用户管理页面";
            } else if (isActivity(activity, "edu.zenveza.learningmachineandroidapp.activity.ArticleCorrectActivity")) {
                content = "用户处于作文批改页面";
            } else if (isActivity(activity, "edu.zenveza.knowledgegraph.NewKGActivity")) {
                content = "用户处于知识图谱页面";
            } else if (isActivity(activity, "edu.zenveza.learningmachineandroidapp.activity.FastCorrectActivity")) {
                content = "用户处于作业批改页面";
            } else if (isActivity(activity, "edu.zenveza.learningmachineandroidapp.activity.CameraActivity")) {
                content = "用户处于拍照页面";
            } else if (isActivity(activity, "edu.zenveza.learningmachineandroidapp.activity.CropActivity")) {
                content = "用户处于图谱裁剪页面";
            } else if (isActivity(activity, "edu.zenveza.learningmachineandroidapp.activity.CropErrorBookActivity")) {
                content = "用户处于错题本裁剪页面";
            } else if (isActivity(activity, "edu.zenveza.learningmachineandroidapp.activity.HistoryActivity")) {
                content = "用户处于作业批改历史记录页面";
            } else if (isActivity(activity, "edu.zenveza.knowledgegraph.EvaluationReportActivity")) {
                content = "用户处于评测报告页面";
            } else if (activity instanceof GuideStudyActivityNew || activity instanceof NewGuideStudySelectActivity) {
                content = "用户处于引导学页面";
            } else if (isActivity(activity, "edu.zenveza.learningmachineandroidapp.activity.ErrorBookActivity")) {
                content = "用户处于错题本页面";
            } else if (isActivity(activity, "edu.zenveza.learningmachineandroidapp.activity.AnalogyHistoryActivity")) {
                content = "用户处于错题本举一反三打印历史记录页面";
            } else if (isActivity(activity, "edu.zenveza.learningmachineandroidapp.activity.AnalogyDetailsActivity")) {
                content = "用户处于错题本举一反三详情页面";
            } else if (activity instanceof SelectGradeActivity || isActivity(activity, "edu.zenveza.learningmachineandroidapp.usernewactivity.MineSelectGradeActivity"))
                content = "用户处于年级选择页面";
            else if (isActivity(activity, "edu.zenveza.learningmachineandroidapp.activity.StudyCaseActivity"))
                content = "用户处于学情报告页面";
            else if (isActivity(activity, "edu.zenveza.learningmachineandroidapp.activity.SelectTeachingMaterialActivity"))
                content = "用户处于选择待批改的教辅页面";
            else if (isActivity(activity, "edu.zenveza.learningmachineandroidapp.activity.ErrorDownloadActivity"))
                content = "用户处于错题本打印页面";
            else if (isActivity(activity, "edu.zenveza.learningmachineandroidapp.test.CourseSelectActivity") ||
                    isActivity(activity, "edu.zenveza.learningmachineandroidapp.test.ChapterSelectActivity")) {
                content = "用户处于AI智能测准备页面";
            } else if (isActivity(activity, "edu.zenveza.learningmachineandroidapp.test.AIIntelTestHistoryActivity")) {
                content = "用户处于AI智能测历史记录页面";
            } else if (isActivity(activity, "edu.zenveza.learningmachineandroidapp.test.OldExamTestActivity") ||
                    isActivity(activity, "edu.zenveza.learningmachineandroidapp.test.PaperDetailsActivity")) {
                content = "用户处于阶段真题测页面";
            } else {
                content = "用户在线";
            }

            // Event type 1 means foreground. Every resume of an activity that is not excluded
            // posts one event, so moving between pages sends one per page shown.
            uploadStudyState(activity, 1, content);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        countActivity--;
        // Using <= 0 still fires the event if the counter has gone below zero. The !isBackground
        // check stops repeated background events until a foreground transition resets the flag.
        if (countActivity <= 0 && !isBackground) {
            isBackground = true;
            String resource = "应用进入后台，设备可能正在运行其他应用";
            Log.i("ixsApplication", "onActivityPaused:" + resource);
            uploadStudyState(activity, 2, resource);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * Compares the fully qualified runtime class name with the given string, so a subclass of the
     * named class does not match.
     */
    private boolean isActivity(Activity activity, String activityName) {
        return activityName.equals(activity.getClass().getName());
    }

    private void uploadStudyState(Activity activity, int eventType, String description) {
        // Nothing is sent unless both privacy flags stored in UserSession are true.
        if (!UserSession.getShowAgreePrivacy(activity) || !UserSession.isAgreePrivacy(activity))
            return;
        try {
            JSONArray array = new JSONArray();
            JSONObject object = new JSONObject();

            object.put("userId", UserSession.getUserId(activity));

            // The event time is the current time minus 10000 ms, which places it 10 seconds in the
            // past.
            object.put("eventDate", System.currentTimeMillis() - 10000);
            // Each event gets a fresh random id, so two reports of the same page never share one.
            object.put("eventInstanceId", UUID.randomUUID());
            // Any eventType other than 1 maps to background, so the 2 passed by onActivityStopped
            // gives "background" and "后台".
            object.put("eventName", eventType == 1 ? "foreground" : "background");
            object.put("eventDescription", eventType == 1 ? "前台" : "后台");
            object.put("eventResource", description);

            // JSONArray.put returns the same array, so the request body is an array holding this
            // single event. Both callbacks only log the result, and no retry is made.
            V3ApiClient.sendRequest(activity, "POST", "/uni/v3/edu/events", array.put(object), new V3ApiClient.ResponseCallback() {
                @Override
                public void onSuccess(Object result) {
                    Log.i("application", "uploadStudyState_onResponse: " + result);
                }

                @Override
                public void onFailure(int code, String errorMsg) {
                    Log.e("application", "uploadStudyState_onFailure: " + errorMsg);
                }
            });
        } catch (JSONException e) {
            // If building the JSON fails, the exception is logged and no request is sent.
            Log.e("AxsEdu", "exception", e);
        }
    }
}
