package com.realsil.sdk.dfu.image;

import java.util.Locale;

/**
 * Image types by bit number (the file indicator's bits) and sub-bin id, with their version rules.
 * <p>
 * Bee1 (ic type 3 and below), OTA v0: bit 0 patch, 1 app bank 0, 2 app bank 1, 4 patch extension.
 * Bbpro and bee2: bit 4 patch (sub-bin id 512), bit 5 app (768); bit n + 16 is the bank-1 copy of bit n.
 * versionFormat (1..6) is the field layout BinFactory.checkVersion uses for packed versions.
 */
public class BinIndicator {
    /**
     * The sub-bin ids are the binId values of image headers: 512 = 0x0200 and 768 = 0x0300. A
     * parsed binId is 0..65535, so it never equals the patch-extension id -1.
     */
    public static final int SUB_BIN_ID_PATCH = 512;
    public static final int SUB_BIN_ID_APP = 768;
    public static final int SUB_BIN_ID_PATCH_EXTENSION = -1;

    public int bitNumber;
    public int subBinId;
    public boolean versionCheckEnabled;
    public int versionFormat;
    public String name;

    public BinIndicator(int bitNumber, int subBinId, boolean versionCheckEnabled, int versionFormat, String name) {
        this.bitNumber = bitNumber;
        this.subBinId = subBinId;
        this.versionCheckEnabled = versionCheckEnabled;
        this.versionFormat = versionFormat;
        this.name = name;
    }

    /**
     * bee2 (ic types 5 and 9); the first entry with a matching bit number or sub-bin id decides
     */
    public static final BinIndicator[] BEE2 = {
            new BinIndicator(4, SUB_BIN_ID_PATCH, true, 3, "Patch"),
            new BinIndicator(5, SUB_BIN_ID_APP, true, 5, "App"),
            new BinIndicator(20, SUB_BIN_ID_PATCH, true, 3, "Patch"),
            new BinIndicator(21, SUB_BIN_ID_APP, true, 5, "App"),
    };

    /**
     * bbpro (ic types 4, 6, 7 and 8); the first entry with a matching bit number or sub-bin id decides
     */
    public static final BinIndicator[] BBPRO = {
            new BinIndicator(4, SUB_BIN_ID_PATCH, true, 1, "Patch"),
            new BinIndicator(5, SUB_BIN_ID_APP, true, 2, "App"),
            new BinIndicator(20, SUB_BIN_ID_PATCH, true, 1, "Patch"),
            new BinIndicator(21, SUB_BIN_ID_APP, true, 2, "App"),
    };

    /**
     * @param fileIndicator bit n set = bit number n is wanted; -1 = all
     */
    public static boolean isIndicatorEnabled(int fileIndicator, int bitNumber) {
        // -1 has every bit set. The early return also accepts bit numbers outside 0..31.
        if (fileIndicator == -1) {
            return true;
        }
        // Java masks shift counts to 5 bits, so a bit number above 31 would test a wrong bit. Such
        // numbers are refused instead.
        if (bitNumber < 0 || bitNumber > 31) {
            return false;
        }
        return ((fileIndicator >> bitNumber) & 0x01) != 0;
    }

    /**
     * @return the table of the ic family, or null for bee1 and unknown types
     */
    public static BinIndicator[] getIndicators(int icType) {
        // The returned arrays are the shared statics, and their entries have public, mutable
        // fields. A change made through one caller is seen by all.
        if (icType == 5 || icType == 9) {
            return BEE2;
        } else if (icType == 4 || icType == 6 || icType == 7 || icType == 8) {
            return BBPRO;
        }
        return null;
    }

    public static String parseBitNumber(int icType, int bitNumber) {
        // Bee1 names are fixed by bit number and have no table.
        if (icType <= 3) {
            switch (bitNumber) {
                case 0:
                    return "Patch";
                case 1:
                    return "App Bank0";
                case 2:
                    return "App Bank1";
                case 4:
                    return "Patch Extension";
                default:
                    return String.format(Locale.US, "Image %d", bitNumber);
            }
        }
        BinIndicator[] indicators = getIndicators(icType);
        if (indicators != null) {
            for (BinIndicator indicator : indicators) {
                // bitNumber - 16 maps a bank-1 bit to its bank-0 entry: 20 matches entry 4 and
                // gives "Patch".
                if (indicator.bitNumber == bitNumber || indicator.bitNumber == bitNumber - 16) {
                    return indicator.name;
                }
            }
        }
        return String.format(Locale.US, "Image %d", bitNumber);
    }

    public static String parseSubBinId(int icType, int subBinId) {
        // Names depend on the id alone, the same for every ic family.
        switch (subBinId) {
            case SUB_BIN_ID_PATCH:
                return "Patch";
            case SUB_BIN_ID_APP:
                return "App";
            case SUB_BIN_ID_PATCH_EXTENSION:
                return "Patch Extension";
            default:
                return String.format(Locale.US, "0x%04X", subBinId);
        }
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "BinIndicator{bitNumber=%d, subBinId=0x%04X, versionCheckEnabled=%b, versionFormat=%d, name=%s}",
                bitNumber, subBinId, versionCheckEnabled, versionFormat, name);
    }
}
