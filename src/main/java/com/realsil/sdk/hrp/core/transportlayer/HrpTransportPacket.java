/*
 * Encodes and decodes the transport frame. It holds two sequence bytes, a 0x5A sync byte, a
 * little-endian length counting everything after the first five bytes, a flags byte, a 6-bit
 * module id and two reserved bytes. Then come an optional header CRC8, the payload and an optional
 * CRC16. builder parses a received frame and returns an instance only on a full valid parse;
 * encode builds an outgoing frame from raw fields, and a parsed payload is also decoded into an
 * HrpPayload.
 */
package com.realsil.sdk.hrp.core.transportlayer;

import com.realsil.sdk.core.utility.DataConverter;
import com.realsil.sdk.hrp.core.algorithm.CRC16;
import com.realsil.sdk.hrp.core.algorithm.CRC8;

public class HrpTransportPacket {
    private byte txSeq;
    private byte rxSeq;
    private byte sync = 0x00;
    private int payloadLength = 0;
    private boolean hasHeaderCrc = false;
    private boolean hasPacketCrc = false;
    private byte seqId = 0;
    private byte moduleId = 0;
    private byte[] payload = null;

    private HrpPayload hrpPayload;

    public static HrpTransportPacket builder(byte[] packet) {
        HrpTransportPacket hrpPacket = new HrpTransportPacket();
        int error = hrpPacket.parse(packet);

        if (error == HrpError.LT_FULL_PACKET) {
            return hrpPacket;
        }

        return null;
    }

    /**
     * Length field example: a 4-byte payload without CRCs gives a 13-byte frame whose length field
     * is 8.
     */
    public static byte[] encode(byte txSeq, byte rxSeq, byte moduleId, byte seqId,
                                boolean hasHeaderCrc, boolean hasPacketCrc, byte[] payload) {
        int payloadLength = payload.length;
        int packetLength = payloadLength + 9; // 9-byte header: seqs, sync, length, flags, module id, 2 reserved
        byte headerCRCBit = 0;
        byte packetCRCBit = 0;

        if (hasHeaderCrc) {
            headerCRCBit = 0x0F;
            if (hasPacketCrc) {
                packetCRCBit = 0x0F;
                packetLength += 3; // 1B headCrc + 2BCrc16
            } else {
                packetLength += 1; // 1B headCrc
            }
        } else {
            if (hasPacketCrc) {
                packetCRCBit = 0x0F;
                packetLength += 2; // 2BCrc16
            }
        }

        byte[] packet = new byte[packetLength];
        int i = 0;
        packet[i++] = txSeq;
        packet[i++] = rxSeq;

        packet[i++] = (byte) 'Z';
        int packetSize = packetLength - 5;
        packet[i++] = (byte) (packetSize);
        packet[i++] = (byte) (packetSize >> 8);

        // Flags byte: bit 0 means a header CRC is present, bit 1 a packet CRC, and the upper six
        // bits hold the seq id.
        packet[i++] = (byte) (((headerCRCBit & 0x01) | ((packetCRCBit & 0x01) << 1)) | (seqId << 2));
        packet[i++] = (byte) (moduleId & 0x3F);

        // reserve 2B
        ++i;
        ++i;

        if (hasHeaderCrc) {
            // The CRC8 covers the seven header bytes from the sync byte through the reserved pair,
            // the same span parse checks.
            packet[i] = CRC8.calcCrc8(packet, 2, 7);
            ++i;
            System.arraycopy(payload, 0, packet, i, payloadLength);
        } else {
            System.arraycopy(payload, 0, packet, i, payloadLength);
        }

        if (hasPacketCrc) {
            int index = packet.length - 2;
            // The CRC16 covers from the sync byte up to just before the two CRC bytes and is
            // stored low byte first.
            int crc = CRC16.calcCrc16(packet, 2, index - 2);
            packet[index++] = (byte) (crc);
            packet[index] = (byte) (crc >> 8);
        }

        return packet;
    }

    private int parse(byte[] raw) {
        int length = raw.length;
        int payloadStart = 9;

        if (length < 9) {
            return HrpError.LT_LENGTH_ERROR;
        }

        txSeq = raw[0];
        rxSeq = raw[1];
        sync = raw[2];
        if (!(sync == 0x5A)) {
            return HrpError.LT_SYNC_ERROR;
        }
        payloadLength = (raw[3] & 0xff) | ((raw[4] & 0xff) << 8);
        // The length field must match the received size exactly; a frame with extra or missing
        // bytes is rejected rather than trimmed.
        if (5 + payloadLength != length) {
            return HrpError.LT_LENGTH_ERROR;
        }

        hasHeaderCrc = ((raw[5] & 0x01) != 0);
        hasPacketCrc = ((raw[5] & 0x02) != 0);
        // The shift of the signed byte is masked to six bits so a set top bit doesn't leak into
        // seqId.
        seqId = (byte) (raw[5] >> 2 & 0x3F);
        moduleId = (byte) (raw[6] & 0x3F);

        // Payload bounds start as byte 9 to the end and shrink by one for a header CRC and by two
        // for a trailing packet CRC.
        int dataLength = length - 9;
        if (hasHeaderCrc) {
            if (length < 10) {
                return HrpError.LT_LENGTH_ERROR;
            }
            byte[] headerBytes = new byte[7];
            System.arraycopy(raw, 2, headerBytes, 0, headerBytes.length);
            byte crc8 = CRC8.calcCrc8(headerBytes);
            if (crc8 != raw[9]) {
                return HrpError.LT_HEADER_CRC_ERROR;
            }
            ++payloadStart; // 10
            --dataLength;
        }

        if (hasPacketCrc) {
            if (dataLength < 2) {
                return HrpError.LT_LENGTH_ERROR;
            }
            int crcIndex = raw.length - 2;
            byte[] packetBytes = new byte[crcIndex - 2];
            System.arraycopy(raw, 2, packetBytes, 0, packetBytes.length);
            int crc = raw[crcIndex] & 0xff | ((raw[raw.length - 1] & 0xff) << 8);
            int expectedValue = CRC16.calcCrc16(packetBytes);
            if (expectedValue != crc) {
                return HrpError.LT_PACKET_CRC_ERROR;
            }
            dataLength -= 2;
        }

        payload = new byte[dataLength];
        System.arraycopy(raw, payloadStart, payload, 0, dataLength);

        // HrpPayload.builder returns null for a payload that doesn't hold its own header, yet the
        // frame still counts as a full packet, so getHrpPayload may be null.
        hrpPayload = HrpPayload.builder(payload);
        return HrpError.LT_FULL_PACKET;
    }

    public byte getSeqId() {
        return seqId;
    }

    public byte getModuleId() {
        return this.moduleId;
    }

    public byte[] getPayload() {
        return this.payload;
    }

    public HrpPayload getHrpPayload() {
        return this.hrpPayload;
    }

    @Override
    public String toString() {
        return String.format("[0x%02X,0x%02X] mSync=0x%02X,mSeqId=0x%02X,mModuleId=0x%02X, \nmPayload=%s",
                (this.txSeq),
                (this.rxSeq),
                (this.sync),
                (this.seqId),
                (this.moduleId),
                DataConverter.bytes2Hex(this.payload));
    }

}
