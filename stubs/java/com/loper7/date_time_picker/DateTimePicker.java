/* Stand-in for loper7 DateTimePicker (com.loper7.date_time_picker.DateTimePicker, JitPack, not on Maven Central):
 * a row of NumberPickers, one per displayed column (0 year, 1 month, 2 day, 3 hour, 4 minute, 5 second), that
 * reports the picked time in milliseconds to the listener after each change. */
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

    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};

    private final Calendar calendar = Calendar.getInstance();
    private final NumberPicker[] pickers = new NumberPicker[6];
    private int[] displayType = {YEAR, MONTH, DAY, HOUR, MIN};
    private Function1<? super Long, Unit> listener;

    public DateTimePicker(Context context) {
        this(context, null);
    }

    public DateTimePicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DateTimePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        buildPickers();
    }

    /** Which columns to show, from YEAR, MONTH, DAY, HOUR, MIN, SECOND. */
    public void setDisplayType(int[] types) {
        if (types == null || types.length == 0) {
            return;
        }
        displayType = types.clone();
        buildPickers();
    }

    public void setOnDateTimeChangedListener(Function1<? super Long, Unit> callback) {
        listener = callback;
    }

    private void buildPickers() {
        removeAllViews();
        for (int type : displayType) {
            if (type < YEAR || type > SECOND) {
                continue;
            }
            NumberPicker picker = new NumberPicker(getContext());
            picker.setWrapSelectorWheel(type != YEAR);
            picker.setOnValueChangedListener((p, oldVal, newVal) -> onColumnChanged(type, newVal));
            pickers[type] = picker;
            addView(picker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        refreshValues();
    }

    /** Sets every shown column's range and value from the calendar; the day range follows the month. */
    private void refreshValues() {
        for (int type = YEAR; type <= SECOND; type++) {
            NumberPicker picker = pickers[type];
            if (picker == null || indexOf(type) < 0) {
                continue;
            }
            int min;
            int max;
            switch (type) {
                case YEAR:
                    min = 1900;
                    max = 2100;
                    break;
                case MONTH:
                    min = 1;
                    max = 12;
                    break;
                case DAY:
                    min = 1;
                    max = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                    break;
                case HOUR:
                    min = 0;
                    max = 23;
                    break;
                default:
                    min = 0;
                    max = 59;
                    break;
            }
            picker.setMinValue(min);
            picker.setMaxValue(max);
            int value = calendar.get(FIELDS[type]) + (type == MONTH ? 1 : 0);
            picker.setValue(value);
        }
    }

    private void onColumnChanged(int type, int value) {
        if (type == MONTH) {
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.MONTH, value - 1);
            calendar.set(Calendar.DAY_OF_MONTH, Math.min(day, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
        } else if (type == YEAR) {
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.YEAR, value);
            calendar.set(Calendar.DAY_OF_MONTH, Math.min(day, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
        } else {
            calendar.set(FIELDS[type], value);
        }
        refreshValues();
        if (listener != null) {
            listener.invoke(calendar.getTimeInMillis());
        }
    }

    private int indexOf(int type) {
        for (int i = 0; i < displayType.length; i++) {
            if (displayType[i] == type) {
                return i;
            }
        }
        return -1;
    }
}
