package com.realsil.sdk.dfu.support;

import android.content.Context;

import com.realsil.sdk.dfu.image.ImageValidateManager;

import java.util.Locale;

/**
 * Texts for the codes of the DFU SDK: adapter states, update process states, errors, work modes,
 * image version indicators and update mechanisms.
 */
public final class DfuHelperImpl {

    private DfuHelperImpl() {
    }

    /**
     * 0 normal, 16 silent, 17 silent with the header in the first packet (bee1), 18 silent per
     * image; any other mode gets the unknown name.
     */
    public static int getWorkModeNameResId(int workMode) {
        switch (workMode) {
            case 0x00:
                return R.string.rtk_dfu_work_mode_normal;
            case 0x10:
                return R.string.rtk_dfu_work_mode_silent;
            case 0x11:
                return R.string.rtk_dfu_work_mode_silent_extend;
            case 0x12:
                return R.string.rtk_dfu_work_mode_silent_image;
            default:
                return R.string.rtk_dfu_work_mode_unknown;
        }
    }

    /**
     * States of DfuAdapter.DfuHelperCallback.onStateChanged.
     */
    public static int getAdapterStateResId(int state) {
        switch (state) {
            case 2:
                return R.string.rtk_dfu_adapter_state_idle;
            case 260:
                return R.string.rtk_dfu_adapter_state_connecting;
            case 512:
                return R.string.rtk_dfu_adapter_state_prepared;
            case 513:
                return R.string.rtk_dfu_adapter_state_ota_processing;
            case 1024:
                return R.string.rtk_dfu_adapter_state_disconnecting;
            case 1025:
                return R.string.rtk_dfu_adapter_state_disconnected;
            case 1026:
                return R.string.rtk_dfu_adapter_state_connection_lost;
            default:
                return R.string.rtk_dfu_state_unknown;
        }
    }

    /**
     * States of DfuAdapter.DfuHelperCallback.onProcessStateChanged.
     */
    public static int getProgressStateResId(int state) {
        switch (state) {
            case 258:
                return R.string.rtk_dfu_progress_state_success;
            case 259:
                return R.string.rtk_dfu_progress_state_aborted;
            case 260:
                return R.string.rtk_dfu_progress_state_error;
            case 514:
                return R.string.rtk_dfu_progress_state_start;
            case 515:
            case 516:
                return R.string.rtk_dfu_progress_state_connecting;
            case 517:
                return R.string.rtk_dfu_progress_state_prepare;
            case 518:
                return R.string.rtk_dfu_progress_state_enter_ota;
            case 519:
                return R.string.rtk_dfu_progress_state_scan_ota;
            case 520:
                return R.string.rtk_dfu_progress_state_connect_ota;
            case 521:
                return R.string.rtk_dfu_progress_state_sending;
            case 523:
                return R.string.rtk_dfu_progress_state_pending_active;
            case 524:
                return R.string.rtk_dfu_progress_state_activating;
            case 525:
                return R.string.rtk_dfu_progress_state_aborting;
            case 526:
                return R.string.rtk_dfu_progress_state_usb_download;
            default:
                return R.string.rtk_dfu_state_unknown;
        }
    }

    /**
     * Any state: an update process state, else an adapter state.
     */
    public static int getStateResId(int state) {
        int resId = getProgressStateResId(state);
        return resId != R.string.rtk_dfu_state_unknown ? resId : getAdapterStateResId(state);
    }

    /**
     * Errors of DfuHelperCallback.onError of type 0 (connection).
     */
    public static String parseConnectionErrorCode(Context context, int code) {
        switch (code) {
            case 256:
                return context.getString(R.string.rtk_dfu_error_connect_failed);
            case 265:
                return context.getString(R.string.rtk_dfu_error_connection_lost);
            default:
                return parseErrorCode(context, code);
        }
    }

