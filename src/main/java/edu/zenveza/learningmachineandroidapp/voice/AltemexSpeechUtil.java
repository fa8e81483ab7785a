/*
 * Speaks text through one static ExoPlayer, fetching audio from the education platform's synthesis
 * service when the text has not been played before. init stores the application context, picks a
 * cache directory and creates the player on the main thread. playTTS then either replays the file
 * mapped to that exact text or calls playTtsByEdu, which saves the returned MP3 and posts playback
 * to the main thread. playStatus is shared by every path: synthesis, the player listener and the
 * pause, resume and stop controls each overwrite it, and it is -1 before init and after destroy.
 */
package edu.zenveza.learningmachineandroidapp.voice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * TTS 工具类：通过 {@link EduAiSpeechClient} 合成语音，音频缓存到本地后交给播放器播放。
 *
 * <p>提供 init / resume / pause / stop / destroy / setSpeed / getPlayStatus 接口。
 */
public class AltemexSpeechUtil {

    private static final String TAG = "AltemexSpeechUtil";
    public static final int TTS_EVENT_SYNTHESIS_START = 1;
    public static final int TTS_EVENT_SYNTHESIS_END = 2;
    public static final int TTS_EVENT_PLAY_START = 3;
    public static final int TTS_EVENT_PLAY_END = 4;
    public static final int TTS_EVENT_PAUSE = 5;
    public static final int TTS_EVENT_RESUME = 6;

    //本地缓存目录（教育平台下发的 MP3 存盘）
    private static String outDir = "";
    //str -> 音频文件绝对路径缓存 (TTS)，命中则直接播放本地不再合成
    private static final Map<String, String> str2MavPathMap = new HashMap<>();

    //播放器；TTS 合成结果（MP3）直接交给它播放。
    private static ExoPlayer mMediaPlayer;



    private static Context appCtx;
    /**
     * Holds one of the TTS_EVENT_* values or -1. Whichever step ran last sets it, so it reflects
     * the latest event rather than the exact player state.
     */
    private static int playStatus = -1;
    private static int speedNum;

    //切到主线程执行；失败时在当前线程直接执行
    private static void runOnMain(Runnable task) {
        try {
            new Handler(Looper.getMainLooper()).post(task);
        } catch (Throwable t) {
            Log.w(TAG, "runOnMain failed", t);
            task.run();
        }
    }
    
    public static int getPlayStatus() {
        return playStatus;
    }

