// Stand-in for the OpenInstall SDK's com.fm.openinstall.listener.AppWakeUpAdapter (not on Maven Central).
package com.fm.openinstall.listener;

import com.fm.openinstall.model.AppData;

public abstract class AppWakeUpAdapter {
    public abstract void onWakeUp(AppData appData);
}