    /**
     * Errors of the update (DfuException.getErrorNumber, DfuHelperCallback.onError); 0x400|s and
     * 0x800|s carry a device or Bluetooth status s.
     */
    public static String parseErrorCode(Context context, int code) {
        int resId;
        switch (code) {
            case 257: resId = R.string.rtk_dfu_error_file_read; break;
            case 258: resId = R.string.rtk_dfu_error_discover_services; break;
            case 259: resId = R.string.rtk_dfu_error_interrupted; break;
            case 260: resId = R.string.rtk_dfu_error_connect_timeout; break;
            case 261: resId = R.string.rtk_dfu_error_no_callback; break;
            case 262: resId = R.string.rtk_dfu_error_service_missing; break;
            case 263: resId = R.string.rtk_dfu_error_characteristic_missing; break;
            case 264: resId = R.string.rtk_dfu_error_not_ready; break;
            case 266: resId = R.string.rtk_dfu_error_cccd; break;
            case 267: resId = R.string.rtk_dfu_error_write; break;
            case 268: resId = R.string.rtk_dfu_error_retries; break;
            case 270: resId = R.string.rtk_dfu_error_device_info; break;
            case 274: resId = R.string.rtk_dfu_error_reset_without_active; break;
            case 275: resId = R.string.rtk_dfu_error_buffer_check; break;
            case 277: resId = R.string.rtk_dfu_error_mac_invalid; break;
            case 279: resId = R.string.rtk_dfu_error_command; break;
            case 280: resId = R.string.rtk_dfu_error_no_enter_ota; break;
            case 0x205: resId = R.string.rtk_dfu_error_validate; break;
            case 0x208: resId = R.string.rtk_dfu_error_flash_erase; break;
            case 0x2FE: resId = R.string.rtk_dfu_error_bad_response; break;
            case 0x2FF: resId = R.string.rtk_dfu_error_notification_timeout; break;
            case 4097: resId = R.string.rtk_dfu_error_no_image; break;
            case 4098: resId = R.string.rtk_dfu_error_empty_path; break;
            case 4099: resId = R.string.rtk_dfu_error_suffix; break;
            case 4100: resId = R.string.rtk_dfu_error_file_missing; break;
            case 4102: resId = R.string.rtk_dfu_error_ic_conflict; break;
            case 4104: resId = R.string.rtk_dfu_error_low_battery; break;
            case 4113: resId = R.string.rtk_dfu_error_aes; break;
            case 4114: resId = R.string.rtk_dfu_error_not_initialized; break;
            case 4128: resId = R.string.rtk_dfu_error_aborted; break;
            default:
                if ((code & ~0xFF) == 0x400) {
                    return context.getString(R.string.rtk_dfu_error_remote_status, code & 0xFF);
                } else if ((code & ~0xFF) == 0x800) {
                    return context.getString(R.string.rtk_dfu_error_gatt_status, code & 0xFF);
                }
                return context.getString(R.string.rtk_dfu_error_unknown, code);
        }
        return context.getString(resId);
    }

    /**
     * Non-zero results of ImageValidateManager.check.
     */
    public static String parseImageValidateError(Context context, int code) {
        switch (code) {
            case ImageValidateManager.ERROR_IC_NOT_MATCH:
                return context.getString(R.string.rtk_dfu_error_ic_conflict);
            case ImageValidateManager.ERROR_OTA_VERSION_NOT_SUPPORT:
                return context.getString(R.string.rtk_dfu_error_pack_not_supported);
            case ImageValidateManager.ERROR_BANK_NOT_MATCH:
                return context.getString(R.string.rtk_dfu_error_bank_not_match);
            default:
                return context.getString(R.string.rtk_dfu_error_image_validate, code);
        }
    }

    /**
     * The 2-bit indicator of an image version: 1 the copy in bank 1, 2 the copy in bank 0, 0 the
     * single copy.
     */
    public static String parseImageVersionIndicator(int indication) {
        switch (indication) {
            case 0:
                return "Single";
            case 1:
                return "Bank 1";
            case 2:
                return "Bank 0";
            default:
                return String.format(Locale.US, "Reserved (%d)", indication);
        }
    }

    /**
     * 1: activate and reset after every image; 3: reset only when the next image does not fit the
     * temporary buffer.
     */
    public static String parseUpdateMechanism(int mechanism) {
        switch (mechanism) {
            case 1:
                return "Activate and reset after each image";
            case 3:
                return "Reset when the temporary buffer is full";
            default:
                return String.format(Locale.US, "Mechanism %d", mechanism);
        }
    }
}
