/*
 * Adapts an AnswerQuestionsActivity to a Kotlin one-argument function: each invoke casts its
 * argument to Long, hands it to onDateTimeChanged and returns null.
 */
package app.activity.callback;

import edu.zenveza.learningmachineandroidapp.activity.AnswerQuestionsActivity;

import kotlin.jvm.functions.Function1;

public final class AnswerQuestionsCallback implements Function1 {
    public final AnswerQuestionsActivity activity;

    public AnswerQuestionsCallback(AnswerQuestionsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object it) {
        this.activity.onDateTimeChanged((Long) it);
        return null;
    }
}
