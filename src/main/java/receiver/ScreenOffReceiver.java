package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Registered at runtime by the home page for SCREEN_ON / SCREEN_OFF; keeps whether the screen is
 * on and when it last went off.
 */
public class ScreenOffReceiver extends BroadcastReceiver {
    public static volatile boolean screenOn = true;
    public static volatile long lastScreenOffTime = 0L;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent == null ? null : intent.getAction();
        if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            screenOn = false;
            lastScreenOffTime = System.currentTimeMillis();
        } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
            screenOn = true;
        }
        Log.i("ScreenOffReceiver", "screen " + (screenOn ? "on" : "off"));
    }
}
