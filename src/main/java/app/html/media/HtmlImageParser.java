/*
 * Maps each img element's src to its inline CSS width and height as "width,height", using jsoup to
 * parse the HTML. Spaces are stripped from the style first, so "width: 300px; height:200px" yields
 * "300,200". A missing width gives ",200", a missing height gives "300", and neither gives an
 * empty string. Images that share a src keep the last one's entry.
 */
package app.html.media;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attributes;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HtmlImageParser {
    public static HashMap<String, String> parseImageSizes(String html) {
        HashMap<String, String> imgSizeList = new HashMap<>();
        Document d = Jsoup.parse(html);
        Elements elements = d.select("img");
        for (Element el : elements) {
            Attributes attributes = el.attributes();
            String values = "";
            if (attributes != null) {
                String styles = attributes.get("style").replaceAll(" ", "");
                Pattern patternWidth = Pattern.compile("(?:^|;)\\s*width:([0-9]+)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
                Matcher matcher = patternWidth.matcher(styles);
                if (matcher.find()) {
                    values += matcher.group(1);
                }
                Pattern patternHeight = Pattern.compile("(?:^|;)\\s*height:([0-9]+)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
                matcher = patternHeight.matcher(styles);
                if (matcher.find()) {
                    values += "," + matcher.group(1);
                }
            }
            imgSizeList.put(el.attr("src"), values);
        }
        return imgSizeList;
    }
}
