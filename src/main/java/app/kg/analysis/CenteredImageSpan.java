/*
 * Draws an image span so that its vertical middle lines up with the middle of the surrounding
 * text's ascent-to-descent band rather than sitting on the baseline.
 */
package app.kg.analysis;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

public class CenteredImageSpan extends ImageSpan {
    public CenteredImageSpan(Context context, Bitmap bitmap) {
        super(context, bitmap);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text,
                     int start, int end, float x, int top, int baseline, int bottom, Paint paint) {
        Drawable drawable = getDrawable();
        Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
        // The text band's middle is (baseline+descent + baseline+ascent)/2, and ascent is
        // negative; e.g. baseline 100, ascent -30, descent 8 gives 89, and a drawable with bounds
        // bottom 20 is shifted to 79 so it spans 79 to 99.
        int transY = (baseline + fontMetricsInt.descent + baseline + fontMetricsInt.ascent) / 2 -
                drawable.getBounds().bottom / 2;
        // Save and restore keep this translation from leaking into whatever the canvas draws next.
        canvas.save();
        canvas.translate(x, transY);
        drawable.draw(canvas);
        canvas.restore();
    }
}
