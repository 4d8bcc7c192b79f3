package com.realsil.sdk.dfu.quality.keyassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.Button;

import com.realsil.sdk.dfu.quality.QualityTestSupport;
import com.realsil.sdk.dfu.quality.R;
import com.realsil.stub.robot.RobotStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

/**
 * The key-assistant screen against the robot stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RobotActivityTest {
    private RobotStandIn robot;
    /**
     * The activity is built inside each test rather than in setUp, so the controller is null when
     * a test fails before that point and tearDown checks for this.
     */
    private ActivityController<RobotActivity> controller;

    @Before
    public void setUp() {
        QualityTestSupport.resetSingletons();
        Application app = RuntimeEnvironment.getApplication();
        QualityTestSupport.enableBluetooth(app);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("A0:0A:00:00:00:01");
        robot = RobotStandIn.attach(device).setTimeScale(0.01);
        RobotService service = Robolectric.setupService(RobotService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RobotService.class),
                service.onBind(new Intent(app, RobotService.class)));
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        robot.detach();
    }

    @Test
    public void pairPressSendsTheConfiguredTimeAndKeyUpEnablesTheButtons() throws Exception {
        controller = Robolectric.buildActivity(RobotActivity.class).setup();
        RobotActivity activity = controller.get();
        QualityTestSupport.await("robot service bound", () -> activity.getRobotBinder() != null);
        Button pair = activity.findViewById(R.id.btn_pair);
        Button powerOn = activity.findViewById(R.id.btn_power_on);
        // Pair starts disabled and becomes enabled only once the robot is connected, as the next
        // await also checks.
        assertFalse(pair.isEnabled());

        activity.onBtScannerCallback(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("A0:0A:00:00:00:01"), null);
        // Both conditions are awaited together because the button may become enabled after the
        // connect state changes.
        QualityTestSupport.await("robot ready (0x305)", () -> activity.getRobotBinder().getConnectState() == 0x305
                && pair.isEnabled());

        pair.performClick();
        // The click disables pair and power-on at once, with no wait, while the press is under
        // way.
        assertFalse(pair.isEnabled());
        assertFalse(powerOn.isEnabled());
        // the pair time of the preferences (7 s by default), in ms
        assertEquals(Collections.singletonList(7000), robot.getPresses());

        // Power-off is checked only after key-up, once the other two buttons have been enabled
        // again.
        QualityTestSupport.await("key-up", () -> pair.isEnabled() && powerOn.isEnabled());
        assertTrue(activity.findViewById(R.id.btn_power_off).isEnabled());
    }

    @Test
    public void aLinkLostWithAnErrorStatusClosesTheClient() throws Exception {
        controller = Robolectric.buildActivity(RobotActivity.class).setup();
        RobotActivity activity = controller.get();
        QualityTestSupport.await("robot service bound", () -> activity.getRobotBinder() != null);
        activity.onBtScannerCallback(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("A0:0A:00:00:00:01"), null);
        QualityTestSupport.await("robot ready (0x305)", () -> activity.getRobotBinder().getConnectState() == 0x305);

        // supervision timeout
        robot.dropLink(8);
        // No await is used: the state must already be 0x100 and the client closed when dropLink
        // returns.
        assertEquals(0x100, activity.getRobotBinder().getConnectState());
        assertTrue(robot.isClientClosed());
    }
}
