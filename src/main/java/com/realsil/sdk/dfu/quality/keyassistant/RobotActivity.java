/*
 * Key assistant screen built on BaseRobotActivity. Tapping the device row scans for a device and
 * connects to it, and three buttons ask the bound RobotService to hold a key for a time taken from
 * QualityPrefHelper. Pressing any button disables all three. They come back on when the service
 * reports the key released (message 2) or the connection reaches STATE_CONFIGURE_OK. Message 1
 * re-reads device and state from the binder, and updateConnectionState maps each state to status
 * text, colours and button enablement.
 */
package com.realsil.sdk.dfu.quality.keyassistant;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.quality.QualityPrefHelper;
import com.realsil.sdk.dfu.quality.R;
import com.realsil.sdk.support.view.NoDoubleClickListener;
import com.realsil.sdk.support.view.SettingsItem;

public class RobotActivity extends BaseRobotActivity {

    /**
     * Row showing the selected device; tapping it starts a new scan.
     */
    SettingsItem deviceItem;
    /**
     * Row showing the connection state as text and colour.
     */
    SettingsItem statusItem;

    Button powerOnButton;
    Button pairButton;
    Button powerOffButton;


    /**
     * Shows the stored device's address, or clears the subtitle when none is selected; on resume
     * this replaces the name set by updateConnectionState.
     */
    private void checkStatus() {
        deviceItem.setSubTitle(mSelectedDevice != null ? mSelectedDevice.getAddress() : null);
    }

    @Override
    public boolean isBackpressInterrupted() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ZLogger.v(true, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dfu_robot);
        Toolbar toolbar = findViewById(R.id.toolbar_actionbar);
        toolbar.setTitle(R.string.title_key_assistant);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The toolbar's up arrow behaves like the back key.
        toolbar.setNavigationOnClickListener(this::navigateBack);

        deviceItem = findViewById(R.id.view_device);
        statusItem = findViewById(R.id.view_status);
        powerOnButton = findViewById(R.id.btn_power_on);
        pairButton = findViewById(R.id.btn_pair);
        powerOffButton = findViewById(R.id.btn_power_off);

