/*
 * Builds encoded event packets for HrpEvent.encode with the fixed byte 0x41 and entry codes 0x00
 * to 0x05, each method standing alone with no shared state. The inquiry device-info builder turns
 * an Android BluetoothDevice into a fixed 51-byte payload, while the ACL status builder copies a
 * caller-supplied six-byte address.
 */
package com.realsil.sdk.hrp.core.module.profile;

import android.bluetooth.BluetoothDevice;

import com.realsil.sdk.hrp.core.protocol.HrpEvent;

public class GapEvent {

    public static final byte PAIR_SUCCESS = 0x0E;
    public static final byte PAIR_FAILED  = 0x0F;

    public static byte[] prepareLegacyResult(byte result){
        byte[] entryData = new byte[]{result};
        return HrpEvent.encode((byte) 0x41, 0x00, entryData);
    }

    /**
     * Builds the inquiry device info event: address, class of device, rssi and name.
     */
    public static byte[] prepareLegacyInquiryDeviceInfo(int rssi, BluetoothDevice device){

        String remoteDevAddress = device.getAddress();
        byte[] bd_addr = new byte[6];

        // Reads the address as six colon-separated hex pairs at string offsets 0, 3, 6, 9, 12 and
        // 15, storing them last pair first; for example 00:11:22:33:44:55 becomes 55 44 33 22 11
        // 00.
        if (remoteDevAddress != null) {
            /* Reversed byte order: last address octet first. */
            bd_addr[0] = (byte) (Character.digit(remoteDevAddress.charAt(15), 16) * 16 +
                    Character.digit(remoteDevAddress.charAt(16), 16));
            bd_addr[1] = (byte) (Character.digit(remoteDevAddress.charAt(12), 16) * 16 +
                    Character.digit(remoteDevAddress.charAt(13), 16));
            bd_addr[2] = (byte) (Character.digit(remoteDevAddress.charAt(9), 16) * 16 +
                    Character.digit(remoteDevAddress.charAt(10), 16));
            bd_addr[3] = (byte) (Character.digit(remoteDevAddress.charAt(6), 16) * 16 +
                    Character.digit(remoteDevAddress.charAt(7), 16));
            bd_addr[4] = (byte) (Character.digit(remoteDevAddress.charAt(3), 16) * 16 +
                    Character.digit(remoteDevAddress.charAt(4), 16));
            bd_addr[5] = (byte) (Character.digit(remoteDevAddress.charAt(0), 16) * 16 +
                    Character.digit(remoteDevAddress.charAt(1), 16));
        } else {
            // A null address yields six zero address bytes, so the payload layout and length stay
            // the same.
            bd_addr[0] = 0;
            bd_addr[1] = 0;
            bd_addr[2] = 0;
            bd_addr[3] = 0;
            bd_addr[4] = 0;
            bd_addr[5] = 0;
        }

        int classOfDevice = device.getBluetoothClass().getDeviceClass();
        byte[] parameters;
        String remoteDevName = device.getName();

        // The 51 bytes are six address bytes, three class bytes, one zero byte at index 9, one
        // RSSI byte at index 10 and a 40-byte name field from index 11.
        parameters = new byte[51];
        System.arraycopy(bd_addr, 0, parameters, 0, 6);
        // Stores the low three bytes of the device class least significant first, so 0x240404 is
        // written as 04 04 24.
        parameters[6] = (byte) ((classOfDevice >> 0) & 0xFF);
        parameters[7] = (byte) ((classOfDevice >> 8) & 0xFF);
        parameters[8] = (byte) ((classOfDevice >> 16) & 0xFF);
        parameters[9] = 0;
        // Only the low byte of the RSSI is kept, in two's complement, so -60 is stored as 0xC4.
        parameters[10] = (byte) rssi;
        // The name is encoded with the platform default charset and cut to 40 bytes; a shorter or
        // null name leaves the rest of the field zero because new arrays start zeroed.
        if (remoteDevName != null) {
            byte[] nameBytes = remoteDevName.getBytes();
            if (nameBytes.length > 40) {
                System.arraycopy(nameBytes, 0,
                        parameters, 11, 40);
            } else {
                System.arraycopy(nameBytes, 0,
                        parameters, 11, nameBytes.length);
            }
        }

        return HrpEvent.encode((byte) 0x41, 0x01, parameters);
    }

    public static byte[] prepareLegacyInquiryCmplInfo(short respond){
        // Entries 0x02, 0x03 and 0x04 all send an empty payload, so only the entry code tells them
        // apart.
        byte[] entryData = new byte[]{};
        return HrpEvent.encode((byte) 0x41, 0x02, entryData);
    }

    public static byte[] prepareLegacyInquiryRsp(short respond){

        byte[] entryData = new byte[]{};
        return HrpEvent.encode((byte) 0x41, 0x03, entryData);
    }

    public static byte[] prepareLegacyStopInquiryRsp(short respond){

        byte[] entryData = new byte[]{};
        return HrpEvent.encode((byte) 0x41, 0x04, entryData);
    }

    public static byte[] prepareLegacyAclStatusInfo(byte[] legacyRemoteAddress,
                                                    byte hasLegacyPanu,
                                                    byte connectionState)
    {

        // The eight-byte payload is the first six bytes of legacyRemoteAddress in given order,
        // then the PANU flag and the connection state; a shorter address array throws
        // ArrayIndexOutOfBoundsException.
        byte[] entryData = new byte[8];
        entryData[0] = legacyRemoteAddress[0];
        entryData[1] = legacyRemoteAddress[1];
        entryData[2] = legacyRemoteAddress[2];
        entryData[3] = legacyRemoteAddress[3];
        entryData[4] = legacyRemoteAddress[4];
        entryData[5] = legacyRemoteAddress[5];
        entryData[6] = hasLegacyPanu;
        entryData[7] = connectionState;

        return HrpEvent.encode((byte) 0x41, 0x05, entryData);
    }
}
