/* Stand-in for MPAndroidChart v3.1.0 (com.github.mikephil.charting, PhilJay), which is not on Maven Central:
 * Legend, the colour key of the data sets, drawn under the chart when enabled. */
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {

    private float mFormSize = 8f;

    public Legend() {
        mTextSize = 10f;
    }

    public float getFormSize() {
        return mFormSize;
    }
}
