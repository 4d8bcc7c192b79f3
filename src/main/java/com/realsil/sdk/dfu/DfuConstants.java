/*
 * Names the integers the DFU code passes around for work modes, process states and errors, and
 * turns them into text for logs. Progress states and error codes are separate number spaces that
 * overlap: 258 is both PROGRESS_IMAGE_ACTIVE_SUCCESS and ERROR_DISCOVER_SERVICE, so a value can
 * only be read together with its kind. The parse methods fall back to an unknown label that still
 * shows the number.
 */
package com.realsil.sdk.dfu;

import java.util.Locale;

/**
 * Numbers the DFU code uses as literals, with names, and their display text.
 * <p>
 * IC families: ic type 3 and below is bee1, 4/6/7/8 is bbpro, 5/9 is bee2.
 * Work modes: 0 normal (app mode, enter OTA, rescan), 16 silent (device already in OTA mode),
 * 17 bee1 packet mode (header in the first data packet), 18 device info over the control point.
 */
public final class DfuConstants {
    private DfuConstants() {
    }

    // work modes
    public static final int OTA_MODE_NORMAL_FUNCTION = 0;
    public static final int OTA_MODE_SILENT_FUNCTION = 16;
    public static final int OTA_MODE_SILENT_PACKET = 17;
    public static final int OTA_MODE_SILENT_DEVICE_INFO = 18;

    // process states
    public static final int PROGRESS_IMAGE_ACTIVE_SUCCESS = 258;
    /**
     * Also numerically equal to ERROR_INTERRUPTED, and 260 equals ERROR_CONNECTION_TIMEOUT.
     */
    public static final int PROGRESS_ABORTED = 259;
    public static final int PROGRESS_PROCESSING_ERROR = 260;
    /**
     * The running states are consecutive from 514 (0x202) up to 526 (0x20E), with 522 skipped.
     */
    public static final int PROGRESS_STARTED = 514;
    public static final int PROGRESS_INITIALIZE = 515;
    public static final int PROGRESS_REMOTE_CONNECTING = 516;
    public static final int PROGRESS_PREPARE_OTA_ENVIRONMENT = 517;
    public static final int PROGRESS_ENTER_OTA_MODE = 518;
    public static final int PROGRESS_SCAN_OTA_REMOTE = 519;
    public static final int PROGRESS_CONNECT_OTA_REMOTE = 520;
    public static final int PROGRESS_START_DFU_PROCESS = 521;
    public static final int PROGRESS_PENDING_ACTIVE_IMAGE = 523;
    public static final int PROGRESS_ACTIVE_IMAGE_AND_RESET = 524;
    public static final int PROGRESS_ABORT_PROCESSING = 525;
    public static final int PROGRESS_USB_START_DOWNLOAD = 526;

    // error codes
    public static final int ERROR_READ_FILE = 257;
    public static final int ERROR_DISCOVER_SERVICE = 258;
    public static final int ERROR_INTERRUPTED = 259;
    public static final int ERROR_CONNECTION_TIMEOUT = 260;
    public static final int ERROR_NO_CALLBACK = 261;
    public static final int ERROR_SERVICE_NOT_FOUND = 262;
    public static final int ERROR_CHARACTERISTIC_NOT_FOUND = 263;
    public static final int ERROR_CONNECTED_NOT_READY = 264;
    public static final int ERROR_CCCD_FAILED = 266;
    public static final int ERROR_WRITE_NOT_STARTED = 267;
    public static final int ERROR_TOO_MANY_RETRIES = 268;
    public static final int ERROR_READ_DEVICE_INFO = 270;
    public static final int ERROR_RESET_WITHOUT_ACTIVE = 274;
    public static final int ERROR_BUFFER_CHECK = 275;
    public static final int ERROR_INVALID_MAC = 277;
    public static final int ERROR_COMMAND_NOT_STARTED = 279;
    public static final int ERROR_NO_ENTER_OTA_CHARACTERISTIC = 280;
    /**
     * 517 is 0x205, so, like ERROR_FLASH_ERASE (0x208), it has the ERROR_MASK_DFU_STATUS bit set.
     */
    public static final int ERROR_VALIDATE_FAILED = 517;
    /**
     * 0x208 is 520, the same number as PROGRESS_CONNECT_OTA_REMOTE.
     */
    public static final int ERROR_FLASH_ERASE = 0x208;
    /**
     * 766 and 767 are 0x2FE and 0x2FF, also inside the 0x200 range.
     */
    public static final int ERROR_RESPONSE_NOT_SUPPORTED = 766;
    public static final int ERROR_NOTIFICATION_TIMEOUT = 767;
    /**
     * The three masks are single bits, 0x200, 0x400 and 0x800, so each can be tested with a
     * bitwise AND.
     */
    public static final int ERROR_MASK_DFU_STATUS = 0x200;
    public static final int ERROR_MASK_GATT = 0x400;
    public static final int ERROR_MASK_CONNECTION = 0x800;
    /**
     * The codes from 4097 (0x1001) to 4128 (0x1020) have none of the three mask bits set.
     */
    public static final int ERROR_NO_IMAGE = 4097;
    public static final int ERROR_EMPTY_PATH = 4098;
    public static final int ERROR_INVALID_SUFFIX = 4099;
    public static final int ERROR_FILE_NOT_EXIST = 4100;
    public static final int ERROR_IC_CONFLICT = 4102;
    public static final int ERROR_LOW_BATTERY = 4104;
    public static final int ERROR_AES = 4113;
    public static final int ERROR_NOT_INITIALIZED = 4114;
    public static final int ERROR_ABORTED = 4128;

