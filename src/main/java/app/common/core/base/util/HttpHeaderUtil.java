package app.common.core.base.util;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.shared.core.common.util.UserAgentUtils;

/** The request headers of the older screens' okdownload downloads: the browser user agent. */
public class HttpHeaderUtil {
    public static Map<String, List<String>> getRequestHeader(Context context) {
        Map<String, List<String>> headers = new HashMap<>();
        headers.put("User-Agent", Collections.singletonList(UserAgentUtils.getUserAgent(context)));
        return headers;
    }
}
