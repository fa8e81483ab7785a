/*
 * Draws the view's drawable clipped to a circle, rounded rectangle or oval by filling the shape
 * with a BitmapShader instead of drawing the image directly. onMeasure squares the view for the
 * circle type and records diameter and radius, onSizeChanged records the rectangle used by the
 * other types, and onDraw rebuilds the shader on each draw and fills the shape. updateShader
 * scales the bitmap with the matrix so it covers the shape; the scale is set about the origin, so
 * the image is anchored at the top-left corner and any overflow is cut at the right or bottom.
 */
package com.ralvirix.common.User;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * 自定义圆形图片控件
 */

public class HeadImageView extends AppCompatImageView {
    public static final int TYPE_CIRCLE = 0;
    public static final int TYPE_ROUND = 1;
    public static final int TYPE_OVAL = 2;

    /**
     * Starts at 0, which is TYPE_CIRCLE; values other than the three constants draw nothing.
     */
    public int type;//类型，有圆形，圆角矩形

    /**
     * diameter and radius are only set in onMeasure, and only when the type is circle.
     */
    public int diameter;//圆的直径
    public int roundRadius;//圆角的弧度
    public int radius;//圆的半径

    public Paint paint;//画笔
    public BitmapShader shader;//着色器
    public RectF rect;

    public Matrix matrix;//缩放位移矩阵

    public HeadImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HeadImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initPaint();
    }

    /**
     * 把drawable转换成bitmap
     */
    public final Bitmap toBitmap(Drawable drawable) {
        // A BitmapDrawable hands back its own bitmap; other drawables are rendered into a new
        // ARGB_8888 bitmap.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        // A colour or shape without a size of its own is drawn at the view's size.
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : Math.max(getWidth(), 1);
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : Math.max(getHeight(), 1);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * 初始化画笔
     */
    public final void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);

        matrix = new Matrix();

        roundRadius = 10;
    }

    /**
     * 更新渲染
     */
    public final void updateShader() {
        //获取drawable
        Drawable drawable = getDrawable();
        if (drawable == null) return;

        Bitmap bitmap = toBitmap(drawable);

        //创建着色器
        shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        float scale = 1.0f;
        // Circle example: diameter 100 and a 200x300 bitmap give bSize 200 and scale 0.5, so the
        // shorter side just spans the circle.
        if (type == TYPE_CIRCLE) {
            int bSize = Math.min(bitmap.getWidth(), bitmap.getHeight());
            scale = diameter * 1.0f / bSize;
        } else if (type == TYPE_ROUND || type == TYPE_OVAL) {
            // The larger ratio makes the bitmap cover both sides: a 300x100 view and a 150x150
            // bitmap give max(2, 0.67) = 2.
            scale = Math.max(getWidth() * 1.0f / bitmap.getWidth(), getHeight() * 1.0f / bitmap.getHeight());
        }

        //shader的变换矩阵，我们这里主要用于放大或者缩小
        matrix.setScale(scale, scale);

        //设置变换矩阵
        shader.setLocalMatrix(matrix);

        //设置shader
        paint.setShader(shader);
    }

    /**
     * 获取圆角的弧度
     *
     * @info 必须得type为ROUND类型才会生效
     */
    public int getRoundRadius() {
        return roundRadius;
    }

    /**
     * 设置圆角的弧度
     *
     * @param roundRadius 必须得type为ROUND类型才会生效
     */
    public void setRoundRadius(int roundRadius) {
        if (this.roundRadius != roundRadius) {
            this.roundRadius = roundRadius;
            invalidate();
        }
    }

    /**
     * 获取类型
     *
     * @info HeadImageView.TYPE_CIRCLE : 圆形
     * @info HeadImageView.TYPE_ROUND : 圆角矩形
     * @info HeadImageView.TYPE_OVAL : 椭圆
     */
    public int getType() {
        return type;
    }

    /**
     * 设置控件的类型
     *
     * @param type 类型
     */
    public void setType(int type) {
        if (this.type != type) {
            this.type = type;

            // Only a circle is measured square, so the size is measured again.
            requestLayout();
            invalidate();
        }
    }

    /**
     * 开始渲染
     */
    @Override
    public void onDraw(Canvas canvas) {
        if (getDrawable() == null) return;

        updateShader();

        // super.onDraw is not called, so the image appears only through the shader-filled shape.
        if (type == TYPE_CIRCLE) {
            canvas.drawCircle(radius, radius, radius, paint);
        } else if (type == TYPE_ROUND) {
            paint.setColor(Color.RED);
            canvas.drawRoundRect(rect, roundRadius, roundRadius, paint);
        } else if (type == TYPE_OVAL) {
            canvas.drawOval(rect, paint);
        }
    }

    /**
     * 测量
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (type == TYPE_CIRCLE) {
            //修改大小
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();

            // A measured 120x80 view becomes 80x80 with radius 40, and the circle is drawn centred
            // at (40, 40).
            diameter = Math.min(width, height);
            radius = diameter / 2;

            setMeasuredDimension(diameter, diameter);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Covers the full view, so rounded and oval shapes fill the whole width and height.
        rect = new RectF(0, 0, getWidth(), getHeight());
    }
}
