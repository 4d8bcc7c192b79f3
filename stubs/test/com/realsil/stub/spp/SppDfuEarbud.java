/*
 * Stand-in for the update side of a BBPro earbud over SPP: added to the headset stand-in
 * (HeadsetStandIn), it takes the OTA module's commands of SppDfuAdapter - 1536 device info,
 * 1537 control point (START_DFU / RECEIVE_FW_IMAGE / VALIDATE / ACTIVE_IMAGE_RESET), 1538 image
 * data - acks each, answers with events computed from what it received, checks each image against
 * the header of START_DFU and keeps what it validated and activated.
 */
package com.realsil.stub.spp;

import com.realsil.sdk.bbpro.standin.HeadsetStandIn;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * {@code SppDfuEarbud.install(headset)} after HeadsetStandIn.attachSpp(device).
 */
public class SppDfuEarbud {
    private final Map<Integer, byte[]> mValidated = new ConcurrentHashMap<>();
    private final Map<Integer, byte[]> mActive = new ConcurrentHashMap<>();
    private volatile byte[] mDeviceInfo;
    private volatile Runnable mOnActivate;
    private byte[] mHeader;
    private int mImageId = -1;
    private ByteArrayOutputStream mPayload = new ByteArrayOutputStream();

    private SppDfuEarbud(int icType) {
        // OtaDeviceInfo layout: ic, OTA version 0, no AES / buffer check, mechanism 1
        mDeviceInfo = new byte[15];
        mDeviceInfo[0] = (byte) icType;
        mDeviceInfo[3] = 1;
    }

    public static SppDfuEarbud install(HeadsetStandIn headset, int icType) {
        final SppDfuEarbud earbud = new SppDfuEarbud(icType);
        headset.setCommandHandler(1536, (h, opcode, params) -> {
            h.ack(opcode, (byte) 0);
            h.event(1536, earbud.mDeviceInfo);
        });
        headset.setCommandHandler(1537, (h, opcode, params) -> {
            h.ack(opcode, (byte) 0);
            byte[] reply = earbud.command(params);
            if (reply != null) {
                h.event(1537, reply);
            }
        });
        headset.setCommandHandler(1538, (h, opcode, params) -> {
            earbud.receiveData(params);
            h.ack(opcode, (byte) 0);
        });
        return earbud;
    }

    /** runs when an ACTIVE_IMAGE_RESET arrives, after the images became active (a reboot) */
    public SppDfuEarbud setOnActivate(Runnable onActivate) {
        mOnActivate = onActivate;
        return this;
    }

    /** header + payload of the image validated and activated, null if none */
    public byte[] getActiveImage(int imageId) {
        return mActive.get(imageId);
    }

    private static int u16(byte[] value, int offset) {
        return (value[offset] & 0xFF) | ((value[offset + 1] & 0xFF) << 8);
    }

    private static int u32(byte[] value, int offset) {
        return ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getInt(offset);
    }

    private synchronized void receiveData(byte[] data) {
        if (mHeader != null) {
            mPayload.write(data, 0, data.length);
        }
    }

    private synchronized byte[] command(byte[] value) {
        if (value.length == 0) {
            return null;
        }
        switch (value[0]) {
            case 0x01:
                if (value.length < 17) {
                    return new byte[]{0x10, 0x01, 0x03};
                }
                mHeader = Arrays.copyOfRange(value, 1, 13);
                mImageId = u16(mHeader, 2);
                mPayload = new ByteArrayOutputStream();
                return new byte[]{0x10, 0x01, (byte) (mHeader[0] == mDeviceInfo[0] ? 1 : 2)};
            case 0x02:
                // receive from offset 12 (payload byte 0): start over
                if (value.length >= 7 && mHeader != null && u16(value, 1) == mImageId && u32(value, 3) == 12) {
                    mPayload = new ByteArrayOutputStream();
                }
                return null;
            case 0x03: {
                boolean valid = value.length >= 3 && mHeader != null && u16(value, 1) == mImageId
                        && mPayload.size() == u32(mHeader, 8);
                if (valid) {
                    ByteArrayOutputStream image = new ByteArrayOutputStream();
                    image.write(mHeader, 0, 12);
                    image.write(mPayload.toByteArray(), 0, mPayload.size());
                    mValidated.put(mImageId, image.toByteArray());
                }
                return new byte[]{0x10, 0x03, (byte) (valid ? 1 : 5)};
            }
            case 0x04:
                mActive.putAll(mValidated);
                mValidated.clear();
                mHeader = null;
                Runnable onActivate = mOnActivate;
                if (onActivate != null) {
                    onActivate.run();
                }
                return null;
            default:
                return new byte[]{0x10, value[0], 2};
        }
    }
}
