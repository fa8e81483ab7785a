/*
 * Holds the current activity weakly; the shared empty reference means none is set.
 */
package app.common;

import android.app.Activity;

import java.lang.ref.WeakReference;

public final class ActivityHolder {

    public static final WeakReference<Activity> EMPTY_REF = new WeakReference<>(null);

    public static WeakReference<Activity> currentActivity = EMPTY_REF;
}
