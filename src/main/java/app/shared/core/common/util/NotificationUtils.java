/*
 * Builds silent, low-importance, ongoing notifications on the context from
 * KingApp.SharedInstance(), posts or cancels them by id, and starts a service the way the OS
 * version allows. On Android O and later every build also creates its channel, so callers pass the
 * channel id and name each time.
 */
package app.shared.core.common.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.bravilin.king.downloader.KingApp;

/**
 * The ongoing notifications of the older services (download list, video conversion), and the
 * start of a foreground service.
 */
public class NotificationUtils {

    public static Notification createNotification(String channelId, String channelName, String title, String text, PendingIntent intent) {
        Context context = KingApp.SharedInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Re-creating an existing channel id does not add a second channel; setSound(null,
            // null) clears the channel's sound.
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null, null);
            manager().createNotificationChannel(channel);
        }
        return new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(intent)
                .setOngoing(true)
                .build();
    }

    public static void sendNotification(int id, String channelId, String channelName, String title, String text, PendingIntent intent) {
        // Posting again with the same id replaces the shown notification, which is how its text
        // gets updated.
        manager().notify(id, createNotification(channelId, channelName, title, text, intent));
    }

    public static void cancelNotification(int id) {
        manager().cancel(id);
    }

    public static void startForegroundService(Context context, Class<?> service) {
        Intent intent = new Intent(context, service);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From O on, the started service has to call startForeground soon after, or the system
            // stops it.
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    private static NotificationManager manager() {
        return (NotificationManager) KingApp.SharedInstance().getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
