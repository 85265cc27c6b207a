package framework.internal.app.common.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the link in a pasted share text (for example "title ... https://host/x/abc copy and open").
 */
public class LinkParser {
    private static final Pattern URL = Pattern.compile("https?://[\\w\\-.~:/?#\\[\\]@!$&'()*+,;=%]+", Pattern.CASE_INSENSITIVE);

    /** The first http(s) URL in the text, or "" when there is none. */
    public static String parseLink(String text) {
        if (text == null) {
            return "";
        }
        Matcher matcher = URL.matcher(text);
        return matcher.find() ? matcher.group() : "";
    }
}
