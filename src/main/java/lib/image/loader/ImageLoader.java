package lib.image.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;

/**
 * Thin front of Glide for the feedback screens: load(x).into(view) for a picture, and
 * asBitmap().apply(DEFAULT).build().into(view) for the default image while none is loaded.
 */
public final class ImageLoader {

    /** Light grey placeholder, also shown when no picture is given. */
    public static final RequestOptions DEFAULT = new RequestOptions()
            .placeholder(new ColorDrawable(0xFFEEEEEE))
            .fallback(new ColorDrawable(0xFFEEEEEE))
            .error(new ColorDrawable(0xFFEEEEEE));

    public final RequestManager requestManager;

    private ImageLoader(RequestManager requestManager) {
        this.requestManager = requestManager;
    }

    public static ImageLoader with(Context context) {
        return new ImageLoader(Glide.with(context));
    }

    public RequestBuilder<Drawable> load(Object model) {
        return requestManager.load(model);
    }

    public RequestBuilder<Drawable> load(Bitmap bitmap) {
        return requestManager.load(bitmap);
    }

    public BitmapRequest asBitmap() {
        return new BitmapRequest(requestManager.asBitmap());
    }

    /** A bitmap request without a model: into() shows the options' fallback image. */
    public static final class BitmapRequest {
        public RequestBuilder<Bitmap> builder;

        BitmapRequest(RequestBuilder<Bitmap> builder) {
            this.builder = builder;
        }

        public BitmapRequest apply(RequestOptions options) {
            builder = builder.apply(options);
            return this;
        }

        public RequestBuilder<Bitmap> build() {
            return builder;
        }
    }
}
