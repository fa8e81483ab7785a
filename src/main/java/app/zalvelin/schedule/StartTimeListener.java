/*
 * Connects the start picker of the plan time dialog to the fragment: each reported timestamp is
 * cast to Long and passed to onStartTimeChanged.
 */
package app.zalvelin.schedule;

import kotlin.jvm.functions.Function1;

public final class StartTimeListener implements Function1 {
    public final ZalveLinFragment2 fragment;

    public StartTimeListener(ZalveLinFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public final Object invoke(Object timestamp) {
        fragment.onStartTimeChanged((Long) timestamp);
        return null;
    }
}
