/*
 * Base Android Service that stores itself as mContext on creation and hands out whatever binder a
 * subclass has put in mBinder. It also supplies notification helpers built on the subclass's
 * channel id, channel name and notification id. Both notification paths go through newBuilder,
 * which registers the channel on Android 8.0 and later before building. showNotification also
 * moves the service to the foreground, while buildNotification only returns a notification.
 * getExplicitIntent is a static helper that turns an implicit service intent into an explicit one.
 */
package com.realsil.sdk.bbpro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.util.List;

/**
 * Service base of the headset services: keeps the context and the binder, and runs in the
 * foreground with a notification on the channel the subclass names.
 */
public abstract class BaseService extends Service {
    protected Context mContext;
    /**
     * Left null here; a subclass has to assign it before clients bind, since onBind returns it
     * unchanged.
     */
    protected IBinder mBinder;

    /**
     * Used as the startForeground id, which Android requires to be non-zero.
     */
    public abstract int getNotificationId();

    /**
     * Read on every build, so it has to return the same id each time for notifications to land on
     * the channel that was registered.
     */
    public abstract String getChannelId();

    public abstract String getChannelName();

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private NotificationCompat.Builder newBuilder(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                // Low importance shows the notification without sound; registering an existing
                // channel id again does not duplicate it, so this can run on every build.
                manager.createNotificationChannel(new NotificationChannel(getChannelId(),
                        getChannelName(), NotificationManager.IMPORTANCE_LOW));
            }
        }
        // Below Android 8.0, NotificationCompat ignores the channel id.
        return new NotificationCompat.Builder(context, getChannelId());
    }

    /**
     * The title is the channel name and the icon is the launcher icon; nothing is posted and the
     * service is not moved to the foreground here.
     */
    public Notification buildNotification(Context context) {
        return newBuilder(context)
                .setContentTitle(getChannelName())
                .setSmallIcon(R.mipmap.ic_launcher)
                .build();
    }

    /**
     * Moves the service to the foreground with this notification.
     */
    public void showNotification(String title, String text, PendingIntent pendingIntent,
                                 int smallIcon, int largeIcon) {
        NotificationCompat.Builder builder = newBuilder(this)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(smallIcon)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), largeIcon))
                .setOngoing(true);
        // Without an intent, tapping the notification opens nothing.
        if (pendingIntent != null) {
            builder.setContentIntent(pendingIntent);
        }
        // The ongoing flag set above keeps the user from swiping the notification away while the
        // service is in the foreground.
        startForeground(getNotificationId(), builder.build());
    }

    /**
     * The explicit intent of the one service that handles the implicit intent's action, or null.
     */
    public static Intent getExplicitIntent(Context context, Intent implicitIntent) {
        List<ResolveInfo> resolveInfo = context.getPackageManager().queryIntentServices(implicitIntent, 0);
        // Null both for no match and for two or more matches, so an ambiguous action is never
        // bound to an arbitrary service.
        if (resolveInfo == null || resolveInfo.size() != 1) {
            return null;
        }
        ResolveInfo serviceInfo = resolveInfo.get(0);
        // The copy keeps the action and extras of the original intent; only the component is
        // added.
        Intent explicitIntent = new Intent(implicitIntent);
        explicitIntent.setComponent(new ComponentName(serviceInfo.serviceInfo.packageName,
                serviceInfo.serviceInfo.name));
        return explicitIntent;
    }
}
