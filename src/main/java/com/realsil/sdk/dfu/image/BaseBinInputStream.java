package com.realsil.sdk.dfu.image;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * One firmware image: the 12-byte image header, then the payload, read as a stream.
 * <p>
 * Image layout (all little endian):
 * <pre>
 * [0]      icType
 * [1]      otaVersion: version format flag of this image (0 = plain number, 1 = packed
 *          fields per the BinIndicator versionFormat, see BinFactory.checkVersion)
 * [2..3]   binId / image id, u16 (512 = patch, 768 = app; sent in opcodes 0x02/0x03/0x06)
 * [4..7]   version, u32
 * [8..11]  payload length in bytes, u32
 * [12..]   payload (exactly payload length bytes)
 * </pre>
 * The 12 header bytes are {@link #getHeaderBuf()}; the read methods return payload bytes only and
 * stop at the payload's end. A single-image .bin file is exactly header + payload.
 * <p>
 * MP header: when {@link #MPHEADER_PARSE_FORMAT} equals {@link #MPHEADER_PARSE_HEADER}, an image may
 * start with an MP block, which is skipped: {@code 'M' 'P' len(u16)} then len bytes. An image
 * header never starts with 'M' (0x4D) because ic types are small. The MP block is not part of the
 * header or the payload.
 * <p>
 * The constructor reads the header; it throws IOException when the header is incomplete or the
 * stream holds fewer bytes than the payload length.
 */
public abstract class BaseBinInputStream extends InputStream {
    /**
     * These are the values of MPHEADER_PARSE_FORMAT. That field is one static shared by every
     * parser and is read only in the constructor, so a change affects only streams opened after
     * it.
     */
    public static final int MPHEADER_PARSE_NONE = 0;
    public static final int MPHEADER_PARSE_HEADER = 1;
    /**
     * {@link #MPHEADER_PARSE_HEADER}: skip an MP block before the image header
     */
    public static int MPHEADER_PARSE_FORMAT = MPHEADER_PARSE_NONE;

    public static final int HEADER_SIZE = 12;

    /**
     * the image version; the same value as {@link #getImageVersion()}
     */
    public int imageVersion;
    public int binId;
    /**
     * version format flag of the image: 0 or less = plain version number
     */
    public int otaVersion;

    protected final InputStream mInputStream;
    protected final byte[] headerBuf = new byte[HEADER_SIZE];
    protected byte icType;
    protected int imageSize;
    protected int bytesRead;

    protected BaseBinInputStream(InputStream in) throws IOException {
        mInputStream = in;
        readFully(headerBuf, 0, HEADER_SIZE);
        // 'M' 'P' at the start is taken as an MP block only when parsing is switched on; otherwise
        // these bytes are read as icType and otaVersion.
        if (MPHEADER_PARSE_FORMAT == MPHEADER_PARSE_HEADER && headerBuf[0] == 'M' && headerBuf[1] == 'P') {
            // The block length is a u16, little endian: bytes 05 00 give 5.
            int mpLength = (headerBuf[2] & 0xFF) | ((headerBuf[3] & 0xFF) << 8);
            // The 8 bytes after 'M' 'P' len are already in the buffer. They belong to the MP
            // block, the image header, or both.
            int buffered = HEADER_SIZE - 4;
            // Example: mpLength 20 skips the 12 block bytes still unread, then reads a fresh
            // 12-byte header.
            if (mpLength >= buffered) {
                skipFully(mpLength - buffered);
                readFully(headerBuf, 0, HEADER_SIZE);
            } else {
                // part of the image header is already in the buffer
                int kept = buffered - mpLength;
                // Example: mpLength 3 keeps buffer bytes 7..11 (5 bytes), moves them to the front
                // and reads the 7 missing header bytes.
                System.arraycopy(headerBuf, 4 + mpLength, headerBuf, 0, kept);
                readFully(headerBuf, kept, HEADER_SIZE - kept);
            }
        }
        parseHeader(headerBuf);
        // The payload length is a u32 read into an int, so values of 2^31 and above come out
        // negative and are refused here. The check relies on available() reporting how much of the
        // wrapped stream is left.
        if (imageSize < 0 || in.available() < imageSize) {
            throw new IOException(String.format(Locale.US, "image payload truncated: %d bytes expected, %d left",
                    imageSize, in.available()));
        }
    }

    /**
     * fill icType, otaVersion, binId, imageVersion and imageSize from the 12 header bytes
     */
    protected void parseHeader(byte[] header) {
        icType = header[0];
        // Kept as 0..255, not as a signed byte.
        otaVersion = header[1] & 0xFF;
        binId = (header[2] & 0xFF) | ((header[3] & 0xFF) << 8);
        // Both u32 fields are stored as signed ints, so a version with the top bit set comes out
        // negative.
        imageVersion = readInt(header, 4);
        imageSize = readInt(header, 8);
    }

    private static int readInt(byte[] b, int off) {
        // Little endian: bytes 01 02 00 00 give 0x0201 = 513.
        return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8) | ((b[off + 2] & 0xFF) << 16) | ((b[off + 3] & 0xFF) << 24);
    }

    private void readFully(byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            // A single read may return fewer bytes than asked, so the loop runs until len bytes
            // have arrived. An end of stream inside the header or MP block throws.
            int n = mInputStream.read(b, off, len);
            if (n < 0) {
                throw new EOFException("image header incomplete");
            }
            off += n;
            len -= n;
        }
    }

    private void skipFully(long n) throws IOException {
        while (n > 0) {
            // skip() may return 0 before the end of the stream. That is treated as a short MP
            // block rather than retried forever.
            long skipped = mInputStream.skip(n);
            if (skipped <= 0) {
                throw new EOFException("MP header incomplete");
            }
            n -= skipped;
        }
    }

    public byte getIcType() {
        return icType;
    }

    public int getImageVersion() {
        return imageVersion;
    }

    /**
     * @return the 16-bit image id sent in the DFU opcodes (the binId)
     */
    public int getImageId() {
        return binId;
    }

    public int getBinId() {
        return binId;
    }

    /**
     * @return payload size in bytes (without the 12-byte header)
     */
    public int getImageSize() {
        return imageSize;
    }

    /**
     * @return payload bytes not read yet
     */
    public int remainSizeInBytes() {
        return imageSize - bytesRead;
    }

    /**
     * @return the 12-byte image header
     */
    public byte[] getHeaderBuf() {
        // This is the internal array, not a copy. After an MP block it holds only the image
        // header.
        return headerBuf;
    }

    @Override
    public int read() throws IOException {
        // The method stops at the payload's end even when the wrapped stream holds more, such as
        // the next sub file of a pack.
        if (remainSizeInBytes() <= 0) {
            return -1;
        }
        int b = mInputStream.read();
        if (b >= 0) {
            // Only bytes actually delivered are counted, so remainSizeInBytes stays exact after an
            // early end of stream.
            bytesRead++;
        }
        return b;
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    /**
     * read up to len payload bytes into b[0..len)
     */
    public int read(byte[] b, int len) throws IOException {
        return read(b, 0, len);
    }

    /**
     * read up to len payload bytes into b[off..off+len); fewer only at the payload's end
     */
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int remain = remainSizeInBytes();
        // A zero-length request returns 0 even at the payload's end, as the InputStream contract
        // requires.
        if (len <= 0) {
            return 0;
        }
        if (remain <= 0) {
            return -1;
        }
        // The request is clipped to the payload so that no byte of what follows is consumed.
        len = Math.min(len, remain);
        int total = 0;
        // The loop keeps reading until len bytes have arrived. It ends early only when the wrapped
        // stream ends.
        while (total < len) {
            int n = mInputStream.read(b, off + total, len - total);
            if (n < 0) {
                break;
            }
            total += n;
        }
        bytesRead += total;
        // Nothing read at all means the wrapped stream ended, so -1 is returned rather than 0.
        return total == 0 ? -1 : total;
    }

    /**
     * read the next full packet (b.length payload bytes, fewer at the end)
     */
    public int readPacket(byte[] b) throws IOException {
        // Because read loops, every packet is full except the last. Example: a payload of 1000
        // bytes read in 244-byte packets gives 244, 244, 244, 244, 24.
        return read(b, 0, b.length);
    }

    @Override
    public int available() {
        // This reports the payload bytes left, not the count of the wrapped stream.
        return remainSizeInBytes();
    }

    @Override
    public void close() throws IOException {
        // Closing this also closes the wrapped stream.
        mInputStream.close();
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%s{icType=%d, otaVersion=%d, binId=0x%04X, version=0x%08X, imageSize=%d, remain=%d}",
                getClass().getSimpleName(), icType, otaVersion, binId, imageVersion, imageSize, remainSizeInBytes());
    }
}
