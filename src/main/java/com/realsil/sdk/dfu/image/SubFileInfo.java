package com.realsil.sdk.dfu.image;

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
        // The icType argument picks the parser, not the stored field. Each call returns a new
        // parser, which the caller must close.
        return BinFactory.openInputStream(packPath, startOffset, icType);
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "SubFileInfo{bitNumber=%d, binId=0x%04X, icType=%d, offset=%d, size=%d, version=0x%08X}",
                bitNumber, binId, icType, startOffset, size, version);
    }
}
