/*
 * Builds a record only through parse, which walks the advertising bytes one length-type-value
 * structure at a time and dispatches on the type byte. Service UUID lists of all three widths are
 * appended by parseUuids into one shared list in the order they appear. A name structure is
 * decoded as UTF-8, and other types are skipped. The getters hand back what parse collected.
 */
package com.realsil.sdk.core.bluetooth.scanner;

import android.os.ParcelUuid;

import com.realsil.sdk.core.bluetooth.BluetoothUuid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The parts of LE advertising data (length-type-value structures) the screens read: the local
 * name and the service UUIDs.
 */
public class SpecScanRecord {
    /**
     * Type byte values of the structures that are read; the partial and complete variant of each
     * kind are handled the same way, so both feed the one UUID list or the one name.
     */
    private static final int DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL = 0x02;
    private static final int DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE = 0x03;
    private static final int DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL = 0x04;
    private static final int DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE = 0x05;
    private static final int DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL = 0x06;
    private static final int DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE = 0x07;
    private static final int DATA_TYPE_LOCAL_NAME_SHORT = 0x08;
    private static final int DATA_TYPE_LOCAL_NAME_COMPLETE = 0x09;

    /**
     * When the data holds more than one name structure, the one read last is kept.
     */
    private final String deviceName;
    private final List<ParcelUuid> serviceUuids;

    private SpecScanRecord(String deviceName, List<ParcelUuid> serviceUuids) {
        this.deviceName = deviceName;
        this.serviceUuids = serviceUuids;
    }

    /**
     * The local name, or null when the data has none.
     */
    public String getDeviceName() {
        return deviceName;
    }

    /**
     * The advertised service UUIDs, or null when the data lists none.
     */
    public List<ParcelUuid> getServiceUuids() {
        return serviceUuids;
    }

    /**
     * Parses advertising data; a structure running past the end ends the parse, keeping what was
     * read before. Null for null data.
     */
    public static SpecScanRecord parse(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }
        String name = null;
        List<ParcelUuid> uuids = new ArrayList<>();
        int pos = 0;
        while (pos < scanRecord.length) {
            // The length byte counts the type byte plus the payload, and pos now points at the
            // type byte; a zero length ends the parse, which also stops it at trailing zero
            // padding.
            int length = scanRecord[pos++] & 0xFF;
            if (length == 0) {
                break;
            }
            // For example [0x03, 0x03, 0x0D, 0x18]: length 3, pos 1, and 1 + 3 = 4 fits; the type
            // is 0x03 and the payload starts at index 2 with length 2, giving one 16-bit value
            // 0x180D.
            if (pos + length > scanRecord.length) {
                break;
            }
            int type = scanRecord[pos] & 0xFF;
            int start = pos + 1;
            int dataLength = length - 1;
            switch (type) {
                case DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL:
                case DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE:
                    parseUuids(scanRecord, start, dataLength, 2, uuids);
                    break;
                case DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL:
                case DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE:
                    parseUuids(scanRecord, start, dataLength, 4, uuids);
                    break;
                case DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL:
                case DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE:
                    parseUuids(scanRecord, start, dataLength, 16, uuids);
                    break;
                case DATA_TYPE_LOCAL_NAME_SHORT:
                case DATA_TYPE_LOCAL_NAME_COMPLETE:
                    name = new String(scanRecord, start, dataLength, StandardCharsets.UTF_8);
                    break;
                default:
                    break;
            }
            // pos already sits one past the length byte, so adding length lands on the next length
            // byte.
            pos += length;
        }
        // An empty list becomes null, so callers test for null; duplicates across structures are
        // kept.
        return new SpecScanRecord(name, uuids.isEmpty() ? null : uuids);
    }

    /**
     * UUIDs are little-endian in advertising data.
     */
    private static void parseUuids(byte[] data, int start, int length, int size, List<ParcelUuid> out) {
        // The buffer is limited to the payload, so a payload length that is not a multiple of size
        // leaves its last few bytes unread.
        ByteBuffer buffer = ByteBuffer.wrap(data, start, length).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.remaining() >= size) {
            if (size == 2) {
                out.add(new ParcelUuid(BluetoothUuid.fromShortValue(buffer.getShort() & 0xFFFF)));
            } else if (size == 4) {
                out.add(new ParcelUuid(BluetoothUuid.fromShortValue(buffer.getInt())));
            } else {
                // The 128-bit value is stored least significant half first, so the first
                // little-endian long is the low half.
                long lsb = buffer.getLong();
                long msb = buffer.getLong();
                out.add(new ParcelUuid(new UUID(msb, lsb)));
            }
        }
    }
}
