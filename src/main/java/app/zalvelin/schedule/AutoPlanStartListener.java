/*
 * Connects the start picker of the auto plan dialog to the fragment: each reported timestamp is
 * cast to Long and stored through onAutoPlanStartChanged.
 */
package app.zalvelin.schedule;

import kotlin.jvm.functions.Function1;

public final class AutoPlanStartListener implements Function1 {
    public final ZalveLinFragment2 fragment;

    public AutoPlanStartListener(ZalveLinFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public final Object invoke(Object timestamp) {
        fragment.onAutoPlanStartChanged((Long) timestamp);
        return null;
    }
}
