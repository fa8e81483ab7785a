/*
 * Extends EditText for LaTeX input. setLinketext passes the text to LaTexSpans for mixed text and
 * formula rendering. When drawLine is on, onDraw first has LaTexSpans draw rules onto the canvas,
 * then lets EditText paint over them. Both constructors run init, so lineIndices is never null
 * after construction.
 */
package com.ralvirix.latexview.latex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

/*
 * Text Editor which allows LaTeX input
 */

@SuppressLint("AppCompatCustomView")
public class LaTexEditView extends EditText {
    public Context context;

    public List<Integer> lineIndices;

    public boolean drawLine = false;

    public LaTexEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LaTexEditView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Only stores the flag. The change shows at the next onDraw call.
     */
    public void setDrawLine(boolean drawLine){
        this.drawLine = drawLine;
    }
    /**
     * For displaying mixed text and formulas (rendered by LaTexSpans)
     * @param master text with formulas between $ $
     */
    public void setLinketext(final String master) {
        // Offset 0 makes LaTexSpans render the whole string.
        LaTexSpans.setLinketext(this, master, 0);
    }

    /**
     * Marked final so subclasses cannot override it while it runs inside the constructors.
     */
    public final void init(Context context) {
        this.context = context;
        lineIndices = new ArrayList<>();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Rules are drawn before super.onDraw so the text is painted on top of them.
        if (drawLine) LaTexSpans.drawRules(this, canvas);
        super.onDraw(canvas);
    }
}
