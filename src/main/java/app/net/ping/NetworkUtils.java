/*
 * Checks whether the device has a connected active network, and grades the link quality to a host
 * by running the system ping command. pingHost reads the command output line by line until it
 * reaches the summary line containing "transmitted". From that line's comma-separated parts it
 * takes the packet-loss percentage and the total time, then maps them to a PingQuality. The call
 * blocks while ping runs, for up to its 100-second deadline.
 */
package app.net.ping;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetworkUtils {
    /**
     * Returns false when the connectivity service is unavailable or there is no active network.
     * Only the CONNECTED state counts, so a network that is still connecting gives false.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }

        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.getState() == NetworkInfo.State.CONNECTED;
    }

    public static final PingQuality pingHost(String host) {
        Process p = null;
        BufferedReader in = null;

        try {
            //-c ping 5次
            //-s packagesize
            Log.d("ping", "  start ");
            // -w 100 sets an overall deadline in seconds. The host is appended as given, and exec
            // splits the whole command string on whitespace.
            p = Runtime.getRuntime().exec("ping -c 5 -w 100 -s 500 " + host);
            in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String content;
            int lossPercent = 100;
            int totalTimeMs = 0;
            while ((content = in.readLine()) != null) {
                Log.d("ping", "  content : " + content);
                if (content.contains("transmitted")) {

                    // Takes the first run of digits in each part: "0% packet loss" gives 0 and
                    // "time 4005ms" gives 4005, which grades as VERYGOOD.
                    Pattern p1 = Pattern.compile("\\d+");
                    String[] temp = content.split(", ");
                    for (String part : temp) {
                        if (part.contains("loss")) {
                            Matcher m = p1.matcher(part);
                            if (m.find()) {
                                lossPercent = Integer.parseInt(m.group());
                            }
                        }
                        if (part.contains("time")) {
                            Matcher m = p1.matcher(part);
                            if (m.find()) { //time found
                                totalTimeMs = Integer.parseInt(m.group());
                            }
                        }
                    }
                    // Reading stops at the summary line, and finally then closes the stream and
                    // destroys the process.
                    break;
                }
            }
            Log.d("------ping-----", "" + lossPercent + "   " + totalTimeMs);
            // With 0% loss the total time grades: up to 5000 ms VERYGOOD, 5001–9999 GOOD, 10000 or
            // more VERYBAD. Loss 1–39% is BAD, 40% or more VERYBAD. Output with no summary line
            // counts as full loss and reports VERYBAD.
            if (lossPercent == 0) {
                if (totalTimeMs <= 5000) {
                    return PingQuality.VERYGOOD;
                } else if (totalTimeMs < 10000 && totalTimeMs > 5000) {
                    return PingQuality.GOOD;
                } else {
                    return PingQuality.VERYBAD;
                }
            } else if (lossPercent >= 40) {
                return PingQuality.VERYBAD;
            } else if ((lossPercent > 0) && (lossPercent < 40)) {
                return PingQuality.BAD;
            }

            return PingQuality.VERYGOOD;
        } catch (Exception e) {
            // A failed exec or read reports VERYBAD.
            return PingQuality.VERYBAD;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            if (p != null) {
                p.destroy();
            }
        }
    }

    public static enum PingQuality {
        VERYBAD, BAD, GOOD, VERYGOOD;
        /**
         * Returns a new array on each call, ordered worst to best like the declaration, so callers
         * may change it without affecting other callers.
         */
        public static PingQuality[] allLevels() {
            return new PingQuality[]{VERYBAD, BAD, GOOD, VERYGOOD};
        }
    }



    public static boolean isNetworkAvailable(Context context) {
        return isNetworkConnected(context);
    }
}