    public static String parseOtaMode(int mode) {
        switch (mode) {
            case OTA_MODE_NORMAL_FUNCTION:
                return "NORMAL_FUNCTION";
            case OTA_MODE_SILENT_FUNCTION:
                return "SILENT_FUNCTION";
            case OTA_MODE_SILENT_PACKET:
                return "SILENT_PACKET";
            case OTA_MODE_SILENT_DEVICE_INFO:
                return "SILENT_DEVICE_INFO";
            default:
                // Unknown modes print in hex, so mode 5 gives "UNKNOWN_MODE(0x05)".
                return String.format(Locale.US, "UNKNOWN_MODE(0x%02X)", mode);
        }
    }

    public static String parseIcType(int icType) {
        // Every value up to 3, including 0 and negative numbers, counts as BEE1; for example, 5
        // gives "BEE2(5)" and 10 gives "UNKNOWN(10)".
        if (icType <= 3) {
            return String.format(Locale.US, "BEE1(%d)", icType);
        }
        switch (icType) {
            case 4:
            case 6:
            case 7:
            case 8:
                return String.format(Locale.US, "BBPRO(%d)", icType);
            case 5:
            case 9:
                return String.format(Locale.US, "BEE2(%d)", icType);
            default:
                return String.format(Locale.US, "UNKNOWN(%d)", icType);
        }
    }

    public static String parseOtaState(int state) {
        String name;
        switch (state) {
            case PROGRESS_IMAGE_ACTIVE_SUCCESS:
                name = "IMAGE_ACTIVE_SUCCESS";
                break;
            case PROGRESS_ABORTED:
                name = "ABORTED";
                break;
            case PROGRESS_PROCESSING_ERROR:
                name = "PROCESSING_ERROR";
                break;
            case PROGRESS_STARTED:
                name = "STARTED";
                break;
            case PROGRESS_INITIALIZE:
                name = "INITIALIZE";
                break;
            case PROGRESS_REMOTE_CONNECTING:
                name = "REMOTE_CONNECTING";
                break;
            case PROGRESS_PREPARE_OTA_ENVIRONMENT:
                name = "PREPARE_OTA_ENVIRONMENT";
                break;
            case PROGRESS_ENTER_OTA_MODE:
                name = "ENTER_OTA_MODE";
                break;
            case PROGRESS_SCAN_OTA_REMOTE:
                name = "SCAN_OTA_REMOTE";
                break;
            case PROGRESS_CONNECT_OTA_REMOTE:
                name = "CONNECT_OTA_REMOTE";
                break;
            case PROGRESS_START_DFU_PROCESS:
                name = "START_DFU_PROCESS";
                break;
            case PROGRESS_PENDING_ACTIVE_IMAGE:
                name = "PENDING_ACTIVE_IMAGE";
                break;
            case PROGRESS_ACTIVE_IMAGE_AND_RESET:
                name = "ACTIVE_IMAGE_AND_RESET";
                break;
            case PROGRESS_ABORT_PROCESSING:
                name = "ABORT_PROCESSING";
                break;
            case PROGRESS_USB_START_DOWNLOAD:
                name = "USB_START_DOWNLOAD";
                break;
            default:
                name = "UNKNOWN";
                break;
        }
        // The name is followed by the value as four hex digits: 521 gives
        // "START_DFU_PROCESS(0x0209)" and 522 gives "UNKNOWN(0x020A)".
        return String.format(Locale.US, "%s(0x%04X)", name, state);
    }

    /**
     * @param bank the device's free patch bank (OtaDeviceInfo.patchFreeBank)
     */
    public static String parsePatchBankInfo(int bank) {
        // Patch and app banks share parseBank, so both print the same labels.
        return parseBank(bank);
    }

    /**
     * @param bank the device's free app bank (OtaDeviceInfo.appFreeBank)
     */
    public static String parseAppBankInfo(int bank) {
        return parseBank(bank);
    }

    /**
     * Only 0 and 1 have names; any other value, for example 255, gives "Unknown(255)".
     */
    private static String parseBank(int bank) {
        switch (bank) {
            case 0:
                return "Bank0";
            case 1:
                return "Bank1";
            default:
                return String.format(Locale.US, "Unknown(%d)", bank);
        }
    }
}
