package app.media.download.core.util;

import java.util.UUID;

/** Random names for cache files and untitled tasks. */
public class UuidUtils {
    public static String genUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
