package app.base.text.latex;

/**
 * Turns question text from the guided-thinking data into the form LaTexTextView shows: formulas between single
 * $ signs (the data may mark them \( \), \[ \] or $$ $$), HTML line breaks as new lines, the HTML tags dropped
 * and the common HTML entities decoded.
 */
public class LatexFormatter {

    public static String format(String text) {
        if (text == null) {
            return "";
        }
        String s = text;
        s = s.replace("\\(", "$").replace("\\)", "$");
        s = s.replace("\\[", "$").replace("\\]", "$");
        s = s.replace("$$", "$");
        s = s.replaceAll("(?i)<br\\s*/?>", "\n");
        s = s.replaceAll("(?i)</p>\\s*<p[^>]*>", "\n");
        s = s.replaceAll("<[^>$]+>", "");
        s = s.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
        return s.trim();
    }
}
