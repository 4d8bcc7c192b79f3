/*
 * Byte codes for AVRCP playback state, numbered 1 to 4, with zero left unassigned.
 */
package com.realsil.sdk.hrp.core.module2;

public class AVRCPPlayStatus {
    public static final byte AVRCP_PLAYSTATUS_STOPPED = 0x01;
    public static final byte AVRCP_PLAYSTATUS_PLAYING = 0x02;
    public static final byte AVRCP_PLAYSTATUS_PAUSED = 0x03;
    public static final byte AVRCP_PLAYSTATUS_FWD_SEEK = 0x04;

}
