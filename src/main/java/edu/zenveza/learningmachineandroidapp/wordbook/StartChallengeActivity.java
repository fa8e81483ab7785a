/*
 * Shows a challenge start screen whose start button opens UnitSelectActivity and whose back button
 * closes the screen. Each time the screen resumes, it shows a floating feedback menu and, half a
 * second later, a full-screen dialog offering to create a word test. onResume and onPause work as
 * a pair: onResume posts the delayed dialog runnable on mHandler, and onPause removes it, releases
 * the menu and dismisses any open dialog. A pause within the 500 ms therefore never shows a
 * dialog. Submitting the dialog opens WordTestConditionActivity and finishes this activity.
 */
package edu.zenveza.learningmachineandroidapp.wordbook;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.cache.FullScreenDialog;
import app.util.AppUtils;
import app.feedback.view.FeedbackDialog;

import java.util.Objects;

/**
 * 开始挑战界面,用户可选择开始挑战或返回;进入界面后会弹出创建单词测试任务弹窗
 */
public class StartChallengeActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "StartChallengeActivity";

    private ImageView mIvBack;// 返回
    private TextView mTvStartCreateTask;// 开始创建任务
    private FullScreenDialog mAlertDialog;// 创建单词测试任务弹窗
    private FeedbackDialog mFloatMenu;// 浮窗菜单
    /**
     * The no-argument Handler uses the looper of the thread that builds the activity, so the
     * delayed dialog runs on that same thread alongside the activity's views.
     */
    private final Handler mHandler = new Handler();
    /**
     * Kept in a field so that onPause can cancel the very instance onResume posted;
     * removeCallbacks only matches that same object.
     */
    private final Runnable mShowDialogRunnable = this::showAlertDialog;

    public StartChallengeActivity() {
    }

    /**
     * 初始化数据
     */
    private void initData() {
        this.mFloatMenu = new FeedbackDialog(this);
    }

    /**
     * 设置监听器
     */
    private void initListener() {
        this.mIvBack.setOnClickListener(this);
        this.mTvStartCreateTask.setOnClickListener(this);
    }

    private void initView() {
        this.mIvBack = (ImageView)this.findViewById(R.id.activity_start_challenge_iv_back);
        this.mTvStartCreateTask = (TextView)this.findViewById(R.id.activity_start_challenge_tv_start);
    }

    /**
     * 显示创建单词测试任务弹窗
     */
    private void showAlertDialog() {
        // Any earlier dialog is dismissed and dropped before a new one is built, so repeated
        // resumes never stack two dialogs.
        if (this.mAlertDialog != null) {
            if (this.mAlertDialog.isShowing()) {
                this.mAlertDialog.dismiss();
            }

            this.mAlertDialog = null;
        }

        this.mAlertDialog = new FullScreenDialog(this, R.style.mydialog);
        this.mAlertDialog.setCancelable(true);
        // The back key can close the dialog, but taps outside its bounds are ignored.
        this.mAlertDialog.setCanceledOnTouchOutside(false);
        this.mAlertDialog.setContentView(R.layout.dialog_create_word_test);
        TextView tvCancel = (TextView)this.mAlertDialog.findViewById(R.id.dialog_create_word_test_tv_cancel);
        TextView tvSubmit = (TextView)this.mAlertDialog.findViewById(R.id.dialog_create_word_test_tv_submit);
        ImageView ivClose = (ImageView)this.mAlertDialog.findViewById(R.id.dialog_create_word_test_iv_close);
        // One listener serves all three views and branches on the view id; cancel and close only
        // dismiss the dialog and leave the user on this screen.
        View.OnClickListener listener = v -> {
            if (v.getId() == R.id.dialog_create_word_test_tv_cancel || v.getId() == R.id.dialog_create_word_test_iv_close) {
                this.mAlertDialog.dismiss();
            } else if (v.getId() == R.id.dialog_create_word_test_tv_submit) {
                this.mAlertDialog.dismiss();
                this.startActivity(new Intent(this, WordTestConditionActivity.class));
                this.finish();
            }

        };
        tvCancel.setOnClickListener(listener);
        tvSubmit.setOnClickListener(listener);
        ivClose.setOnClickListener(listener);
        Window window = this.mAlertDialog.getWindow();
        Objects.requireNonNull(window);

        WindowManager.LayoutParams lp = window.getAttributes();
        // -2 is WRAP_CONTENT, so the height follows the dialog layout.
        lp.height = -2;
        // The width is 51.3% of the screen width, truncated to an int: a 1920-pixel-wide screen
        // gives 1920 × 0.513 = 984.96, so 984.
        lp.width = (int)((float)AppUtils.getScreenWidth(this) * 0.513F);//设定宽度
        this.mAlertDialog.getWindow().setAttributes(lp);
        this.mAlertDialog.show();
    }

    @Override
    public void onClick(View v) {
        // Clicks for which AppUtils.isFastClick() returns true are ignored, with no other effect.
        if (!AppUtils.isFastClick()) {
            if (v.getId() == R.id.activity_start_challenge_iv_back) {
                this.finish();
            } else if (v.getId() == R.id.activity_start_challenge_tv_start) {
                this.startActivity(new Intent(this, UnitSelectActivity.class));
                this.finish();
            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_start_challenge);
        AppUtils.setFullScreen(this.getWindow());
        this.initView();
        this.initListener();
        // initView must run before initListener because the listeners are set on the views it
        // looks up; initData creates the menu that onResume shows afterwards.
        this.initData();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels a dialog still pending from onResume, so leaving within 500 ms shows nothing.
        this.mHandler.removeCallbacks(this.mShowDialogRunnable);
        if (this.mFloatMenu != null) {
            this.mFloatMenu.release();
        }

        if (this.mAlertDialog != null) {
            if (this.mAlertDialog.isShowing()) {
                this.mAlertDialog.dismiss();
            }

            this.mAlertDialog = null;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        this.mFloatMenu.showView();
        // The dialog appears 500 ms after every resume, not only the first, so returning to this
        // screen shows it again.
        this.mHandler.postDelayed(this.mShowDialogRunnable, 500L);
    }
}
