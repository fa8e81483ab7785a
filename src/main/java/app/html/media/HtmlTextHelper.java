package app.html.media;

/**
 * Only the image-click callback HtmlSpanTagHandler hands the tapped image's url to.
 */
public class HtmlTextHelper {
    public interface OnImageClickListener {
        void onImageClick(String url);
    }
}
