/*
 * Intro screen shown before a vocabulary test. Start passes the extras this screen was launched
 * with, unchanged, to WordTestActivity and then closes this screen; Back only closes it. The
 * feedback dialog is shown on resume and released on pause.
 */
package edu.zenveza.learningmachineandroidapp.wordbook;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.feedback.view.FeedbackDialog;
import app.util.AppUtils;

public class WordTestPreActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageView mIvBack;
    private TextView mTvStartTest;
    private FeedbackDialog mFloatMenu;

    private Bundle mBundle;

    private void initData() {
        mFloatMenu = new FeedbackDialog(this);
        Intent intent = getIntent();
        if (intent != null) {
            // getExtras returns null when the launching intent had none, which the start handler
            // checks before copying.
            mBundle = intent.getExtras();
        }
    }

    private void initListener() {
        mIvBack.setOnClickListener(this);
        mTvStartTest.setOnClickListener(this);
    }

    private void initView() {
        mIvBack = findViewById(R.id.activity_pre_test_iv_back);
        mTvStartTest = findViewById(R.id.activity_pre_test_tv_start_test);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        if (AppUtils.isFastClick()) {
            return;
        }
        int id = v.getId();
        if (id == R.id.activity_pre_test_iv_back) {
            finish();
        } else if (id == R.id.activity_pre_test_tv_start_test) {
            // 开始测试
            Intent intent = new Intent(WordTestPreActivity.this, WordTestActivity.class);
            if (mBundle != null) {
                // The same Bundle is forwarded, so the test receives exactly what the caller
                // supplied here.
                intent.putExtras(mBundle);
            }
            startActivity(intent);
            // Finishing here means Back from the test skips this intro screen.
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_word_test_pre);
        AppUtils.setFullScreen(this.getWindow());
        initView();
        initListener();
        initData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mFloatMenu != null) {
            mFloatMenu.release();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // There is no null check; this relies on initData having created the dialog in onCreate.
        mFloatMenu.showView();
    }
}
