/*
 * Wraps a StudyCaseActivity as a Kotlin one-argument function: each invoke casts its argument to
 * Long, passes it to onTimeChanged and returns null.
 */
package app.activity.callback;

import edu.zenveza.learningmachineandroidapp.activity.StudyCaseActivity;

import kotlin.jvm.functions.Function1;

public final class StudyCaseCallback implements Function1 {
    public final StudyCaseActivity activity;

    public StudyCaseCallback(StudyCaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object it) {
        this.activity.onTimeChanged((Long) it);
        return null;
    }
}
