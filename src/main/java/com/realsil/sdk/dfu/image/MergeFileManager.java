package com.realsil.sdk.dfu.image;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A pack file: several images in one .bin file.
 * <p>
 * Pack layout (all little endian):
 * <pre>
 * [0..3]   magic 'R' 'P' 'A' 'K' (52 50 41 4B)
 * [4]      icType of the pack
 * [5]      number of sub files N
 * [6..7]   00 00
 * [8..]    N table entries of 16 bytes:
 *            [0]      bitNumber
 *            [1]      00
 *            [2..3]   binId, u16 (equal to the sub file's header)
 *            [4..7]   offset of the sub file's image header from the start of the pack, u32
 *            [8..11]  size of the sub file (header + payload), u32; in 4-byte words for ic type 3 and
 *                     below (such packs pad each sub file with 00 to a multiple of 4 bytes)
 *            [12..15] version, u32 (equal to the sub file's header)
 * then     the sub files, each an image as in {@link BaseBinInputStream} (12-byte header + payload)
 * </pre>
 * A file that does not start with the magic is not a pack ({@link #getMergeFileManager} gives null)
 * and is read as one image. Table entries past the end of the file are dropped.
 */
public class MergeFileManager {
    private static final byte[] MAGIC = {'R', 'P', 'A', 'K'};
    private static final int TABLE_ENTRY_SIZE = 16;

    private final int icType;
    private final List<SubFileInfo> subFileInfos = new ArrayList<>();

    private MergeFileManager(int icType) {
        this.icType = icType;
    }

    /**
     * @return the pack's table, or null when the file is not a pack (or cannot be read)
     */
    public static MergeFileManager getMergeFileManager(String path) {
        try (InputStream in = new FileInputStream(path)) {
            // DataInputStream is used for readFully, which throws when fewer bytes exist.
            DataInputStream din = new DataInputStream(in);
            byte[] head = new byte[8];
            // A file shorter than 8 bytes throws here and so gives null, the same result as a
            // non-pack.
            din.readFully(head);
            for (int i = 0; i < MAGIC.length; i++) {
                if (head[i] != MAGIC[i]) {
                    return null;
                }
            }
            // Bytes 6..7 of the head are not checked.
            MergeFileManager manager = new MergeFileManager(head[4] & 0xFF);
            // The count is unsigned, 0..255. A count of 0 gives a manager with an empty list.
            int count = head[5] & 0xFF;
            byte[] entry = new byte[TABLE_ENTRY_SIZE];
            for (int i = 0; i < count; i++) {
                try {
                    din.readFully(entry);
                } catch (IOException e) {
                    // A table cut short keeps the entries read so far.
                    break;
                }
                // The size is stored raw, so it stays in 4-byte words for ic type 3 and below.
                // Offsets with the top bit set come out negative.
                manager.subFileInfos.add(new SubFileInfo(path, readInt(entry, 4), entry[0] & 0xFF,
                        (entry[2] & 0xFF) | ((entry[3] & 0xFF) << 8), manager.icType,
                        readInt(entry, 8), readInt(entry, 12)));
            }
            return manager;
        } catch (IOException e) {
            // A missing or unreadable file also gives null, so callers cannot tell it from a
            // single image.
            return null;
        }
    }

    private static int readInt(byte[] b, int off) {
        return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8) | ((b[off + 2] & 0xFF) << 16) | ((b[off + 3] & 0xFF) << 24);
    }

    public int getIcType() {
        return icType;
    }

    public List<SubFileInfo> getSubFileArrayList() {
        // This is the live list, not a copy.
        return subFileInfos;
    }

    /**
     * @return the first sub file with this bit number, or null
     */
    public SubFileInfo getSubFileByType(int bitNumber) {
        // With duplicate bit numbers only the first entry is ever found.
        for (SubFileInfo info : subFileInfos) {
            if (info.bitNumber == bitNumber) {
                return info;
            }
        }
        return null;
    }

    /**
     * @return a parser on the sub file with this bit number, or null when there is none
     */
    public BaseBinInputStream getBinInputStreamByType(int bitNumber) {
        SubFileInfo info = getSubFileByType(bitNumber);
        // The parser type follows the pack's ic type, not the entry's.
        return info == null ? null : info.getBinInputStream(icType);
    }

    /**
     * The table is read at once and the file closed, so there is nothing left to release; the
     * parsers handed out stay open until their own close.
     */
    public void close() throws IOException {
    }
}
