/*
 * Adds styling and image-click behaviour to text built by Android's Html parser. Before every tag,
 * handleTag copies the current element's attributes into the shared attributes map through
 * reflection. An opening span records the text length in startIndex; the closing span colors the
 * range up to the current length from its color and style attributes, then clears the map. For img
 * it lays an ImageClickSpan over the image character, and all such spans share the handler's
 * listener and the lastClickTime that throttles clicks.
 */
package app.html.media;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.View;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.xml.sax.XMLReader;

public class HtmlSpanTagHandler implements Html.TagHandler {
    /**
     * Keeps track of part in html that gets formated
     */
    public int startIndex;

    /**
     * Holds the text length at the latest closing span, which is the end of the range that
     * closeSpan colors.
     */
    public int endIndex;

    /**
     * Map of the attributes of the current element (color, size and style are used for {@code <span>})
     */
    public final HashMap<String, String> attributes;

    /**
     * Workaround to ignore multiple clicks on images at same time
     */
    public long lastClickTime;

    /**
     * Color used by applyDefaultSpan when a color value cannot be parsed; when null, a fixed dark
     * grey is used instead.
     */
    public ColorStateList textColor;

    /**
     * Receives image sources on click; when it is null, handleTag adds no click spans.
     */
    public HtmlTextHelper.OnImageClickListener listener;

    public HtmlSpanTagHandler(ColorStateList textColor, HtmlTextHelper.OnImageClickListener imageClickListener) {
        super();
        this.startIndex = 0;
        this.endIndex = 0;
        this.attributes = new HashMap<String, String>();
        this.lastClickTime = 0;
        this.textColor = textColor;
        this.listener = imageClickListener;
    }

