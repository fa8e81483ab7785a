/*
 * Adapts the picker's Kotlin callback to StudyCaseActivity: invoke forwards the Long unchanged to
 * onTimeChanged and returns Unit.INSTANCE, which a Unit-returning Kotlin function yields.
 */
package app.permission.time;

import edu.zenveza.learningmachineandroidapp.activity.StudyCaseActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * DateTimePicker 的时间变化回调：把选中的毫秒时间交给学情页。
 */
public final class TimePickerListener implements Function1<Long, Unit> {
    public final StudyCaseActivity activity;

    public TimePickerListener(StudyCaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public Unit invoke(Long time) {
        activity.onTimeChanged(time);
        return Unit.INSTANCE;
    }
}
