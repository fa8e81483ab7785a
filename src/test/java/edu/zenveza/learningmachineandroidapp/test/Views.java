package edu.zenveza.learningmachineandroidapp.test;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.util.AppUtils;

/** Finds shown views by their text and taps them as a user would (the app ignores taps under 500 ms apart). */
final class Views {
    private Views() {
    }

    static TextView withText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView found = withText(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the view, or the nearest ancestor that listens for taps, and runs what the tap posts. */
    static void tap(View v) {
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        AppUtils.lastClickTime = 0;
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tap(View root, String text) {
        TextView v = withText(root, text);
        if (v == null) throw new AssertionError("no view shows \"" + text + "\"");
        tap(v);
    }
}
