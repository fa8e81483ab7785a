/*
 * Counts matches by calling find repeatedly; each search resumes after the previous match, so
 * matches never overlap.
 */
package app.html.media;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexUtils {

    public static int countMatches(String toSearch, String regex) {
        int matches = 0;
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(toSearch);
        while (matcher.find()) {
            matches++;
        }
        return matches;
    }
}
