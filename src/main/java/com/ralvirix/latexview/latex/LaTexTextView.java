package com.ralvirix.latexview.latex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/*
 * TextView which shows text mixed with LaTeX formulas between $ $
 */

@SuppressLint("AppCompatCustomView")
public class LaTexTextView extends TextView {
    /** Widest a rendered formula may be, in px; 0 when only the view limits it. */
    public int maxFormulaWidth = 0;

    public Context context;

    public List<Integer> lineIndices;

    public boolean drawLine = false;

    public LaTexTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LaTexTextView(Context context) {
        super(context);
        init(context);
    }

    public void setDrawLine(boolean drawLine){
        this.drawLine = drawLine;
    }
    /**
     * For displaying mixed text and formulas (rendered by LaTexSpans)
     * @param master text with formulas between $ $
     */
    public void setLinketext(final String master) {
        LaTexSpans.setLinketext(this, master, maxFormulaWidth);
    }

    /**
     * Mixed text and formulas, laid out for a view of the given width.
     * @param master text with formulas between $ $
     * @param width width in px that rendered formulas are broken to fit
     */
    public void setLaTexText(final String master, int width) {
        this.maxFormulaWidth = width;
        setLinketext(master);
    }

    public final void init(Context context) {
        this.context = context;
        lineIndices = new ArrayList<>();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (drawLine) LaTexSpans.drawRules(this, canvas);
        super.onDraw(canvas);
    }
}
