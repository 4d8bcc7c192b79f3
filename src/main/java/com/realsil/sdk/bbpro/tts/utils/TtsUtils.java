package com.realsil.sdk.bbpro.tts.utils;

import java.io.File;
import java.io.IOException;

/**
 * File helpers of the voice cache.
 */
public class TtsUtils {
    /**
     * Does nothing when the path exists. The mkdirs result is not checked.
     */
    public static void createFileDir(String dir) {
        File file = new File(dir);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * Creates the file and its parent directories when missing.
     */
    public static void touch(File file) throws IOException {
        // A bare file name has no parent, so no directory is created. createNewFile may still
        // throw IOException.
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        if (!file.exists()) {
            file.createNewFile();
        }
    }
}
