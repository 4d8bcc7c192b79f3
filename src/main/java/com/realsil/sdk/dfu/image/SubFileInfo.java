package com.realsil.sdk.dfu.image;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * One entry of a pack file's table (layout in {@link MergeFileManager}).
 */
public class SubFileInfo {
    public int bitNumber;
    public int binId;
    /**
     * the pack's ic type
     */
    public int icType;
    /**
     * the table's size field: bytes, or 4-byte words for ic type 3 and below
     */
    public int size;
    public int version;

    private final String packPath;
    /**
     * offset of the sub file's image header from the start of the pack
     */
    private final int startOffset;

    public SubFileInfo(String packPath, int startOffset, int bitNumber, int binId, int icType, int size, int version) {
        this.packPath = packPath;
        this.startOffset = startOffset;
        this.bitNumber = bitNumber;
        this.binId = binId;
        this.icType = icType;
        this.size = size;
        this.version = version;
    }

    /**
     * @return a fresh parser on this sub file, or null when the ic type is not supported or the
     * sub file cannot be read
     */
    public BaseBinInputStream getBinInputStream(int icType) {
        InputStream in = null;
        try {
            in = new FileInputStream(packPath);
            long n = startOffset;
            while (n > 0) {
                long skipped = in.skip(n);
                if (skipped <= 0) {
                    throw new IOException("sub file offset past the end");
                }
                n -= skipped;
            }
            BaseBinInputStream parser = null;
            if (icType <= 3) {
                parser = new BinInputStreamBee1(in);
            } else if (icType == 4 || icType == 6 || icType == 7 || icType == 8) {
                parser = new BinInputStreamBbpro(in);
            } else if (icType == 5 || icType == 9) {
                parser = new BinInputStreamBee2(in);
            }
            if (parser == null) {
                in.close();
            }
            return parser;
        } catch (IOException e) {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            return null;
        }
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "SubFileInfo{bitNumber=%d, binId=0x%04X, icType=%d, offset=%d, size=%d, version=0x%08X}",
                bitNumber, binId, icType, startOffset, size, version);
    }
}
