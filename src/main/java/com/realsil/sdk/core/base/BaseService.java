package com.realsil.sdk.core.base;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * Base of the SDK's foreground services: {@link #showNotification} posts the service's
 * notification and moves it to the foreground, as a service started through
 * startForegroundService must.
 */
public abstract class BaseService extends Service {
    private static final int NOTIFICATION_ID = 0x5254;
    private static final String CHANNEL_ID = "rtk_core_service";

    /**
     * @param pendingIntent tap action, may be null
     * @param largeIcon     drawable of the large icon, 0 for none
     */
    protected void showNotification(String title, String text, PendingIntent pendingIntent,
                                    int smallIcon, int largeIcon) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        getClass().getSimpleName(), NotificationManager.IMPORTANCE_LOW));
            }
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(smallIcon)
                .setOngoing(true);
        if (pendingIntent != null) {
            builder.setContentIntent(pendingIntent);
        }
        if (largeIcon != 0) {
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), largeIcon));
        }
        Notification notification = builder.build();
        startForeground(NOTIFICATION_ID, notification);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
