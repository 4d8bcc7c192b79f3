package com.realsil.sdk.dfu;

import java.util.Locale;

/**
 * A failed DFU step. The error number is one of the codes listed in {@link DfuConstants}
 * (for example 4097 no usable image, 4098 empty path, 4099 wrong suffix, 4100 missing file,
 * 4102 ic conflict).
 */
public class DfuException extends Exception {
    private final int errorNumber;

    public DfuException(String message, int errorNumber) {
        super(message);
        this.errorNumber = errorNumber;
    }

    public int getErrorNumber() {
        return errorNumber;
    }

    @Override
    public String toString() {
        // The number is printed in decimal and in hex, for example 4097 prints as "4097 (0x1001)".
        return String.format(Locale.US, "DfuException{errorNumber=%d (0x%04X), message=%s}",
                errorNumber, errorNumber, getMessage());
    }
}
