/*
 * Connects the end picker of the plan time dialog to the fragment: each reported timestamp is cast
 * to Long and passed to onEndTimeChanged.
 */
package app.zalvelin.schedule;

import kotlin.jvm.functions.Function1;

public final class EndTimeListener implements Function1 {
    public final ZalveLinFragment2 fragment;

    public EndTimeListener(ZalveLinFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public final Object invoke(Object timestamp) {
        fragment.onEndTimeChanged((Long) timestamp);
        return null;
    }
}
