// Stand-in for com.github.loper7:DateTimePicker (com.loper7.date_time_picker.DateTimePicker), not
// on Maven Central: wheels for the chosen date/time fields, reporting the picked time in epoch
// milliseconds to the change listener.
package com.loper7.date_time_picker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class DateTimePicker extends LinearLayout {
    public static final int YEAR = 0;
    public static final int MONTH = 1;
    public static final int DAY = 2;
    public static final int HOUR = 3;
    public static final int MIN = 4;
    public static final int SECOND = 5;

    private final Calendar calendar = Calendar.getInstance();
    private final NumberPicker[] wheels = new NumberPicker[6];
    private Function1<? super Long, Unit> listener;

    public DateTimePicker(Context context) {
        this(context, null);
    }

    public DateTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        calendar.set(Calendar.MILLISECOND, 0);
        int[] fields = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};
        for (int i = 0; i < wheels.length; i++) {
            final int field = fields[i];
            NumberPicker wheel = new NumberPicker(context);
            wheel.setOnValueChangedListener((p, oldVal, newVal) -> {
                calendar.set(field, field == Calendar.MONTH ? newVal - 1 : newVal);
                refreshRanges();
                if (listener != null) listener.invoke(calendar.getTimeInMillis());
            });
            wheels[i] = wheel;
            addView(wheel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        refreshRanges();
    }

    /** Shows only the listed fields (YEAR..SECOND); the others keep their current value. */
    public void setDisplayType(int[] types) {
        for (NumberPicker wheel : wheels) wheel.setVisibility(GONE);
        if (types == null) return;
        for (int type : types) {
            if (type >= 0 && type < wheels.length) wheels[type].setVisibility(VISIBLE);
        }
    }

    public void setOnDateTimeChangedListener(Function1<? super Long, Unit> callback) {
        this.listener = callback;
    }

    public void setDefaultMillisecond(long millis) {
        calendar.setTimeInMillis(millis);
        refreshRanges();
    }

    public long getMillisecond() {
        return calendar.getTimeInMillis();
    }

    private void refreshRanges() {
        int year = calendar.get(Calendar.YEAR);
        set(wheels[YEAR], year - 100, year + 100, year);
        set(wheels[MONTH], 1, 12, calendar.get(Calendar.MONTH) + 1);
        set(wheels[DAY], 1, calendar.getActualMaximum(Calendar.DAY_OF_MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        set(wheels[HOUR], 0, 23, calendar.get(Calendar.HOUR_OF_DAY));
        set(wheels[MIN], 0, 59, calendar.get(Calendar.MINUTE));
        set(wheels[SECOND], 0, 59, calendar.get(Calendar.SECOND));
    }

    private static void set(NumberPicker wheel, int min, int max, int value) {
        wheel.setMinValue(min);
        wheel.setMaxValue(max);
        wheel.setValue(value);
    }
}
