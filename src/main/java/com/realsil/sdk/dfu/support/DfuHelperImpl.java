/*
 * Maps the integer codes reported by the DFU SDK to texts for the user. Methods that return an int
 * give a string resource id for the caller to resolve, methods that take a Context resolve and
 * format the string themselves, and the last two build fixed English strings. Every method is a
 * static switch with no state and a fallback for unknown values, so any int is accepted.
 * getStateResId chains the process-state and adapter-state lookups, and parseConnectionErrorCode
 * passes the codes it does not handle on to parseErrorCode.
 */
package com.realsil.sdk.dfu.support;

import android.content.Context;

import com.realsil.sdk.dfu.DfuConstants;
import com.realsil.sdk.dfu.image.ImageValidateManager;
import com.realsil.sdk.dfu.utils.DfuAdapter;

import java.util.Locale;

/**
 * Texts for the codes of the DFU SDK: adapter states, update process states, errors, work modes,
 * image version indicators and update mechanisms.
 */
public final class DfuHelperImpl {

    /**
     * Only static lookups are offered; the private constructor keeps the class from being
     * instantiated.
     */
    private DfuHelperImpl() {
    }

    /**
     * 0 normal, 16 silent, 17 silent with the header in the first packet (bee1), 18 silent per
     * image; any other mode gets the unknown name.
     */
    public static int getWorkModeNameResId(int workMode) {
        // Each known mode maps to its own name, and the default keeps the return a valid resource
        // id, so callers can pass any int straight to getString without a check.
        switch (workMode) {
            case DfuConstants.OTA_MODE_NORMAL_FUNCTION:
                return R.string.rtk_dfu_work_mode_normal;
            case DfuConstants.OTA_MODE_SILENT_FUNCTION:
                return R.string.rtk_dfu_work_mode_silent;
            case DfuConstants.OTA_MODE_SILENT_PACKET:
                return R.string.rtk_dfu_work_mode_silent_extend;
            case DfuConstants.OTA_MODE_SILENT_DEVICE_INFO:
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
            case DfuAdapter.STATE_IDLE:
                return R.string.rtk_dfu_adapter_state_idle;
            case DfuAdapter.STATE_CONNECTING:
                return R.string.rtk_dfu_adapter_state_connecting;
            case DfuAdapter.STATE_PREPARED:
                return R.string.rtk_dfu_adapter_state_prepared;
            case DfuAdapter.STATE_OTA_PROCESSING:
                return R.string.rtk_dfu_adapter_state_ota_processing;
            // The disconnecting state is matched by its literal value, while every other adapter
            // state goes through its STATE_ constant.
            case 1024:
                return R.string.rtk_dfu_adapter_state_disconnecting;
            case DfuAdapter.STATE_DISCONNECTED:
                return R.string.rtk_dfu_adapter_state_disconnected;
            case DfuAdapter.STATE_CONNECTION_LOST:
                return R.string.rtk_dfu_adapter_state_connection_lost;
            default:
                // Uses the same unknown id as getProgressStateResId, which getStateResId relies on
                // to tell a miss from a hit.
                return R.string.rtk_dfu_state_unknown;
        }
    }

