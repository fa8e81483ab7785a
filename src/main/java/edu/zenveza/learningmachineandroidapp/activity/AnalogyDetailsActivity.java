/*
 * Shows one analogy-reasoning exercise that arrives as a JSON string in the "analogyData" extra.
 * onCreate binds the views, hiding the progress, description and empty views, wires the back
 * button, then calls initData to parse the JSON. exerciseInfo fills the subject and grade label,
 * date, type and shortened number and gives the page URL for the WebView; procedureJson gives the
 * answer image, which Glide loads into a zoomable PhotoView. A gif spinner covers the page load
 * until the WebViewClient reports the page finished. The floating menu made in initData is shown
 * on resume and hidden on pause, and the WebView's cache, history and form data are cleared on
 * destroy.
 */
package edu.zenveza.learningmachineandroidapp.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralvirix.common.CommonData.Discipline;
import com.github.chrisbanes.photoview.PhotoView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import framework.core.base.res.R;
import app.feedback.FloatMenu;

import app.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类比推理习题详情界面
 */
public class AnalogyDetailsActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "AnalogyDetailsActivity";
    //返回
    private ImageView mIvBack;
    //学科、年级
    private TextView mTvItemSubject;
    //时间
    private TextView mTvItemDate;
    //题型
    private TextView mTvType;
    //题号
    private TextView mTvProcedureNo;
    //显示习题
    private WebView mWebView;
    //ScrollView
    private ScrollView mScrollView;
    //显示答案
    private PhotoView mIvAnswer;
    //进度条
    private ImageView mIvProgress;
    //描述信息
    private TextView mTvDescription;
    //空数据提示
    private ImageView mIvEmpty;
    private FloatMenu mFloatMenu;
    /**
     * Whole parsed payload; set only when the extra is non-empty and valid JSON, otherwise it
     * stays null.
     */
    private JSONObject mJSONData;
    /**
     * 学科：数学什么的
     */
    private String mSelectedSubject;
    /**
     * 学期：高中什么的
     */
    private String mSelectedPeriod;

    @SuppressLint("CheckResult")
    private void initData() {
        // Created before any check on the intent, so it exists even when no data arrives.
        mFloatMenu = new FloatMenu(this);
        String html = "";
        /**
         * 获取传递数据
         */
        Intent intent = this.getIntent();
        // With no extras or an empty analogyData, nothing below runs and the views keep what
        // initView and the layout gave them.
        if (intent != null) {
            Bundle mBundle = intent.getExtras();
            if (mBundle != null) {
                /**
                 * 学科
                 */
                mSelectedSubject = mBundle.getString("subject");
                /**
                 * 学期
                 */
                mSelectedPeriod = mBundle.getString("period");
                //获取习题数据
                String analogyData = mBundle.getString("analogyData");

                if (!TextUtils.isEmpty(analogyData)) {
                    try {
                        // Any missing key makes a getXxx call throw, which skips every later step;
                        // a missing "procedureNo", for example, leaves both the page and the
                        // answer image unloaded.
                        mJSONData = new JSONObject(analogyData);
                        //习题信息
                        JSONObject exerciseInfo = mJSONData.getJSONObject("exerciseInfo");
                        //年级
                        String grade = exerciseInfo.getString("grade");
                        //学科
                        String subject = exerciseInfo.getString("subject");
                        //subject转为中文
                        if (!TextUtils.isEmpty(subject)
                                && !"null".equals(subject)) {
                            // Reached only when subject is non-empty and not the text "null",
                            // which org.json's getString returns for a JSON null; the same test
                            // guards grade, html and answerurl.
                            subject = Discipline.subjectName(subject);
                        } else {
                            subject = "";
                        }
                        //grade
                        if (!TextUtils.isEmpty(grade)
                                && !"null".equals(grade)) {
                            // Grade is appended with no separator, for example subjectName("math")
                            // followed directly by the grade text; an empty or "null" subject
                            // leaves the label as the grade alone.
                            subject += grade;
                        }
                        //显示在页面上
                        mTvItemSubject.setText(subject);

                        //更新时间
                        long updateTime = exerciseInfo.getLong("updatetime");
                        // getLong also accepts a numeric string; any other value throws and ends
                        // parsing here.
                        String itemDate = AppUtils.formatDate(updateTime);

                        mTvItemDate.setText(itemDate);
                        //题型
                        String topicType = exerciseInfo.getString("topictype");
                        mTvType.setText(topicType);
                        //题号
                        String procedure_no = exerciseInfo.getString("procedureNo");
                        if (!TextUtils.isEmpty(procedure_no)) {
                            // Only the last 8 characters are shown: "ABCDEFGHIJKL" (12 characters)
                            // gives substring(4) = "EFGHIJKL", while a shorter value such as "123"
                            // stays whole because Math.max clamps the start to 0; an empty number
                            // leaves the view's layout text.
                            Log.i(TAG, "initData: procedureNo = " + procedure_no);
                            //题号长度过长，因此要截取
                            String no = procedure_no.substring(Math.max(0, procedure_no.length() - 8));
                            mTvProcedureNo.setText("题号：" + no);
                        }
                        //习题页面地址
                        html = exerciseInfo.getString("html");

                        if (!TextUtils.isEmpty(html)
                                && !"null".equals(html)) {
                            //显示加载动画并加载url
                            mIvProgress.setVisibility(View.VISIBLE);
                            // The spinner is shown before loadUrl and plays gif_loading cropped to
                            // 300x300 until onPageFinished hides it.
                            Glide
                                    .with(this)
                                    .asGif()
                                    .override(300, 300)
                                    .load(R.drawable.gif_loading)
                                    .centerCrop()
                                    .into(this.mIvProgress);

                            // onPageFinished in the client set below is the only place that hides
                            // the spinner; the other overrides just call super.
                            mWebView.loadUrl(html);
                            // 设置可以支持缩放
                            WebSettings settings = mWebView.getSettings();
                            // Wide viewport with overview mode fits the page to the view width;
                            // pinch zoom is on while the on-screen zoom buttons are hidden, text
                            // stays at 100 percent, and media may start without a tap.
                            settings.setUseWideViewPort(true);
                            //设置默认为可以支持大屏幕缩放
                            settings.setLoadWithOverviewMode(true);
                            //设置是否允许webview使用缩放的功能
                            settings.setSupportZoom(true);
                            // 设置出现缩放工具
                            settings.setBuiltInZoomControls(true);
                            //隐藏缩放按钮
                            settings.setDisplayZoomControls(false);
                            //文字缩放比例
                            settings.setTextZoom(100);
                            //允许媒体自动播放
                            settings.setMediaPlaybackRequiresUserGesture(false);
                            mWebView.setWebViewClient(new WebViewClient() {
                                @Override
                                public void onPageFinished(WebView webView, String s) {
                                    super.onPageFinished(webView, s);
                                    mIvProgress.setVisibility(View.GONE);
                                }

                                @Override
                                public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
                                    super.onPageStarted(webView, s, bitmap);
                                }
                            });

                            mWebView.setWebChromeClient(new WebChromeClient() {
                                @Override
                                public void onProgressChanged(WebView webView, int i) {
                                    super.onProgressChanged(webView, i);
                                }
                            });
                        }

                        // Read even when html was empty or "null", so the answer image can show
                        // without the page; a missing procedureJson or answerurl key ends parsing
                        // here.
                        JSONObject procedureJson = mJSONData.getJSONObject("procedureJson");
                        String answerUrl = procedureJson.getString("answerurl");
                        Log.i(TAG, "initData: answerUrl[" + answerUrl + "]");
                        /**
                         * 显示答案
                         */
                        if (!TextUtils.isEmpty(answerUrl)
                                && !"null".equals(answerUrl)) {
                            // Integer.MIN_VALUE is Glide's SIZE_ORIGINAL, so the answer is decoded
                            // at full size for zooming; RGB_565 uses two bytes per pixel instead
                            // of four, and ALL caches both the source and the decoded result on
                            // disk.
                            RequestOptions options = new RequestOptions()
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .override(Integer.MIN_VALUE, Integer.MIN_VALUE)
                                    .format(DecodeFormat.PREFER_RGB_565);
                            Glide
                                    .with(this)
                                    .setDefaultRequestOptions(options)
                                    .load(answerUrl)
                                    .into(mIvAnswer);
                        }
                    } catch (JSONException e) {
                        // Errors are only logged; views filled before the failing key keep their
                        // values and the rest stay as initView left them.
                        Log.e("StudyApp", "exception", e);
                    }
                }
            }
        }
    }

    private void initListener() {
        mIvBack.setOnClickListener(this);
    }

    private void initView() {
        mIvBack = (ImageView) findViewById(R.id.activity_fill_question_details_iv_back);
        mTvItemSubject = (TextView) findViewById(R.id.activity_fill_question_details_tv_itemSubject);
        mTvItemDate = (TextView) findViewById(R.id.activity_fill_question_details_tv_itemDate);
        mTvType = (TextView) findViewById(R.id.activity_fill_question_details_tv_type);
        mTvProcedureNo = (TextView) findViewById(R.id.activity_fill_question_details_tv_procedureNo);
        mWebView = (WebView) findViewById(R.id.activity_fill_question_details_webView);
        mScrollView = (ScrollView) findViewById(R.id.activity_fill_question_details_scrollView);
        mIvAnswer = (PhotoView) findViewById(R.id.activity_fill_question_details_iv_answer);
        mIvProgress = (ImageView) findViewById(R.id.activity_fill_question_details_iv_progress);
        mTvDescription = (TextView) findViewById(R.id.activity_fill_question_details_tv_description);
        mIvEmpty = (ImageView) findViewById(R.id.activity_fill_question_details_iv_empty);
        // These start hidden; only the html branch in initData shows the progress view again.
        mIvProgress.setVisibility(View.GONE);
        mTvDescription.setVisibility(View.GONE);
        mIvEmpty.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.activity_fill_question_details_iv_back) {
            //防误触
            if (AppUtils.isFastClick()) {
                return;
            }
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fill_question_details);
        AppUtils.setupWindow(getWindow());
        initView();
        initListener();
        initData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // clearCache(true) removes the WebView's disk cache files as well as its memory cache.
        mWebView.clearCache(true);
        mWebView.clearHistory();
        mWebView.clearFormData();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mFloatMenu != null) {
            mFloatMenu.hide();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // No null check is needed here because initData always creates mFloatMenu during onCreate,
        // before the first resume.
        mFloatMenu.show();
    }
}
