/*
 * Checks three things about BumblebeeGuardService: it binds BumblebeeService, it starts that
 * service again when the binding reports a drop, and it uses the notification ID passed through
 * its AIDL interface for its foreground notification. The headset service is created first and
 * registered as the bind target, so the guard's bind completes once the main looper runs.
 */
package com.realsil.sdk.bbpro;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The guard binds BumblebeeService by its action and starts it again when the binding drops.
 */
@RunWith(RobolectricTestRunner.class)
public class BumblebeeGuardServiceTest {

    @Test
    public void restartsTheHeadsetServiceWhenItsBindingDrops() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        ComponentName headsetService = new ComponentName(app, BumblebeeService.class);
        ServiceController<BumblebeeService> bumblebee = Robolectric.buildService(BumblebeeService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(headsetService, bumblebee.get().onBind(new Intent()));

        ServiceController<BumblebeeGuardService> guard = Robolectric.buildService(BumblebeeGuardService.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        // the guard bound BumblebeeService, found by its action
        ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(0);
        connection.onServiceDisconnected(headsetService);
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals(headsetService, restart.getComponent());

        // Calls the guard through its binder as a client would; the ID passed must become the
        // foreground notification ID.
        IBumblebeeGuardService.Stub.asInterface(guard.get().onBind(new Intent())).onFinishBind(1112);
        assertEquals(1112, shadowOf(guard.get()).getLastForegroundNotificationId());
        guard.destroy();
        bumblebee.destroy();
    }
}
