package com.realsil.sdk.dfu.image;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.model.BinInfo;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;

import java.util.Locale;

/**
 * Checks a loaded file (BinInfo) against the connected device before an OTA.
 * <p>
 * Codes: {@link #OK} 0; {@link #ERROR_IC_NOT_MATCH} 1 the file is for another ic (bee1 types 0..3
 * count as one family, other types must be equal); {@link #ERROR_OTA_VERSION_NOT_SUPPORT} 2 a pack
 * for a device whose OTA version BinFactory has no rules for (above 2); {@link #ERROR_BANK_NOT_MATCH}
 * 3 a bee1 pack holds app images (bits 1, 2) but none for the device's free app bank. An empty
 * supportBinInputStreams list is not refused here: the callers report it themselves.
 */
public final class ImageValidateManager {
    public static final int OK = 0;
    public static final int ERROR_IC_NOT_MATCH = 1;
    public static final int ERROR_OTA_VERSION_NOT_SUPPORT = 2;
    public static final int ERROR_BANK_NOT_MATCH = 3;

    private ImageValidateManager() {
    }

    /**
     * @return 0 when the file suits the device (or there is no device info), else an error code
     */
    public static int check(OtaDeviceInfo otaDeviceInfo, BinInfo binInfo) {
        // Without device info there is nothing to compare, so the file passes.
        if (otaDeviceInfo == null || binInfo == null) {
            return OK;
        }
        int deviceIc = otaDeviceInfo.icType;
        int fileIc = binInfo.icType;
        // Example: device 2 with file 0 passes because both are bee1. Device 5 with file 9 fails.
        boolean icMatch = deviceIc <= 3 ? fileIc <= 3 : fileIc == deviceIc;
        if (!icMatch) {
            ZLogger.w(String.format(Locale.US, "ic not match: file=%d, device=%d", fileIc, deviceIc));
            return ERROR_IC_NOT_MATCH;
        }
        if (binInfo.isPackFile) {
            // The OTA-version rule applies to packs only. A single image passes whatever the
            // device's otaVersion.
            if (otaDeviceInfo.otaVersion > 2) {
                ZLogger.w("pack not supported for otaVersion=" + otaDeviceInfo.otaVersion);
                return ERROR_OTA_VERSION_NOT_SUPPORT;
            }
            // The bank rule applies only to bee1 devices with OTA version 0.
            if (deviceIc <= 3 && otaDeviceInfo.otaVersion == 0 && binInfo.subFileInfos != null) {
                boolean hasApp = false;
                boolean hasFreeBankApp = false;
                // A free bank of 0 wants bit 1 (app bank 0). Any other value wants bit 2.
                int wantedBit = otaDeviceInfo.appFreeBank == 0 ? 1 : 2;
                for (SubFileInfo info : binInfo.subFileInfos) {
                    if (info.bitNumber == 1 || info.bitNumber == 2) {
                        hasApp = true;
                        // With appFreeBank above 1 no image counts as the free-bank app, so any
                        // app image in the pack gives error 3.
                        if (info.bitNumber == wantedBit && otaDeviceInfo.appFreeBank <= 1) {
                            hasFreeBankApp = true;
                        }
                    }
                }
                // A pack without app images passes this rule.
                if (hasApp && !hasFreeBankApp) {
                    ZLogger.w("no app image for free bank " + otaDeviceInfo.appFreeBank);
                    return ERROR_BANK_NOT_MATCH;
                }
            }
        }
        return OK;
    }
}
