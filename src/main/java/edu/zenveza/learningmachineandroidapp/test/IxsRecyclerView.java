/*
 * Draws a tall image asset behind the list as a background that scrolls with the content. init
 * opens the asset, reads its size and builds a region decoder. onMeasure derives the scale that
 * fits the image width to the view width. The scroll listener adds up the vertical offset in
 * scrollY, and onDraw decodes only the slice of the source now on screen and stretches it over the
 * view before the normal drawing runs.
 */
package edu.zenveza.learningmachineandroidapp.test;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.io.InputStream;

public class IxsRecyclerView extends RecyclerView {
    private static final String TAG = "IxsRecyclerView";

    // 源图按控件宽度缩放后的高度
    private float drawHeight;

    // 绘制区域 & 画笔
    private Rect regionRect;
    private Rect srcRect;
    private Rect dstRect;
    private Paint paint;

    /**
     * View width divided by image width; dividing a view coordinate by it gives the matching
     * source row.
     */
    private float ratio;
    /**
     * Running total of the dy values reported to the scroll listener, in view pixels; nothing else
     * changes it.
     */
    private int scrollY;

    // 源图
    private int bitmapWidth;
    private int bitmapHeight;
    private InputStream inputStream;
    private BitmapRegionDecoder bitmapRegionDecoder;
    private BitmapFactory.Options options;
    private Bitmap bitmap;

    public IxsRecyclerView(Context context) {
        super(context);

        init();
    }

    public IxsRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public IxsRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    private void init() {
        // 监听滚动
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                scrollY += dy;
            }
        });

        // 源图
        try {
            inputStream = getResources().getAssets().open("img_book_bg.webp");
        } catch (IOException e) {
            Log.e("AxsEdu", "exception", e);
        }

        if (null != inputStream) {
            options = new BitmapFactory.Options();
            // Reads only the width and height into options, without allocating pixels.
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeStream(inputStream, null, options);

            bitmapHeight = options.outHeight;
            bitmapWidth = options.outWidth;

            // The same options object is reused for every region decode in onDraw, so these flags
            // apply to each of those decodes.
            options.inJustDecodeBounds = false;
            options.inMutable = true;
            options.inBitmap = bitmap;

            try {
                bitmapRegionDecoder = BitmapRegionDecoder.newInstance(inputStream, false);
            } catch (IOException e) {
                Log.e("AxsEdu", "exception", e);
            } finally {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e("AxsEdu", "exception", e);
                }
            }

            srcRect = new Rect();
            dstRect = new Rect();
            regionRect = new Rect();

            // 画笔
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Without a decoder the view draws like a plain RecyclerView.
        if (null == bitmapRegionDecoder) {
            super.onDraw(canvas);
            return;
        }

        // Maps the visible window back into source rows. Example: a 1080 by 1920 view over a
        // 540-wide image gives ratio 2.0; at scrollY 400 the region spans rows 200 to 1160, 960
        // rows, which matches the srcRect height of 1920 / 2.0.
        if (scrollY < drawHeight) {
            regionRect.left = 0;
            regionRect.top = (int) (scrollY / ratio);
            regionRect.right = bitmapWidth;
            regionRect.bottom = (int) ((getHeight() + scrollY) / ratio);

            bitmap = bitmapRegionDecoder.decodeRegion(regionRect, options);

            // Drawing before super.onDraw, and before the children that View draws after onDraw,
            // keeps the image underneath the items.
            canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
        }

        super.onDraw(canvas);
    }

    @SuppressLint("DrawAllocation")
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        dstRect = new Rect(0, 0, width, height);

        // If the asset failed to open, bitmapWidth is 0 and this float division gives infinity;
        // onDraw ignores it then because the decoder stays null.
        ratio = (float) width / bitmapWidth;
        drawHeight = bitmapHeight * ratio;

        // Full source width by the view height in source rows, so the decoded slice is scaled to
        // exactly fill dstRect.
        srcRect = new Rect(0, 0, bitmapWidth, (int) (height / ratio));
    }
}
