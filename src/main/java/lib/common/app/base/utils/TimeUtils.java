package lib.common.app.base.utils;

import java.util.Locale;

/** Time texts of the editing screens. */
public class TimeUtils {

    /** A duration in milliseconds as "mm:ss", or "h:mm:ss" from one hour on. */
    public static String getVideoDurationInMs(long ms) {
        long seconds = ms / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
