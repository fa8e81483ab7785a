/*
 * Shows a screen with a back image and one button: the back image closes the screen and the button
 * starts NewGuideStudyActivity. onCreate inflates the layout, applies AppUtils to the window,
 * looks up both views, routes their clicks to onClick and shows a FloatMenu. The handler holds the
 * activity only weakly and handles no message kinds. onDestroy drops any messages still queued on
 * it.
 */
package edu.zenveza.learningmachineandroidapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import app.util.AppUtils;

import app.feedback.FloatMenu;

import edu.zenveza.learningmachineandroidapp.word.R;

import java.lang.ref.WeakReference;

public class NewGuideStudySelectActivity extends AppCompatActivity {
    private static final String TAG = "NewGuideStudySelectActivity";
    private ImageView mIvBack;
    private ImageView btn;


    private GuideStudyHandler mHandler = new GuideStudyHandler(this);
    public static class GuideStudyHandler extends Handler {
        /**
         * Weak, so a message still queued does not keep a finished activity alive; handleMessage
         * returns early once the activity has been collected.
         */
        private final WeakReference<AppCompatActivity> mContext;
        public GuideStudyHandler(AppCompatActivity context) {
            mContext = new WeakReference<>(context);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            NewGuideStudySelectActivity activity = (NewGuideStudySelectActivity) mContext.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
            }
        }
    }

    /**
     * Both views share onClick, which tells them apart by view id.
     */
    private void initListener() {
        mIvBack.setOnClickListener(this::onClick);
        btn.setOnClickListener(this::onClick);
    }

    private void initData() {
    }

    private void initView() {
        mIvBack = findViewById(R.id.activity_guide_iv_back);
        btn=findViewById(R.id.btn);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.activity_guide_iv_back) {
            finish();
        }else if(id == R.id.btn){
            startActivity(new Intent(this,NewGuideStudyActivity.class));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_guide_study_select);
        AppUtils.apply(getWindow());
        // initView must run before initListener, because the listeners are set on the views it
        // looks up; in the other order setOnClickListener would be called on null fields.
        initView();
        initListener();
        new FloatMenu(this).show();
        initData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mHandler != null) {
            // A null token removes every pending callback and message on this handler, whatever
            // its kind.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }
}
