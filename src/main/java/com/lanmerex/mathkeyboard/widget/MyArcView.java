/*
 * Draws a single black arc outline, two pixels wide and anti-aliased, with no fill. The Paint is
 * built once in the constructor and reused on every draw. The arc's oval spans the full width and
 * runs from one third of the height down to the bottom. It starts at -30 degrees and sweeps -120
 * degrees, ending at -150.
 */
package com.lanmerex.mathkeyboard.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class MyArcView extends View {

    public Paint paint;

    public MyArcView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public final void initPaint() {

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        paint.setTextSize(12);
        paint.setStrokeWidth(2);

    }

    @Override
    public void onDraw(Canvas canvas) {
        // With a view 300 high, the oval's top edge is at 100 and its bottom at 300.
        super.onDraw(canvas);
        //第一个参数：RectF oval，指定弧形所在的椭圆的矩形大小。这里的矩形是一个正方形，因此得到一个标准的圆。
        //第二个参数：startAngle，弧形起始角度（x轴的正方向为正角度，y轴的正方向为负角度，°为单位）。
        //第三个参数：sweepAngle，弧形划过的角度，如果为负值，则表示逆时针。
        //第四个参数：useCenter，是否有弧形的两边，True有，False为无。
        //第五个参数：paint，定义好的画笔对象。
        canvas.drawArc(new RectF(0, getHeight()/3, getWidth(), getHeight()),-30,-120,false,paint);
    }

}
