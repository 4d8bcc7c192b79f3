/*
 * Byte codes for the radio's discoverable and connectable mode. The value 5 is left unassigned
 * between NONDISCOVERABLE and OFF.
 */
package com.realsil.sdk.hrp.core.module2;

public class GapRadioMode {
    public static final byte RADIO_MODE_VISIBLE_CONNECTABLE = 1;
    public static final byte RADIO_MODE_VISIBLE = 2;
    public static final byte RADIO_MODE_CONNECTABLE = 3;
    public static final byte RADIO_MODE_NONDISCOVERABLE = 4;
    public static final byte RADIO_MODE_OFF = 6;
}
