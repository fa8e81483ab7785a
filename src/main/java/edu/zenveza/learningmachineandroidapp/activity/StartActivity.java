/*
 * Splash screen that shows the start image, checks for an update, then opens the login screen or a
 * home screen. checkVersionAndJump starts the update check and also posts jumpMain as a 5-second
 * fallback. The check callback either blocks navigation (result 2) or navigates at once. mJumped
 * keeps navigation to a single run and mForceUpdate suppresses it. A local broadcast can cancel
 * the pending fallback, and download events and activity results are passed to
 * ImageDownloadHelper.
 */
package edu.zenveza.learningmachineandroidapp.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.prefs.UserSession;
import app.util.AppUtils;
import app.net.config.TokenStore;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import core.app.update.install.ImageDownloadHelper;
import app.update.ActivityNavigator;
import app.update.UpdateChecker;
import app.update.ValueHolder2;

import androidx.appcompat.app.AppCompatActivity;

import edu.zenveza.learningmachineandroidapp.MainActivity;
import edu.zenveza.learningmachineandroidapp.word.R;
import edu.zenveza.learningmachineandroidapp.wordhome.WordHomeActivity;

import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StartActivity extends AppCompatActivity {

    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread.
     */
    private final Handler handler = new Handler();
    private BroadcastReceiver receiver;
    private LocalBroadcastManager broadcastManager;
    private boolean mForceUpdate = false;
    private boolean mJumped = false;

    /**
     * Can run from the timeout or the update callback, but mJumped lets it navigate only once.
     * Without a login session and a valid JWT it opens login; otherwise a boolean resource chooses
     * the word-only home or the main screen. It then finishes with no transition animation.
     */
    private final Runnable jumpMain = new Runnable() {
        @Override
        public void run() {
            if (mJumped || mForceUpdate) return;
            mJumped = true;
            // 检查登录态：若未登录，跳转到登录页
            if (!UserSession.isLoggedIn(StartActivity.this) && TokenStore.getValidJwt(StartActivity.this) == null) {
                // The login screen is started by class name through ActivityNavigator rather than
                // by an Intent on a class.
                ActivityNavigator.startActivity(StartActivity.this, "edu.zenveza.learningmachineandroidapp.user.LoginActivity", null);
            } else {
                boolean wordOnly = getResources().getBoolean(R.bool.is_wordonly_app);
                if (wordOnly) {
                    startActivity(new Intent(StartActivity.this, WordHomeActivity.class));
                } else {
                    startActivity(new Intent(StartActivity.this, MainActivity.class));
                }
            }
            overridePendingTransition(0, 0);
            finish();
        }
    };

    /**
     * 检查更新后跳转
     */

    private void checkVersionAndJump() {
        // 检查更新
        UpdateChecker.checkUpdate(this, false, result -> runOnUiThread(() -> {
            // A result of 2 cancels the fallback and sets mForceUpdate, so the activity stays. Any
            // other result cancels the timer and navigates at once, unless navigation already
            // happened.
            if (result == 2) {
                mForceUpdate = true;
                handler.removeCallbacks(jumpMain);
            } else if (!mJumped) {
                handler.removeCallbacks(jumpMain);
                jumpMain.run();
            }
        }));
        // 5 秒超时回退
        handler.postDelayed(jumpMain, 5000);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 屏蔽返回键
        if(keyCode == KeyEvent.KEYCODE_BACK){
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request and result codes are forwarded so the download helper can react to screens it
        // started.
        ImageDownloadHelper.handleActivityResult(this, requestCode, resultCode);
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        AppUtils.setFullScreen(this.getWindow());

        ImageView imageView = findViewById(R.id.start_bg);

        // 定制渠道的启动画面使用gif加载，GIF 动画只播放一遍
        if (TextUtils.equals("IXueSi", AppUtils.getChannelName(this))) {
            // Only one specific channel gets the animated splash. The GIF is decoded at screen
            // size and played once; a resource that is not a GIF is ignored, so the layout's own
            // image stays.
            Glide.with(this)
                    .load(R.mipmap.axs_start)
                    .override(AppUtils.getScreenWidth(this), AppUtils.getScreenHeight(this))
                    .into(new SimpleTarget<Drawable>() {
                        @Override
                        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                            if (resource instanceof GifDrawable) {
                                GifDrawable gif = (GifDrawable) resource;
                                gif.setLoopCount(1);
                                imageView.setImageDrawable(resource);
                                gif.start();
                            }
                        }
                    });
        }

        // The update check starts before the receiver and EventBus are registered.
        checkVersionAndJump();
        broadcastManager = LocalBroadcastManager.getInstance(StartActivity.this);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Log.e("onReceive: ", Objects.requireNonNull(action));
                // Only cancels the timed fallback. mJumped is not set, so an update callback can
                // still navigate.
                handler.removeCallbacks(jumpMain);
            }
        };
        broadcastManager.registerReceiver(receiver, new IntentFilter("ACTION_BOOT_COMPLETE_LOCAL"));
        // Needed for onAndroidDownloadEvent to receive events; it is paired with the unregister
        // call in onDestroy.
        EventBus.getDefault().register(StartActivity.this);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(jumpMain);
        // Setting mJumped stops a late update callback posted to the UI thread from navigating
        // away from a destroyed activity.
        mJumped = true;
        EventBus.getDefault().unregister(StartActivity.this);
        // Checked before unregistering the receiver.
        if (broadcastManager != null) {
            broadcastManager.unregisterReceiver(receiver);
        }
    }

    /**
     * 获取文件下载地址完成通知
     *
     * @param eventBusEvent 事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAndroidDownloadEvent(ValueHolder2 eventBusEvent) {
        // Delivered on the main thread; the event's value is handed to the download helper.
        ImageDownloadHelper.handleDownload(StartActivity.this, eventBusEvent.getValue());
    }
}
