/*
 * Forwards each timestamp that a Kotlin-typed picker callback delivers, cast to Long, to the
 * schedule fragment's onDateSelected. The return value is always null.
 */
package app.zalvelin.schedule;

import kotlin.jvm.functions.Function1;

// ------------------------------------------
// Top-level listener class for schedule
// ------------------------------------------
public final class TimestampListener implements Function1 {
    public final LearningScheduleFragment fragment;

    public TimestampListener(LearningScheduleFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final Object invoke(Object timestamp) {
        // An argument that is not a Long fails here with ClassCastException.
        fragment.onDateSelected((Long) timestamp);
        return null;
    }
}
