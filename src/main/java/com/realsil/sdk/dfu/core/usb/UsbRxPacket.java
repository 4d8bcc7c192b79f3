/*
 * Splits a raw USB report into a 32-bit type, read little-endian from the first four bytes, and
 * the payload that follows. The TYPE_ constants name the report types that callers compare the
 * type against.
 */
package com.realsil.sdk.dfu.core.usb;

public class UsbRxPacket {

    public static final byte TYPE_DFU_REPORT_NONE = 0x00;
    public static final byte TYPE_DFU_REPORT_CRC_RESULT = 0x01;
    public static final byte TYPE_DFU_REPORT_IMAGE_TRANS_LEN = 0x02;
    public static final byte TYPE_DFU_REPORT_DFU_STATE = 0x03;
    public static final byte TYPE_DFU_REPORT_DFU_PROGRESS = 0x04;

    public int type;
    public byte[] payload;

    public static UsbRxPacket parse(byte[] data) {
        if (data != null && data.length > 0) {
            UsbRxPacket usbRxPacket = new UsbRxPacket();
            // Each byte is masked to its own position to cancel sign extension. Example: 03 00 00
            // 00 yields 3, TYPE_DFU_REPORT_DFU_STATE. Non-empty input is expected to hold at least
            // four bytes.
            usbRxPacket.type = (data[3] << 24) & 0xFF000000 | (data[2] << 16) & 0x00FF0000 | (data[1] << 8) & 0x0000FF00 | (data[0]) & 0x000000FF;
            // A report of exactly four bytes leaves payload null instead of an empty array.
            if (data.length > 4) {
                usbRxPacket.payload = new byte[data.length - 4];
                System.arraycopy(data, 4, usbRxPacket.payload, 0, data.length - 4);
            }
            return usbRxPacket;
        }
        return null;
    }
}