        deviceItem.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                super.onNoDoubleClick(view);
                // Drops any current connection and opens the scanner.
                selectTargetDevice();
            }
        });

        powerOnButton.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                super.onNoDoubleClick(view);
                clickPowerOn();
            }
        });

        pairButton.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                super.onNoDoubleClick(view);
                clickPair();
            }
        });

        powerOffButton.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                super.onNoDoubleClick(view);
                powerOff();
            }
        });


        /**
         * 获取Ble状态
         */

        isBLESupported();
        // When Bluetooth is off the user is asked to enable it, and initialize runs later from
        // onActivityResult; otherwise the adapter is fetched now.
        if (!isBLEEnabled()) {
            redirect2EnableBT();
        } else {
            initialize();
        }

    }

    private void navigateBack(View view) {
        onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Goes through refreshStatus so a failure in checkStatus is logged instead of crashing
        // onResume.
        refreshStatus();
    }

    /**
     * Called from the settings menu item; has no body here.
     */
    public void redirect2Settings() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_robot, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (R.id.action_robot_settings == item.getItemId()) {
            redirect2Settings();
        }
        // Reports every item as handled, whether or not it is the settings item.
        return true;
    }

    private void refreshStatus() {
        try {
            checkStatus();
        } catch (Exception e) {
            e.printStackTrace();
            ZLogger.e(e.toString());
        }
    }

    /**
     * Disables all three buttons so no second press overlaps this one. It then sends the stored
     * power-on time multiplied by 1000, so a stored 3 is sent as 3000. Does nothing while the
     * service is unbound.
     */
    public void clickPowerOn() {
        if (getRobotBinder() != null) {
            powerOnButton.setEnabled(false);
            pairButton.setEnabled(false);
            powerOffButton.setEnabled(false);
            getRobotBinder().pressKey(QualityPrefHelper.getInstance().getKeyAssistantPowerOnTime() * 1000);
        }
    }

    /**
     * Works like clickPowerOn, but with the stored pair time, also multiplied by 1000.
     */
    public void clickPair() {
        if (getRobotBinder() != null) {
            powerOnButton.setEnabled(false);
            pairButton.setEnabled(false);
            powerOffButton.setEnabled(false);
            getRobotBinder().pressKey(QualityPrefHelper.getInstance().getKeyAssistantPairTime() * 1000);
        }
    }

    /**
     * Works like clickPowerOn, but with the stored power-off time, also multiplied by 1000.
     */
    public void powerOff() {
        if (getRobotBinder() != null) {
            powerOnButton.setEnabled(false);
            pairButton.setEnabled(false);
            powerOffButton.setEnabled(false);
            getRobotBinder().pressKey(QualityPrefHelper.getInstance().getKeyAssistantPowerOffTime() * 1000);
        }
    }

    @Override
    public void handleMessageImpl(Message msg) {
        super.handleMessageImpl(msg);

        // Message 1 comes from a connection state change and message 2 from a finished key press;
        // other codes are ignored.
        switch (msg.what) {
            case 1:
                if (getRobotBinder() != null) {
                    // Device and state are read from the binder when the message is handled, so
                    // several quick changes show only the latest.
                    updateConnectionState(getRobotBinder().getDevice(), getRobotBinder().getConnectState());
                } else {
                    statusItem.setSubTitle("Service not bonded");
                    // Without a binder no press can be sent, so the buttons stay disabled.
                    powerOnButton.setEnabled(false);
                    pairButton.setEnabled(false);
                    powerOffButton.setEnabled(false);
                }
                break;
            case 2:
                // The press that disabled the buttons is over, so they are enabled again.
                powerOnButton.setEnabled(true);
                pairButton.setEnabled(true);
                powerOffButton.setEnabled(true);
                break;
        }
    }

    @Override
    public void updateConnectionState(BluetoothDevice device, int state) {
        super.updateConnectionState(device, state);

        // The base method has already stored the device and hidden the progress bar; without a
        // binder the views are left unchanged.
        if (null == getRobotBinder()) {
            ZLogger.w("please init robotService first.");
            return;
        }

        // Shows the device name, or the no-device text when the service has no device.
        deviceItem.setSubTitle(device != null ? device.getName() :
                getResources().getString(R.string.rtk_dfu_connection_state_no_device));

        // States are matched by equality, so a state not listed leaves the views as they are.
        // STATE_INITIAL and STATE_DISCONNECTED disable the buttons. The in-progress states change
        // only the status text, shown in orange.
        if (RobotService.STATE_CONNECTING == state) {
            statusItem.setSubTitle(getString(R.string.rtk_dfu_connection_state_connecting));
            statusItem.setSubTextColor(ContextCompat.getColor(getApplicationContext(),
                    R.color.material_orange_500));
        } else if (state == RobotService.STATE_INITIAL) {
            powerOnButton.setEnabled(false);
            pairButton.setEnabled(false);
            powerOffButton.setEnabled(false);
            deviceItem.setSubTextColor(ContextCompat.getColor(getApplicationContext(),
                    R.color.material_grey_500));
            statusItem.setSubTitle(getString(R.string.rtk_dfu_connection_state_no_device));
            statusItem.setSubTextColor(ContextCompat.getColor(getApplicationContext(),
                    R.color.material_grey_500));
        } else if (RobotService.STATE_DISCONNECTED == state) {

            deviceItem.setSubTextColor(ContextCompat.getColor(getApplicationContext(),
                    R.color.material_grey_500));
            statusItem.setSubTitle(getString(R.string.rtk_dfu_connection_state_disconnected));
            statusItem.setSubTextColor(ContextCompat.getColor(getApplicationContext(),
                    R.color.material_grey_500));

            powerOnButton.setEnabled(false);
            pairButton.setEnabled(false);
            powerOffButton.setEnabled(false);
        } else if (RobotService.STATE_SET_PHY_PROCESSING == state) {
            statusItem.setSubTitle(getString(R.string.rtk_dfu_connection_state_set_perfered_phy));
            statusItem.setSubTextColor(ContextCompat.getColor(getApplicationContext(),
                    R.color.material_orange_500));
        } else if (RobotService.STATE_REQUEST_MTU_PROCESSING == state) {
            statusItem.setSubTitle(getString(R.string.rtk_dfu_connection_state_request_mtu));
            statusItem.setSubTextColor(ContextCompat.getColor(getApplicationContext(),
                    R.color.material_orange_500));
        } else if (RobotService.STATE_DISCOVER_SERVICE_PROCESSING == state) {
            statusItem.setSubTitle(getString(R.string.rtk_dfu_connection_state_discovering_services));
            statusItem.setSubTextColor(ContextCompat.getColor(getApplicationContext(),
                    R.color.material_orange_500));
        } else if (RobotService.STATE_ENABLE_CCCD_PROCESSING == state) {
            statusItem.setSubTitle(getString(R.string.rtk_dfu_connection_state_enable_cccd));
            statusItem.setSubTextColor(ContextCompat.getColor(getApplicationContext(),
                    R.color.material_orange_500));
        } else if (RobotService.STATE_CONFIGURE_OK == state) {
            // The only state that turns both rows green and lets the buttons send presses.
            deviceItem.setSubTextColor(ContextCompat.getColor(getApplicationContext(),
                    R.color.material_green_500));

            statusItem.setSubTitle(getString(R.string.rtk_dfu_connection_state_connected));
            statusItem.setSubTextColor(ContextCompat.getColor(getApplicationContext(),
                    R.color.material_green_500));
            powerOnButton.setEnabled(true);
            pairButton.setEnabled(true);
            powerOffButton.setEnabled(true);
        } else if (RobotService.STATE_CHARACTERISTIC_NOT_FOUND == state) {
            // Shows the not-supported text in red; the buttons keep whatever enablement they had.
            deviceItem.setSubTextColor(ContextCompat.getColor(getApplicationContext(),
                    R.color.material_grey_500));
            statusItem.setSubTitle(getString(R.string.rtk_dfu_connection_state_not_supported));
            statusItem.setSubTextColor(ContextCompat.getColor(getApplicationContext(),
                    R.color.material_red_500));
        }
    }
}