    /** 释放播放器并清空缓存映射。 */
    public static void destroy() {
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.stop();
                mMediaPlayer.release();
            } catch (Throwable t) {
                Log.w(TAG, "release player failed", t);
            }
            mMediaPlayer = null;
        }
        playStatus = -1;
        // Only the text-to-path mapping is cleared. MP3 files already written to outDir stay on
        // disk, and the next playTTS for any text synthesizes again.
        str2MavPathMap.clear();
    }

    /**
     * @param mode     未使用
     * @param speedNum 语速（仅保存）
     */
    public static void init(Context mContext, int mode, int speedNum) {
        if (mContext == null) return;
        appCtx = mContext.getApplicationContext();
        // The speed is only recorded here; the player's rate changes only when setSpeed is called.
        AltemexSpeechUtil.speedNum = speedNum;
        try {
            // Prefers the external cache directory and falls back to the internal one when it is
            // null or the lookup throws.
            outDir = (appCtx.getExternalCacheDir() != null) ? appCtx.getExternalCacheDir().getPath() : appCtx.getCacheDir().getPath();
        } catch (Throwable ignored) {
            outDir = appCtx.getCacheDir().getPath();
        }

        //播放器在主线程创建
        if (Looper.myLooper() == Looper.getMainLooper()) {
            initMediaPlayer(appCtx);
        } else {
            // When init runs off the main thread, the player is created asynchronously. A playTTS
            // issued right after init can therefore find mMediaPlayer still null and fall through
            // to synthesis even for cached text.
            runOnMain(new Runnable() {
                @Override public void run() { initMediaPlayer(appCtx); }
            });
        }

        Log.i(TAG, "init: edu backend（无厂商 SDK）outDir=" + outDir);
    }

    private static void initMediaPlayer(Context ctx) {
        // Repeated init calls reuse the existing player, so each player gets exactly one listener.
        if (mMediaPlayer != null) return;
        mMediaPlayer = new ExoPlayer.Builder(ctx).build();
        mMediaPlayer.setRepeatMode(0);
        mMediaPlayer.addListener(new Player.Listener() {
            @Override public void onIsPlayingChanged(boolean isPlaying) {
                playStatus = isPlaying ? TTS_EVENT_PLAY_START : TTS_EVENT_PLAY_END;
            }
            @Override public void onPlayerError(PlaybackException error) {
                Log.e(TAG, "onPlayerError: " + error.getMessage());
                playStatus = TTS_EVENT_PLAY_END;
            }
        });
    }

    /**
     * 播放文本：已有本地缓存则直接播放，否则通过教育平台合成后播放。
     *
     * @param msg          播放文本
     * @param needService  未使用
     */
    public static void playTTS(String msg, boolean needService) {
        if (msg == null || msg.trim().isEmpty()) return;

        // A cache hit still falls through to synthesis when playerPlayVoice returns false: the
        // player is missing, the file was deleted, or starting playback threw.
        if (str2MavPathMap.containsKey(msg)) {
            if (playerPlayVoice(msg)) return;
        }

        playTtsByEdu(msg);
    }

    //────────────────────────────────────────────
    //教育平台 TTS：合成 MP3、存盘后播放。
    //────────────────────────────────────────────

    private static void playTtsByEdu(final String text) {
        if (appCtx == null) { Log.w(TAG, "playTTS: context 未初始化"); return; }
        playStatus = TTS_EVENT_SYNTHESIS_START;
        EduAiSpeechClient.synthesize(appCtx, text, null, "mp3", new EduAiSpeechClient.Callback() {
            @Override public void onResult(int code, String reason, JSONObject data) {
                if (code == EduAiSpeechClient.CODE_OK && data != null) {
                    try {
                        // Each synthesis gets a new file named by the current time in
                        // milliseconds. The text is mapped to the file only after the write
                        // succeeds, so a failed write leaves no entry.
                        File mp3 = new File(outDir, "edu_tts_" + System.currentTimeMillis() + ".mp3");
                        EduAiSpeechClient.writeAudioTo(data, mp3);
                        str2MavPathMap.put(text, mp3.getAbsolutePath());
                        // The file is written on whatever thread delivers the callback, while
                        // playback is posted to the main thread where the player was created.
                        runOnMain(new Runnable() {
                            @Override public void run() {
                                if (!playerPlayVoice(text)) {
                                    playStatus = TTS_EVENT_PLAY_END;
                                }
                            }
                        });
                    } catch (Throwable t) {
                        Log.w(TAG, "edu tts save/play failed", t);
                        playStatus = TTS_EVENT_PLAY_END;
                    }
                } else {
                    Log.w(TAG, "edu tts failed code=" + code + " reason=" + reason);
                    playStatus = TTS_EVENT_PLAY_END;
                }
            }
        });
    }

    /**
     * 播放 msg 对应的本地缓存音频；开始播放返回 true。
     * 播放状态由 onIsPlayingChanged 回调更新。
     */
    private static boolean playerPlayVoice(String msg) {
        if (mMediaPlayer == null) return false;
        String path = str2MavPathMap.get(msg);
        if (path == null) return false;
        File f = new File(path);
        if (!f.exists()) return false;
        try {
            // Pausing, clearing and setting a single item replaces any clip that is playing, so a
            // new message interrupts the previous one instead of queuing behind it.
            if (mMediaPlayer.isPlaying()) mMediaPlayer.pause();
            mMediaPlayer.clearMediaItems();
            mMediaPlayer.setMediaItem(MediaItem.fromUri(path));
            mMediaPlayer.prepare();
            mMediaPlayer.play();
            // True means play() was issued, not that audio has started. playStatus changes only
            // when the listener reports onIsPlayingChanged.
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "playerPlayVoice failed", t);
            return false;
        }
    }

    public static void resume() {
        if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
            mMediaPlayer.play();
        }
        // The status becomes PLAY_START even when no player exists or nothing is loaded.
        playStatus = TTS_EVENT_PLAY_START;
    }

    public static void pause() {
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
        }
        playStatus = TTS_EVENT_PAUSE;
    }

    public static void stop() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
        }
        playStatus = TTS_EVENT_PLAY_END;
    }

    //设置播放倍速（speed 0-100 映射到 0.6-1.6 倍，限制在 0.5-2.0）
    public static void setSpeed(int speed) {
        speedNum = speed;
        if (mMediaPlayer == null) return;
        try {
            float rate = 1.0f;
            if (speed > 0) {
                // A speed of 50 gives 0.6 + 0.5 = 1.1. Speeds above 100 are capped at 100, giving
                // 1.6, and zero or negative speeds keep the normal rate of 1.0.
                rate = 0.6f + 1.0f * Math.min(speed, 100) / 100f;
                rate = Math.max(0.5f, Math.min(2.0f, rate));
            }
            mMediaPlayer.setPlaybackSpeed(rate);
        } catch (Throwable t) {
            Log.w(TAG, "setPlaybackSpeed failed", t);
        }
    }
}
