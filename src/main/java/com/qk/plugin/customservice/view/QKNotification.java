/*
 * Posts a chat message as a system notification that opens the given package's launch activity
 * when tapped. On Android 8 and later it creates the channel first and builds the notification on
 * it; older versions use the builder without a channel.
 */
package com.qk.plugin.customservice.view;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.qk.plugin.customservice.utils.QKResourceUtil;

/**
 * A message from the chat while the app is in the background; tapping it opens the app.
 */
public class QKNotification {
    /**
     * One channel for every message, so the user controls all of them with a single setting.
     */
    private static final String CHANNEL_ID = "qk_cs_message";

    // icon names the sender's picture on the page; the notification shows the app's own small icon
    public static void notify(Context context, String packageName, String title, String content, String icon, String id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            // Creating a channel that already exists changes nothing, so doing this for each
            // message is harmless.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "客服消息", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // Null when the package has no launcher activity.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(packageName);
        builder.setSmallIcon(QKResourceUtil.getDrawableId(context, "notify_icon_small"))
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        int notifyId;
        try {
            // A numeric id such as "7" becomes notification id 7, so a repeated id replaces the
            // earlier notification. Any other text uses its string hash.
            notifyId = Integer.parseInt(id);
        } catch (NumberFormatException e) {
            notifyId = id.hashCode();
        }
        manager.notify(notifyId, builder.build());
    }
}