    /**
     * Overridden method from {@link Html.TagHandler}.<br>
     * <br>
     * For {@code <span>} tags this method stores the attributes of the tag in
     * {@link #attributes}; the spans are applied in {@link #closeSpan(String, Editable, XMLReader)}.
     * For {@code <img>} tags a click span is added over the image when a listener is set.
     */
    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        // Runs for opening and closing tags alike; the map is cleared only after a closing span,
        // so keys read from earlier tags remain until then.
        readAttributes(xmlReader);
        if (tag.equalsIgnoreCase("span")) {
            if (opening) {
                openSpan(tag, output, xmlReader);
            } else {
                closeSpan(tag, output, xmlReader);
                attributes.clear();
            }
        } else if (tag.toLowerCase(Locale.getDefault()).equals("img")) {
            if (listener != null) {
                // The image occupies the last character of output, so the first ImageSpan on that
                // one-character range supplies the source for the click span.
                int end = output.length();
                int start = end - 1;
                ImageSpan imageSpan = output.getSpans(start, end, ImageSpan.class)[0];
                output.setSpan(new ImageClickSpan(imageSpan.getSource()), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * <p>
     * Read the current attributes through reflection and put them into a Map,
     * since the {@link Html} class gives no other access to them.
     * </p>
     *
     * @param xmlReader representing the html that is to be transformed into spans
     */
    public final void readAttributes(final XMLReader xmlReader) {
        try {
            // These field names belong to the XMLReader implementation that Html uses. If any
            // lookup fails, the exception is logged and the map keeps whatever it already held.
            Field elementField = xmlReader.getClass().getDeclaredField("theNewElement");
            elementField.setAccessible(true);
            Object element = elementField.get(xmlReader);
            Field attsField = element.getClass().getDeclaredField("theAtts");
            attsField.setAccessible(true);
            Object atts = attsField.get(element);
            Field dataField = atts.getClass().getDeclaredField("data");
            dataField.setAccessible(true);
            String[] data = (String[]) dataField.get(atts);
            Field lengthField = atts.getClass().getDeclaredField("length");
            lengthField.setAccessible(true);
            int len = (Integer) lengthField.get(atts);
            for (int i = 0; i < len; i++) {
                // each attribute takes 5 slots: name at +1, value at +4
                this.attributes.put(data[i * 5 + 1], data[i * 5 + 4]);
            }
        } catch (final Exception e) {
            Log.w("ExampleApp", "swallowed Exception", e);
        }
    }

    /**
     * Opening tag of interest has been found, store its start location
     * (property {@link #startIndex})
     */
    public void openSpan(final String tag, final Editable output,
                         final XMLReader xmlReader) {
        // Only one start is stored, so a span opened inside another overwrites the outer span's
        // start.
        this.startIndex = output.length();
    }

    /**
     * Closing tag of interest has been found, apply span from {@link #startIndex}
     * until current text end
     */
    public void closeSpan(final String tag, final Editable output,
                          final XMLReader xmlReader) {
        this.endIndex = output.length();
        String sColor = this.attributes.get("color");
        String sSize = this.attributes.get("size");
        String sStyle = this.attributes.get("style");
        // The style attribute is applied first, so any span from the color attribute is added
        // after it over the same range.
        if (!TextUtils.isEmpty(sStyle)) {
            applyStyle(this.startIndex, this.endIndex, output, sStyle);
        }
        if (!TextUtils.isEmpty(sSize)) {
            sSize = sSize.split("px")[0];
        }

        if (!TextUtils.isEmpty(sColor)) {
            // A leading @ names an Android system color resource, such as "@holo_red_dark";
            // getIdentifier returns 0 for an unknown name, and then no span is added.
            if (sColor.startsWith("@")) {
                Resources res = Resources.getSystem();
                String name = sColor.substring(1);
                int colorRes = res.getIdentifier(name, "color", "android");
                if (colorRes != 0) {
                    output.setSpan(new ForegroundColorSpan(res.getColor(colorRes)),
                            this.startIndex, this.endIndex,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

            } else {
                // Color.parseColor accepts #RRGGBB, #AARRGGBB and a set of color names and throws
                // for anything else; a thrown exception falls back to the default span.
                try {
                    output.setSpan(
                            new ForegroundColorSpan(Color.parseColor(sColor)),
                            this.startIndex, this.endIndex,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (Exception e) {
                    Log.e("ExampleApp", "exception", e);
                    applyDefaultSpan(this.startIndex, this.endIndex, output);
                }

            }
        }
    }

    public final void applyDefaultSpan(final int startIndex, final int endIndex,
                                       final Editable output) {
        // A TextAppearanceSpan with size 0 leaves the text size unchanged and applies only
        // textColor.
        if (textColor != null) {
            output.setSpan(new TextAppearanceSpan(null, Typeface.NORMAL, 0, textColor, null), startIndex, endIndex,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            output.setSpan(new ForegroundColorSpan(0xFF2B2B2B), startIndex,
                    endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    public final void applyStyle(final int startIndex, final int endIndex,
                                 final Editable output, String style) {

        // Parses declarations such as "color: #FF0000; font-size:12px". Only entries that split
        // into exactly two parts are kept, so a value containing a colon is dropped, and keys are
        // matched case-sensitively.
        String[] sEntity = style.split(";");
        Map<String, String> cssData = new HashMap<String, String>();

        if (sEntity != null) {
            for (String sEntry : sEntity) {
                String[] sItem = sEntry.split(":");
                if (sItem != null && sItem.length == 2) {
                    cssData.put(sItem[0].trim(), sItem[1].trim());
                }
            }
        }

        String sColor = cssData.get("color");
        String sSize = cssData.get("font-size");
        if (!TextUtils.isEmpty(sSize)) {
            sSize = sSize.split("px")[0];
        }

        // Uses the same color rules as closeSpan, applied to the range passed in.
        if (!TextUtils.isEmpty(sColor)) {
            if (sColor.startsWith("@")) {
                Resources res = Resources.getSystem();
                String name = sColor.substring(1);
                int colorRes = res.getIdentifier(name, "color", "android");
                if (colorRes != 0) {
                    output.setSpan(new ForegroundColorSpan(res.getColor(colorRes)),
                            startIndex, endIndex,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

            } else {
                try {
                    output.setSpan(
                            new ForegroundColorSpan(Color.parseColor(sColor)),
                            startIndex, endIndex,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (Exception e) {
                    Log.e("ExampleApp", "exception", e);
                    applyDefaultSpan(startIndex, endIndex, output);
                }

            }
        }
    }

    /**
     * Declared as an inner, non-static class, so every click span reads and updates its handler's
     * lastClickTime and listener.
     */
    public class ImageClickSpan extends ClickableSpan {
        public String url;

        public ImageClickSpan(String url) {
            this.url = url;
        }

        @Override
        public void onClick(View widget) {
            Calendar calendar = Calendar.getInstance();
            long now = calendar.getTimeInMillis();
            // Clicks within 2000 ms of the last accepted one are ignored across all images: a
            // click accepted at t makes one at t+1500 ignored and one at t+2500 accepted. The
            // initial value of 0 lets the first click through.
            if (now - lastClickTime > 2000) {
                lastClickTime = now;
                if (listener != null) listener.onImageClick(url);
            }
        }
    }
}
