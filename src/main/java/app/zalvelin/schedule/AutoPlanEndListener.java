/*
 * Connects the end picker of the auto plan dialog to the fragment: each timestamp the picker
 * reports is cast to Long and stored through onAutoPlanEndChanged.
 */
package app.zalvelin.schedule;

import kotlin.jvm.functions.Function1;

// ------------------------------------------
// Top-level listener class for auto plan end time
// ------------------------------------------
public final class AutoPlanEndListener implements Function1 {
    public final ZalveLinFragment2 fragment;

    public AutoPlanEndListener(ZalveLinFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public final Object invoke(Object timestamp) {
        // An argument that is not a Long fails here with ClassCastException.
        fragment.onAutoPlanEndChanged((Long) timestamp);
        return null;
    }
}
