package app.media.download.core.util;

import android.app.PendingIntent;
import android.os.Build;

/**
 * Platform flags of the older code: whether saving goes through the MediaStore (Android R and
 * later), and the flags of its notifications' PendingIntents (immutable, required from API 31).
 */
public class BuildUtils {
    public static final boolean IS_ANDROID_R = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    public static final int PENDING_INTENT_FLAG = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
}
