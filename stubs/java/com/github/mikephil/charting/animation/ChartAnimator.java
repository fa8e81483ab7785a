/* Stand-in for MPAndroidChart v3.1.0 (com.github.mikephil.charting, PhilJay), which is not on Maven Central:
 * ChartAnimator. Holds the animation phases; this stand-in does not animate, so both stay at 1 (fully drawn). */
package com.github.mikephil.charting.animation;

public class ChartAnimator {

    protected float mPhaseX = 1f;
    protected float mPhaseY = 1f;

    public float getPhaseX() {
        return mPhaseX;
    }

    public float getPhaseY() {
        return mPhaseY;
    }
}
