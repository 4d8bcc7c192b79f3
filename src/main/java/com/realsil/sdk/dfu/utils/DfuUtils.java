package com.realsil.sdk.dfu.utils;

import com.realsil.sdk.core.utility.DataConverter;
import com.realsil.sdk.dfu.image.BinIndicator;

import java.util.Locale;

/**
 * Text and number helpers for versions, battery, speed control and buffer check.
 */
public final class DfuUtils {
    private DfuUtils() {
    }

    /**
     * Version text. A flag of 0 or less means a plain number (shown in decimal). Otherwise the
     * fields of versionFormat are shown most significant first, in the order BinFactory.checkVersion
     * compares them: 1 and 6 bytes 0.1.2.3; 2 bytes 3.2.1.0; 3 bits [3:0].[11:4].[26:12].[31:27];
     * 5 bits [3:0].[11:4].[20:12].[31:21]; 4 and others the whole value in hex.
     */
    public static String convertVersion2Str(int versionFlag, int version, int format) {
        // A plain number: flag 0 and version 258 give "258".
        if (versionFlag <= 0) {
            return String.valueOf(version);
        }
        switch (format) {
            case 1:
            case 6:
                return String.format(Locale.US, "%d.%d.%d.%d", version & 0xFF, (version >> 8) & 0xFF,
                        (version >> 16) & 0xFF, (version >> 24) & 0xFF);
            case 2:
                return String.format(Locale.US, "%d.%d.%d.%d", (version >> 24) & 0xFF, (version >> 16) & 0xFF,
                        (version >> 8) & 0xFF, version & 0xFF);
            case 3:
                return String.format(Locale.US, "%d.%d.%d.%d", version & 0x0F, (version >> 4) & 0xFF,
                        (version >> 12) & 0x7FFF, (version >> 27) & 0x1F);
            case 5:
                // The fields are 4, 8, 9 and 11 bits wide, 32 in all.
                return String.format(Locale.US, "%d.%d.%d.%d", version & 0x0F, (version >> 4) & 0xFF,
                        (version >> 12) & 0x1FF, (version >> 21) & 0x7FF);
            default:
                // Always 8 hex digits. Negative values show as two's complement, so -1 gives
                // "0xFFFFFFFF".
                return String.format(Locale.US, "0x%08X", version);
        }
    }

    /**
     * @return the version format of the ic family: bee1 4, bee2 3, bbpro 1
     */
    public static int getImageVersionFormatWithIc(int icType) {
        // Unknown and negative ic types also get 4.
        if (icType <= 3) {
            return 4;
        } else if (icType == 5 || icType == 9) {
            return 3;
        } else if (icType == 4 || icType == 6 || icType == 7 || icType == 8) {
            return 1;
        }
        return 4;
    }

    /**
     * @return the BinIndicator table's format for this sub-bin id, else the ic family's
     */
    public static int getImageVersionFormatWithBinId(int icType, int binId) {
        // The first matching entry wins. A null table or no match falls back to the ic family's
        // format.
        BinIndicator[] indicators = BinIndicator.getIndicators(icType);
        if (indicators != null) {
            for (BinIndicator indicator : indicators) {
                if (indicator.subBinId == binId) {
                    return indicator.versionFormat;
                }
            }
        }
        return getImageVersionFormatWithIc(icType);
    }

    /**
     * Same lookup as by bin id, but keyed by bitNumber.
     */
    private static int getImageVersionFormatWithBitNumber(int icType, int bitNumber) {
        BinIndicator[] indicators = BinIndicator.getIndicators(icType);
        if (indicators != null) {
            for (BinIndicator indicator : indicators) {
                if (indicator.bitNumber == bitNumber) {
                    return indicator.versionFormat;
                }
            }
        }
        return getImageVersionFormatWithIc(icType);
    }

    public static String formatImageVersionWithBinId(int icType, int binId, int otaVersion, int version) {
        return convertVersion2Str(otaVersion, version, getImageVersionFormatWithBinId(icType, binId));
    }

    public static String formatImageVersionWithBitNumber(int icType, int bitNumber, int otaVersion, int version) {
        return convertVersion2Str(otaVersion, version, getImageVersionFormatWithBitNumber(icType, bitNumber));
    }

    public static String formatBatteryLevel(int level) {
        // Not clamped: -5 gives "-5%".
        return String.format(Locale.US, "%d%%", level);
    }

    /**
     * @return the battery image level: the percent clamped to 0..100 (a level-list drawable with
     * maxLevel steps on that scale)
     */
    public static int getBatteryLevel(int level) {
        // Example: 130 gives 100, and -1 gives 0.
        return Math.max(0, Math.min(100, level));
    }

    /**
     * @param level speed-control level from the settings; 0 or less = off
     * @return bytes per second (level x 1000), 0 = speed control off
     */
    public static int getControlSpeed(int level) {
        if (level <= 0) {
            return 0;
        }
        // Example: level 5 gives 5000. Levels above 2147483 wrap past the int range.
        return level * 1000;
    }

    /**
     * @return the buffer-check level to configure: bee1 (ic 3 and below) 4, others 16. The level caps
     * the buffer-check buffer at level x 1024 bytes; 0 = no cap.
     */
    public static int getRecommendBuffercheckLevel(int icType) {
        // Level 4 caps the buffer at 4096 bytes, level 16 at 16384.
        if (icType <= 3) {
            return 4;
        }
        return 16;
    }

    /**
     * @return the bytes in hex, separated by spaces ("" for null)
     */
    public static String formatLinkKey(byte[] key) {
        return DataConverter.bytes2HexWithSeparate(key);
    }
}