    /**
     * States of DfuAdapter.DfuHelperCallback.onProcessStateChanged.
     */
    public static int getProgressStateResId(int state) {
        switch (state) {
            case DfuConstants.PROGRESS_IMAGE_ACTIVE_SUCCESS:
                return R.string.rtk_dfu_progress_state_success;
            case DfuConstants.PROGRESS_ABORTED:
                return R.string.rtk_dfu_progress_state_aborted;
            case DfuConstants.PROGRESS_PROCESSING_ERROR:
                return R.string.rtk_dfu_progress_state_error;
            case DfuConstants.PROGRESS_STARTED:
                return R.string.rtk_dfu_progress_state_start;
            // Initializing and connecting to the remote share one text, so the user sees
            // connecting for both steps.
            case DfuConstants.PROGRESS_INITIALIZE:
            case DfuConstants.PROGRESS_REMOTE_CONNECTING:
                return R.string.rtk_dfu_progress_state_connecting;
            case DfuConstants.PROGRESS_PREPARE_OTA_ENVIRONMENT:
                return R.string.rtk_dfu_progress_state_prepare;
            case DfuConstants.PROGRESS_ENTER_OTA_MODE:
                return R.string.rtk_dfu_progress_state_enter_ota;
            case DfuConstants.PROGRESS_SCAN_OTA_REMOTE:
                return R.string.rtk_dfu_progress_state_scan_ota;
            case DfuConstants.PROGRESS_CONNECT_OTA_REMOTE:
                return R.string.rtk_dfu_progress_state_connect_ota;
            case DfuConstants.PROGRESS_START_DFU_PROCESS:
                return R.string.rtk_dfu_progress_state_sending;
            case DfuConstants.PROGRESS_PENDING_ACTIVE_IMAGE:
                return R.string.rtk_dfu_progress_state_pending_active;
            case DfuConstants.PROGRESS_ACTIVE_IMAGE_AND_RESET:
                return R.string.rtk_dfu_progress_state_activating;
            case DfuConstants.PROGRESS_ABORT_PROCESSING:
                return R.string.rtk_dfu_progress_state_aborting;
            case DfuConstants.PROGRESS_USB_START_DOWNLOAD:
                return R.string.rtk_dfu_progress_state_usb_download;
            // Returning rtk_dfu_state_unknown here is what lets getStateResId fall back to the
            // adapter states; giving this default another id would break that chain.
            default:
                return R.string.rtk_dfu_state_unknown;
        }
    }

    /**
     * Any state: an update process state, else an adapter state.
     */
    public static int getStateResId(int state) {
        // Process states are tried first, so a value defined both as a process state and as an
        // adapter state always gets the process text.
        int resId = getProgressStateResId(state);
        // A miss in both lookups ends with the shared unknown id.
        return resId != R.string.rtk_dfu_state_unknown ? resId : getAdapterStateResId(state);
    }

