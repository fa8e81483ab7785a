package app.activity.callback;

import edu.zenveza.learningmachineandroidapp.activity.AnswerQuestionsActivity;

import i.u.c.l;

public final class AnswerQuestionsCallback implements l {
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
