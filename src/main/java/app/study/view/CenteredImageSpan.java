/*
 * Draws an image span centred on the text line's ascent–descent midpoint instead of sitting it on
 * the baseline.
 */
package app.study.view;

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
    public void draw(Canvas canvas, CharSequence charSequence, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Drawable drawable = this.getDrawable();
        Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
        // 图片与文字基线附近的垂直中心对齐
        int centerY = (y + y + fontMetricsInt.descent + fontMetricsInt.ascent) / 2;
        // With baseline y=100, ascent -30, descent 8 and bounds.bottom 14: centerY = (200-22)/2 =
        // 89 and imgY = 82, so the image spans 82..96; bounds.bottom serves as the height only
        // when the bounds start at 0.
        int imgY = centerY - drawable.getBounds().bottom / 2;
        canvas.save();
        canvas.translate(x, imgY);
        drawable.draw(canvas);
        canvas.restore();
    }
}
