/*
 * Process-wide static fields for the app's version name, version code and sn.
 */
package com.ralvirix.common.bean;

public class ComAppInfo {
    public static String versionName;
    public static int versionCode;
    public static String sn;
}
