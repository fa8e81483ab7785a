package app.activity.callback;

import edu.zenveza.learningmachineandroidapp.activity.StudyCaseActivity;

import i.u.c.l;

public final class StudyCaseCallback implements l {
    public final StudyCaseActivity activity;

    public StudyCaseCallback(StudyCaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object it) {
        this.activity.onDateTimeChanged((Long) it);
        return null;
    }
}
