package app.learning;

import edu.zenveza.learningmachineandroidapp.subjectFragment.ZalveLinFragment;

import kotlin.jvm.functions.Function1;

/**
 * Forwards the plan page's date picker value (epoch milliseconds) to onDateSelected.
 */
public final class ZalveLinCallback implements Function1 {
    public final ZalveLinFragment fragment;

    public ZalveLinCallback(ZalveLinFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final Object invoke(Object timestamp) {
        return fragment.onDateSelected((Long) timestamp);
    }
}
