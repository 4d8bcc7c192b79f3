package com.realsil.sdk.dfu.image;

import java.io.IOException;
import java.io.InputStream;

/**
 * Image parser for bbpro (ic types 4, 6, 7 and 8). The image layout is the one in {@link BaseBinInputStream}; the header is
 * read in the constructor from the stream's current position.
 */
public class BinInputStreamBbpro extends BaseBinInputStream {
    public BinInputStreamBbpro(InputStream in) throws IOException {
        // Reads the 12-byte header, skipping an MP block when enabled. Throws IOException on a
        // short header or payload.
        super(in);
    }
}
