package com.edu.base.net;

import android.net.Uri;
import android.text.TextUtils;

/**
 * Fix-ups for resource URLs handed out by the server.
 */
public class UrlUtil {

    /**
     * Rewrites a plain-http resource URL to https. Loopback and private-network hosts (a local
     * server) and anything that is not http are returned unchanged.
     */
    public static String upgradeUrl(String url) {
        if (TextUtils.isEmpty(url) || !url.regionMatches(true, 0, "http://", 0, 7)) {
            return url;
        }
        String host = Uri.parse(url).getHost();
        if (host == null || host.equals("localhost") || host.startsWith("127.") || host.startsWith("10.")
                || host.startsWith("192.168.") || host.matches("172\\.(1[6-9]|2\\d|3[01])\\..*")) {
            return url;
        }
        return "https://" + url.substring(7);
    }
}
