package com.realsil.sdk.dfu.core.gatt;

import com.realsil.sdk.dfu.model.DfuConfig;

import java.util.UUID;

/**
 * UUIDs of the GATT update. The DFU UUIDs are defaults only: the task takes the ones in
 * DfuConfig, whose defaults equal these.
 */
public interface GattDfuProfile {
    /**
     * Standard client characteristic configuration descriptor; writing it turns on the
     * notifications that the control point sends.
     */
    UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Service of a device in OTA mode: control point (write + notify) and data (write without
     * response).
     */
    class Dfu {
        /**
         * These constants are built from DfuConfig's default strings, so a change there changes
         * them too. A run that sets other UUIDs in DfuConfig does not use these.
         */
        public static final UUID DFU_SERVICE = UUID.fromString(DfuConfig.DEFAULT_DFU_SERVICE_UUID);
        public static final UUID DFU_DATA_CHARACTERISTIC = UUID.fromString(DfuConfig.DEFAULT_DFU_DATA_UUID);
        public static final UUID DFU_CONTROL_POINT_CHARACTERISTIC = UUID.fromString(DfuConfig.DEFAULT_DFU_CONTROL_POINT_UUID);
    }

    /**
     * Service of a device in app mode: enter-OTA command, MAC, versions and device info. The
     * image-version characteristics are the short UUIDs 0xFFE0.. on this service.
     */
    class Ota {
        public static final UUID OTA_SERVICE = UUID.fromString("0000ffd0-0000-1000-8000-00805f9b34fb");
        public static final UUID OTA_CONTROL_ENTER_OTA_MODE_CHARACTERISTIC = UUID.fromString("0000ffd1-0000-1000-8000-00805f9b34fb");
        public static final UUID OTA_DEVICE_MAC_CHARACTERISTIC_UUID = UUID.fromString("0000ffd2-0000-1000-8000-00805f9b34fb");
        public static final UUID OTA_PATCH_VERSION_CHARACTERISTIC_UUID = UUID.fromString("0000ffd3-0000-1000-8000-00805f9b34fb");
        public static final UUID OTA_APP_VERSION_CHARACTERISTIC_UUID = UUID.fromString("0000ffd4-0000-1000-8000-00805f9b34fb");
        public static final UUID OTA_PATCH_EXTENSION_VERSION_CHARACTERISTIC_UUID = UUID.fromString("0000ffd5-0000-1000-8000-00805f9b34fb");
        public static final UUID OTA_DEVICE_INFO_CHARACTERISTIC_UUID = UUID.fromString("0000ffd6-0000-1000-8000-00805f9b34fb");

        /**
         * One-byte command written to the enter-OTA characteristic so that an app-mode device
         * switches to OTA mode.
         */
        public static final byte[] OPCODE_ENTER_OTA_MODE = {0x01};
    }

    class Dis {
        /**
         * Standard Bluetooth Device Information service and its PnP ID characteristic.
         */
        public static final UUID DEVICE_INFORMATION_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
        public static final UUID DIS_PNP_ID_CHARACTERISTIC = UUID.fromString("00002a50-0000-1000-8000-00805f9b34fb");
    }

    class Bas {
        /**
         * Standard Bluetooth Battery service and its battery level characteristic.
         */
        public static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
        public static final UUID BATTERY_LEVEL_CHARACTERISTIC = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    }
}
