package app.shared.core.common.util;

import android.content.Context;
import android.webkit.WebSettings;

/**
 * The browser user agent that media hosts get from the older screens' downloads and players.
 */
public class UserAgentUtils {
    public static String getUserAgent(Context context) {
        return WebSettings.getDefaultUserAgent(context);
    }
}
