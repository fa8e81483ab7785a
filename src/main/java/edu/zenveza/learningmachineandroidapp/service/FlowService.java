/*
 * Measures network traffic once per second from TrafficStats byte totals and broadcasts the upload
 * and download rates as formatted text. Each start also pings the API host on a pool thread and
 * broadcasts the result. onStartCommand records baseline totals, clears pending messages and sends
 * a seed message. The handler answers every message by resetting the baselines and scheduling
 * message 666 one second later. Only 666 messages run updateSpeed first, so each rate covers one
 * interval. onDestroy removes pending messages to stop the loop.
 */
package edu.zenveza.learningmachineandroidapp.service;

import android.app.Service;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import app.net.config.ApiConfig;
import app.net.ping.NetworkUtils;
import app.executor.ThreadPools;

import java.text.NumberFormat;

/**
 * 定义一个Service去监听，获取实时网速
 */
public class FlowService extends Service {

    /**
     * Baseline byte totals. The handler resets them after every tick so the next delta covers only
     * the next interval.
     */
    public long last_Rx = 0;    //上一次下载总量
    public long last_Tx = 0;    //上一次上传总量

    /**
     * Bytes moved in the last interval. Ticks are 1000 ms apart, so this reads as bytes per
     * second.
     */
    public long now_up = 0;    //实时取得的网络上传速度
    public long now_down = 0;  //实时取得的网络下载速度

    public String WxSpeed = "";
    public String RxSpeed = "";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (trafficHandler != null) {
            trafficHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        last_Tx = TrafficStats.getTotalTxBytes();
        last_Rx = TrafficStats.getTotalRxBytes();
        // 启动发送消息
        trafficHandler.removeCallbacksAndMessages(null);
        // The seed differs from 666, so its first handling only takes baselines and starts the
        // loop, with no speed computed.
        trafficHandler.sendEmptyMessage(128);
        // The ping blocks, so it runs on the shared executor rather than on the main thread.
        ThreadPools.getExecutor().execute(this::broadcastServerStatus);
        return super.onStartCommand(intent, flags, startId);
    }

    /** ping服务器，并发送广播 **/
    private void broadcastServerStatus() {
        NetworkUtils.PingQuality status = NetworkUtils.pingHost(ApiConfig.host);
        Log.d("jsmith", "ServerStatus= " + status);
        Intent intent = new Intent("edu.zenveza.learningmachineandroidapp.corporateservice");
        intent.putExtra("status", status);
        sendBroadcast(intent);
    }

    /**
     * 定义一个handler
     */
    public Handler trafficHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 666) {
                // 实现计算更新网速方法
                updateSpeed();
            }
            // The baselines are taken after updateSpeed has read them, otherwise the delta would
            // always be near zero.
            last_Tx = TrafficStats.getTotalTxBytes();
            last_Rx = TrafficStats.getTotalRxBytes();

            // 间隔1秒（1000 毫秒）
            trafficHandler.sendEmptyMessageDelayed(666, 1000);
        }
    };

    /**
     * 更新网速
     */
    public final void updateSpeed() {
        // Example: a baseline of 5,000,000 and a total of 6,572,864 give 1,572,864, which is at
        // least 1048576, so the text is "1.5 MB/s". A delta of 2048 gives "2 KB/s", and 500 gives
        // "500 B/s".
        now_up = TrafficStats.getTotalTxBytes() - last_Tx;
        now_down = TrafficStats.getTotalRxBytes() - last_Rx;
        //格式化
        NumberFormat format = NumberFormat.getInstance();
        //设置小数显示的位数
        format.setMaximumFractionDigits(1);
        //根据网速的大小，确定显示的单位，便于人们读
        if (now_up >= 1048576) {
            WxSpeed = format.format((float) now_up / (float) 1048576) + " " + "MB/s";
        } else if (now_up < 1048576 && now_up >= 1024) {
            WxSpeed = format.format((float) now_up / (float) 1024) + " " + "KB/s";
        } else {
            WxSpeed = now_up + " " + "B/s";
        }
        if (now_down >= 1048576) {
            RxSpeed = format.format((float) now_down / (float) 1048576) + " " + "MB/s";
        } else if (now_down < 1048576 && now_down >= 1024) {
            RxSpeed = format.format((float) now_down / (float) 1024) + " " + "KB/s";
        } else {
            RxSpeed = now_down + " " + "B/s";
        }

        // These locals shadow the long fields of the same names and hold the formatted text that
        // goes into the broadcast.
        String now_up=WxSpeed;
        String now_down=RxSpeed;
        //封装Intent对象
        Intent intent = new Intent("edu.zenveza.learningmachineandroidapp.networkspeed");
        intent.putExtra("now_up",now_up);
        intent.putExtra("now_down",now_down);
        sendBroadcast(intent);
    }

}
