// Stand-in for the OpenInstall SDK's com.fm.openinstall.model.AppData (not on Maven Central).
package com.fm.openinstall.model;

public class AppData {
    public final String channel;
    public final String data;

    public AppData(String channel, String data) {
        this.channel = channel;
        this.data = data;
    }

    public String getChannel() {
        return channel;
    }

    public String getData() {
        return data;
    }
}