    /**
     * Errors of DfuHelperCallback.onError of type 0 (connection).
     */
    public static String parseConnectionErrorCode(Context context, int code) {
        // Only the codes 256 and 265 get connection-specific texts; anything else, including
        // masked status codes, is passed on to parseErrorCode unchanged.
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
        // Named errors set resId and break to the single getString at the end, while the masked
        // and unknown cases return early from the default branch with a formatted text.
        int resId;
        switch (code) {
            case DfuConstants.ERROR_READ_FILE: resId = R.string.rtk_dfu_error_file_read; break;
            case DfuConstants.ERROR_DISCOVER_SERVICE: resId = R.string.rtk_dfu_error_discover_services; break;
            case DfuConstants.ERROR_INTERRUPTED: resId = R.string.rtk_dfu_error_interrupted; break;
            case DfuConstants.ERROR_CONNECTION_TIMEOUT: resId = R.string.rtk_dfu_error_connect_timeout; break;
            case DfuConstants.ERROR_NO_CALLBACK: resId = R.string.rtk_dfu_error_no_callback; break;
            case DfuConstants.ERROR_SERVICE_NOT_FOUND: resId = R.string.rtk_dfu_error_service_missing; break;
            case DfuConstants.ERROR_CHARACTERISTIC_NOT_FOUND: resId = R.string.rtk_dfu_error_characteristic_missing; break;
            case DfuConstants.ERROR_CONNECTED_NOT_READY: resId = R.string.rtk_dfu_error_not_ready; break;
            case DfuConstants.ERROR_CCCD_FAILED: resId = R.string.rtk_dfu_error_cccd; break;
            case DfuConstants.ERROR_WRITE_NOT_STARTED: resId = R.string.rtk_dfu_error_write; break;
            case DfuConstants.ERROR_TOO_MANY_RETRIES: resId = R.string.rtk_dfu_error_retries; break;
            case DfuConstants.ERROR_READ_DEVICE_INFO: resId = R.string.rtk_dfu_error_device_info; break;
            case DfuConstants.ERROR_RESET_WITHOUT_ACTIVE: resId = R.string.rtk_dfu_error_reset_without_active; break;
            case DfuConstants.ERROR_BUFFER_CHECK: resId = R.string.rtk_dfu_error_buffer_check; break;
            case DfuConstants.ERROR_INVALID_MAC: resId = R.string.rtk_dfu_error_mac_invalid; break;
            case DfuConstants.ERROR_COMMAND_NOT_STARTED: resId = R.string.rtk_dfu_error_command; break;
            case DfuConstants.ERROR_NO_ENTER_OTA_CHARACTERISTIC: resId = R.string.rtk_dfu_error_no_enter_ota; break;
            case DfuConstants.ERROR_VALIDATE_FAILED: resId = R.string.rtk_dfu_error_validate; break;
            case DfuConstants.ERROR_FLASH_ERASE: resId = R.string.rtk_dfu_error_flash_erase; break;
            case DfuConstants.ERROR_RESPONSE_NOT_SUPPORTED: resId = R.string.rtk_dfu_error_bad_response; break;
            case DfuConstants.ERROR_NOTIFICATION_TIMEOUT: resId = R.string.rtk_dfu_error_notification_timeout; break;
            case DfuConstants.ERROR_NO_IMAGE: resId = R.string.rtk_dfu_error_no_image; break;
            case DfuConstants.ERROR_EMPTY_PATH: resId = R.string.rtk_dfu_error_empty_path; break;
            case DfuConstants.ERROR_INVALID_SUFFIX: resId = R.string.rtk_dfu_error_suffix; break;
            case DfuConstants.ERROR_FILE_NOT_EXIST: resId = R.string.rtk_dfu_error_file_missing; break;
            case DfuConstants.ERROR_IC_CONFLICT: resId = R.string.rtk_dfu_error_ic_conflict; break;
            case DfuConstants.ERROR_LOW_BATTERY: resId = R.string.rtk_dfu_error_low_battery; break;
            case DfuConstants.ERROR_AES: resId = R.string.rtk_dfu_error_aes; break;
            case DfuConstants.ERROR_NOT_INITIALIZED: resId = R.string.rtk_dfu_error_not_initialized; break;
            case DfuConstants.ERROR_ABORTED: resId = R.string.rtk_dfu_error_aborted; break;
            default:
                // code & ~0xFF clears the low byte so the rest can be compared with a mask, and
                // code & 0xFF is the status passed as the format argument; for example 0x0813
                // gives the high part 0x0800 and the status 0x13 = 19. A code with extra high
                // bits, such as 0x0C13, matches neither mask and falls to the unknown text.
                if ((code & ~0xFF) == DfuConstants.ERROR_MASK_GATT) {
                    return context.getString(R.string.rtk_dfu_error_remote_status, code & 0xFF);
                } else if ((code & ~0xFF) == DfuConstants.ERROR_MASK_CONNECTION) {
                    return context.getString(R.string.rtk_dfu_error_gatt_status, code & 0xFF);
                }
                // The whole code, not just its low byte, is shown in the unknown text.
                return context.getString(R.string.rtk_dfu_error_unknown, code);
        }
        // Reached only by the named cases, each of which sets resId before its break.
        return context.getString(resId);
    }

    /**
     * Non-zero results of ImageValidateManager.check.
     */
    public static String parseImageValidateError(Context context, int code) {
        // An IC mismatch shares its text with the update error ERROR_IC_CONFLICT; codes without a
        // case are shown as a number in the generic validation text.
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
        // Values outside 0 to 2, including 3 and negative values, are shown as Reserved with the
        // number; for example 3 gives Reserved (3).
        switch (indication) {
            case 0:
                return "Single";
            case 1:
                return "Bank 1";
            case 2:
                return "Bank 0";
            default:
                // Locale.US keeps the digits ASCII whatever the device locale is.
                return String.format(Locale.US, "Reserved (%d)", indication);
        }
    }

    /**
     * 1: activate and reset after every image; 3: reset only when the next image does not fit the
     * temporary buffer.
     */
    public static String parseUpdateMechanism(int mechanism) {
        // Mechanisms other than 1 and 3, including 2, are shown by number; for example 2 gives
        // Mechanism 2.
        switch (mechanism) {
            case 1:
                return "Activate and reset after each image";
            case 3:
                return "Reset when the temporary buffer is full";
            default:
                // Formatted with Locale.US, like parseImageVersionIndicator, so the number is
                // never localized.
                return String.format(Locale.US, "Mechanism %d", mechanism);
        }
    }
}
