package com.realsil.sdk.dfu.image;

import java.io.IOException;
import java.io.InputStream;

/**
 * Image parser for bee1 (ic type 3 and below). The image layout is the one in {@link BaseBinInputStream}; the header is
 * read in the constructor from the stream's current position.
 */
public class BinInputStreamBee1 extends BaseBinInputStream {
    public BinInputStreamBee1(InputStream in) throws IOException {
        // Reads the 12-byte header, skipping an MP block when enabled. Throws IOException on a
        // short header or payload.
        super(in);
    }
}
