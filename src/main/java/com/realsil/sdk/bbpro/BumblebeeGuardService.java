/*
 * Keeps a separate BumblebeeService alive: on creation it binds to that service by explicit
 * intent, and when the binding reports a disconnect it restarts the service in the foreground.
 * Once connected, it calls onFinishBind on the bound service's IBumblebee binder. Callers of this
 * service's own binder can pass a notification id, which it reuses for its own foreground
 * notification. The binding made in onCreate is released in onDestroy.
 */
package com.realsil.sdk.bbpro;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

import com.realsil.sdk.core.logger.ZLogger;

public class BumblebeeGuardService extends BaseService {

    private static final String TAG = "BumblebeeGuardService";

    private static final String BUMBLEBEE_SERVICE_NAME = "com.realsil.sdk.bbpro.BumblebeeService";

    /**
     * Set by startBind and cleared in onDestroy; the null check there stops unbindService running
     * twice.
     */
    private ServiceConnection mInnerConnection;

    @Override
    public int getNotificationId() {
        return 1111;
    }

    @Override
    public String getChannelId() {
        return TAG;
    }

    @Override
    public String getChannelName() {
        return TAG;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startBind();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command enters the foreground with id 1111.
        startForeground(getNotificationId(), buildNotification(mContext));
        return super.onStartCommand(intent, flags, startId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Created on first bind and reused for later binds.
        if (mBinder == null) {
            mBinder = new GuardBinder();
        }
        return mBinder;
    }

    @Override
    public void onDestroy() {
        if (mInnerConnection != null) {
            unbindService(mInnerConnection);
            mInnerConnection = null;
        }
        super.onDestroy();
    }

    private class GuardBinder extends IBumblebeeGuardService.Stub {

        @Override
        public void onFinishBind(int notiId) {
            ZLogger.w("startForeground:" + notiId);
            // Switches the foreground notification to the id supplied over IPC.
            startForeground(notiId, buildNotification(mContext));
        }
    }

    private void startBind() {
        mInnerConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // the guarded service died: bring it back up in the foreground
                ZLogger.d("disconnected, restart BumblebeeService");
                Intent serviceIntent = BaseService.getExplicitIntent(getApplicationContext(),
                        new Intent(BUMBLEBEE_SERVICE_NAME));
                // On API 26 and later, the restarted service must call startForeground soon after
                // being started this way.
                ContextCompat.startForegroundService(mContext, serviceIntent);
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                ZLogger.d("guard: " + name.getClassName());
                IBumblebee bumblebee = IBumblebee.Stub.asInterface(service);
                try {
                    // A RemoteException is only printed, and the binding is kept.
                    bumblebee.onFinishBind();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        };
        Intent intent = new Intent(BUMBLEBEE_SERVICE_NAME);
        Intent serviceIntent = getExplicitIntent(getApplicationContext(), intent);
        // BIND_AUTO_CREATE creates the target service if it is not already running.
        bindService(serviceIntent, mInnerConnection, Context.BIND_AUTO_CREATE);
    }
}
