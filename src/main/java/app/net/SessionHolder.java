/*
 * Holds one process-wide NetworkSetup; the first non-null value passed to setSession is kept.
 */
package app.net;

import lib.common.net.client.NetworkSetup;

public class SessionHolder {
    public static NetworkSetup session = null;

    /**
     * 仅在第一次调用时设置，之后的调用不再生效，防止多个session
     * @param networkSession 要保存的 session
     */
    public static void setSession(NetworkSetup networkSession) {
        // Passing null leaves the field empty, so a later call can still set it.
        if (session == null) {
            session = networkSession;
        }
    }
}
