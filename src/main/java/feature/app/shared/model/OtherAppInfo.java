package feature.app.shared.model;

import android.graphics.drawable.Drawable;

/**
 * An installed app as the "other" tab lists it: icon, label, package name and the time it was
 * last updated.
 */
public class OtherAppInfo {
    public Drawable icon;
    public String label;
    public String packageName;
    public long lastUpdateTime;

    public OtherAppInfo(Drawable icon, String label, String packageName, long lastUpdateTime) {
        this.icon = icon;
        this.label = label;
        this.packageName = packageName;
        this.lastUpdateTime = lastUpdateTime;
    }
}
