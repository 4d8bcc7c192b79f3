package com.realsil.sdk.dfu.image;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ByteArrayOutputStream;

/**
 * Builds firmware files and device-info bytes in the layouts of BaseBinInputStream (image),
 * MergeFileManager (pack) and OtaDeviceInfo (device info), for tests and device stand-ins.
 */
public final class DfuFileBuilder {
    private DfuFileBuilder() {
    }

    /**
     * @return 12-byte header + payloadLength payload bytes (byte i of the payload is (i + binId) & 0xFF)
     */
    public static byte[] image(int icType, int otaVersion, int binId, int version, int payloadLength) {
        // Header layout: byte 0 ic type, byte 1 OTA version, bytes 2..3 binId, bytes 4..7 version,
        // bytes 8..11 payload length, all little-endian.
        byte[] b = new byte[12 + payloadLength];
        b[0] = (byte) icType;
        b[1] = (byte) otaVersion;
        putShort(b, 2, binId);
        putInt(b, 4, version);
        putInt(b, 8, payloadLength);
        for (int i = 0; i < payloadLength; i++) {
            // The pattern depends on binId, so images with different ids differ. For binId 768
            // (low byte 0), byte i is just i & 0xFF.
            b[12 + i] = (byte) (i + binId);
        }
        return b;
    }

    /**
     * A pack of images. bitNumbers[i] goes with images[i]; the table's binId and version are taken
     * from each image's header. For ic type 3 and below, sizes are in 4-byte words and each sub file
     * is padded to a multiple of 4 bytes.
     */
    public static byte[] pack(int icType, int[] bitNumbers, byte[][] images) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int count = images.length;
        // An 8-byte head ("RPAK", ic type, count, two zero bytes), then one 16-byte entry per
        // image.
        byte[] table = new byte[8 + 16 * count];
        table[0] = 'R';
        table[1] = 'P';
        table[2] = 'A';
        table[3] = 'K';
        table[4] = (byte) icType;
        // The count is kept in one byte, so more than 255 images would wrap.
        table[5] = (byte) count;
        // Offsets count bytes from the start of the file, so the first sub file sits right after
        // the table.
        int offset = table.length;
        for (int i = 0; i < count; i++) {
            byte[] image = images[i];
            // Example for ic 3: a 45-byte image pads to 48 bytes and is recorded as 12 words.
            int padded = icType <= 3 ? (image.length + 3) / 4 * 4 : image.length;
            // Entry: byte 0 bit number, byte 1 zero, bytes 2..3 binId, bytes 4..7 offset, bytes
            // 8..11 size, bytes 12..15 the image's version bytes.
            int e = 8 + 16 * i;
            table[e] = (byte) bitNumbers[i];
            table[e + 2] = image[2];
            table[e + 3] = image[3];
            putInt(table, e + 4, offset);
            // Only the size switches to words. The offset stays in bytes for every ic type.
            putInt(table, e + 8, icType <= 3 ? padded / 4 : padded);
            System.arraycopy(image, 4, table, e + 12, 4);
            body.write(image, 0, image.length);
            for (int p = image.length; p < padded; p++) {
                body.write(0);
            }
            offset += padded;
        }
        byte[] rest = body.toByteArray();
        byte[] b = new byte[table.length + rest.length];
        System.arraycopy(table, 0, b, 0, table.length);
        System.arraycopy(rest, 0, b, table.length, rest.length);
        return b;
    }

    /**
     * Device-info bytes (19) as OtaDeviceInfo.parse reads them. flags: bit0 AES, bit1 AES mode,
     * bit2 buffer check, bit3 bank enabled. appData0..3 are 0.
     */
    public static byte[] deviceInfo(int icType, int otaVersion, int flags, int updateMechanism,
                                    int maxBufferCheckSize, int otaTempBufferSize, int appFreeBank,
                                    int patchFreeBank, int imageVersionIndicator, int updateBankIndicator, int mode) {
        // Bytes 15..18, the appData fields, are left zero.
        byte[] b = new byte[19];
        b[0] = (byte) icType;
        b[1] = (byte) otaVersion;
        b[2] = (byte) flags;
        b[3] = (byte) updateMechanism;
        putShort(b, 4, maxBufferCheckSize);
        b[6] = (byte) otaTempBufferSize;
        b[7] = (byte) appFreeBank;
        b[8] = (byte) patchFreeBank;
        // The indicator is a little-endian u32 at bytes 9..12.
        putInt(b, 9, imageVersionIndicator);
        b[13] = (byte) updateBankIndicator;
        b[14] = (byte) mode;
        return b;
    }

    /**
     * @return the image-version values: one LE u32 per slot, slot 0 first
     */
    public static byte[] imageVersions(int... versions) {
        byte[] b = new byte[versions.length * 4];
        for (int i = 0; i < versions.length; i++) {
            putInt(b, i * 4, versions[i]);
        }
        return b;
    }

    /**
     * An existing file with this name is overwritten.
     */
    public static File write(File dir, String name, byte[] content) throws IOException {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        return file;
    }

    private static void putShort(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
    }

    /**
     * Little-endian; bits above the field width are dropped.
     */
    private static void putInt(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
        b[off + 2] = (byte) (v >> 16);
        b[off + 3] = (byte) (v >> 24);
    }
}
