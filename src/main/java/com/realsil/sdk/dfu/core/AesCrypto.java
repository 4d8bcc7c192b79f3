package com.realsil.sdk.dfu.core;

import com.realsil.sdk.core.logger.ZLogger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES for encrypted image transfers: each 16-byte block is encrypted on its own (ECB).
 */
public class AesCrypto {
    private Cipher mCipher;

    /**
     * @param mode key size: 1 = 128, 2 = 192, 3 = 256 bits; the key must be at least that long
     * @return false when the key is too short or the cipher is not available
     */
    public boolean aesInit(int mode, byte[] key) {
        // Any mode other than 1 or 2 uses a 32-byte, 256-bit key.
        int keyLength = mode == 1 ? 16 : (mode == 2 ? 24 : 32);
        if (key == null || key.length < keyLength) {
            ZLogger.w("invalid aes key");
            return false;
        }
        try {
            // Only the first keyLength bytes are used. For example, a 32-byte key with mode 1 uses
            // bytes 0..15.
            byte[] keyBytes = new byte[keyLength];
            System.arraycopy(key, 0, keyBytes, 0, keyLength);
            mCipher = Cipher.getInstance("AES/ECB/NoPadding");
            mCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
            return true;
        } catch (Exception e) {
            ZLogger.e(e.toString());
            mCipher = null;
            return false;
        }
    }

    /**
     * Encrypts {@code len} (16) bytes of {@code src} from {@code off}; src is left unchanged.
     */
    public byte[] aesEncrypt(byte[] src, int off, int len) {
        // This needs a successful aesInit first, since mCipher is null otherwise. With NoPadding,
        // len should be a multiple of 16; update holds back a partial block.
        return mCipher.update(src, off, len);
    }
}
