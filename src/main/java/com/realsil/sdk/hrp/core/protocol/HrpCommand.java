package com.realsil.sdk.hrp.core.protocol;

/**
 * Names of HRP command groups, for logs.
 */
public class HrpCommand {

    /**
     * A label for a command group; groups this app does not handle give "Unknown".
     */
    public static String parse(byte cmdGroup) {
        // Only group 0x73 has a name; every other value gives "Unknown".
        switch (cmdGroup) {
            case 0x73:
                return "OTA";
            default:
                return "Unknown";
        }
    }
}
