// Stand-in for androidx.percentlayout:percentlayout (PercentFrameLayout), which is served only from
// Google's Maven repository. It is a plain FrameLayout: the word-card screens only find it, show and
// hide it; percentage sizes in layouts are not read.
package androidx.percentlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class PercentFrameLayout extends FrameLayout {
    public PercentFrameLayout(Context context) {
        super(context);
    }

    public PercentFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PercentFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
