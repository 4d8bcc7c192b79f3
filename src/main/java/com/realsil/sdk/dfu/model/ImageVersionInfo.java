package com.realsil.sdk.dfu.model;

import java.util.Locale;

/**
 * Version of one image slot (0..15) as an OTA v1 device reports it (see OtaDeviceInfo).
 * <p>
 * indication = the slot's 2 bits of OtaDeviceInfo.imageVersionIndicator: 0 = present, the bank to
 * update follows updateBankIndicator (2 = bank 1); 1 = present, update bank 1; 2 = present, single
 * bank / update bank 0; 3 = not present.
 * bitNumber = the slot's bit number by the rule BinFactory uses to pick the sub file: slot + 16 for
 * indication 1, or for indication 0 with updateBankIndicator 2; the slot itself otherwise.
 */
public class ImageVersionInfo {
    /**
     * OtaDeviceInfo.getExistImageVersionInfos drops the entries with this indication.
     */
    public static final int INDICATION_NOT_EXIST = 3;

    /**
     * Either the slot (0..15) or slot + 16 (16..31), as OtaDeviceInfo.setImageVersionValues works
     * it out.
     */
    private final int bitNumber;
    private final int indication;
    private final int version;

    public ImageVersionInfo(int bitNumber, int indication, int version) {
        this.bitNumber = bitNumber;
        this.indication = indication;
        this.version = version;
    }

    public int getBitNumber() {
        return bitNumber;
    }

    public int getIndication() {
        return indication;
    }

    public int getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "ImageVersionInfo{bitNumber=%d, indication=%d, version=0x%08X}",
                bitNumber, indication, version);
    }
}
