package lib.image.loader;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;

/**
 * Thin front of Glide: with(context).load(x).into(view), or asBitmap().apply(options).build()
 * for a bitmap request.
 */
public final class ImageLoader {
    /** Options used when a caller has none of its own. */
    public static final RequestOptions DEFAULT = new RequestOptions();

    private final RequestManager manager;

    private ImageLoader(RequestManager manager) {
        this.manager = manager;
    }

    public static ImageLoader with(Context context) {
        return new ImageLoader(Glide.with(context));
    }

    public RequestBuilder<android.graphics.drawable.Drawable> load(Object model) {
        return manager.load(model);
    }

    public BitmapRequest asBitmap() {
        return new BitmapRequest(manager.asBitmap());
    }

    /** A bitmap request being put together; build() hands over the Glide request. */
    public static final class BitmapRequest {
        private RequestBuilder<Bitmap> builder;
        private boolean modelSet;

        BitmapRequest(RequestBuilder<Bitmap> builder) {
            this.builder = builder;
        }

        public BitmapRequest load(Object model) {
            builder = builder.load(model);
            modelSet = true;
            return this;
        }

        public BitmapRequest apply(RequestOptions options) {
            builder = builder.apply(options);
            return this;
        }

        /** Without a model the request clears the view to the options' placeholder (Glide wants a model before into). */
        public RequestBuilder<Bitmap> build() {
            return modelSet ? builder : builder.load((Object) null);
        }
    }
}
