package com.realsil.sdk.dfu.quality;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import com.realsil.sdk.core.RtkCore;
import com.realsil.sdk.core.bluetooth.GlobalGatt;
import com.realsil.sdk.core.logger.WriteLog;
import com.realsil.sdk.dfu.utils.DfuHelper;
import com.realsil.sdk.dfu.utils.SppDfuAdapter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Shared steps of the quality screen tests: fresh singletons (they outlive a test's application),
 * Bluetooth on, and waiting while the main looper runs.
 */
public final class QualityTestSupport {
    private QualityTestSupport() {
    }

    /**
     * These singletons are static and would keep objects from an earlier test's application.
     * Clearing them makes the next getInstance build afresh.
     */
    public static void resetSingletons() {
        reset(GlobalGatt.class, "sInstance");
        reset(DfuHelper.class, "sInstance");
        reset(SppDfuAdapter.class, "sInstance");
        reset(QualityPrefHelper.class, "instance");
        // Re-initialised right after clearing, so later lookups get an instance bound to this
        // test's application.
        QualityPrefHelper.initialize(RuntimeEnvironment.getApplication());
    }

    public static void reset(Class<?> type, String field) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            // The null receiver works because these fields are static.
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A renamed field fails the test here instead of leaving a stale singleton in place.
            throw new AssertionError(e);
        }
    }

    /** Bluetooth (LE) present and on; the save path and the log as the app sets them up */
    public static void enableBluetooth(Application app) {
        RtkCore.initialize(app, true);
        WriteLog.install(app, "OTA", 2);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** runs the main looper, its clock in step with real time, until the condition holds */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before the deadline, so one that holds at the last moment still
        // passes. The overall limit is 60 s.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timeout waiting for " + what);
            }
            // the screens' delays pass in real time, as the devices' own steps do
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }
}
