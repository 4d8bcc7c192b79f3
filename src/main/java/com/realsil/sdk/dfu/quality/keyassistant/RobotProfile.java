/*
 * Constants for the robot peripheral: the device-name filter used when scanning, the GATT service
 * UUID, two characteristic UUIDs built from 16-bit values, and the standard client configuration
 * descriptor UUID.
 */
package com.realsil.sdk.dfu.quality.keyassistant;

import com.realsil.sdk.core.bluetooth.BluetoothUuid;

import java.util.UUID;

public class RobotProfile {
    public static final String NAME_FILTER = "BLE_PERIPHERAL";
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID ROBOT_SERVICE = UUID.fromString("0000a00a-0000-1000-8000-00805f9b34fb");
    public static final UUID ROBOT_TX_CTRL = BluetoothUuid.fromShortValue(0xb002);
    public static final UUID ROBOT_RX_CTRL = BluetoothUuid.fromShortValue(0xb003);
}
