package com.realsil.sdk.dfu.model;

/**
 * A raw characteristic value kept for the debug view.
 */
public class CharacteristicInfo {
    /**
     * short UUID of the characteristic, shown as 0x%04X
     */
    public int key;
    public byte[] value;

    public CharacteristicInfo(int key, byte[] value) {
        // The array is kept as given, so later changes by the caller show through.
        this.key = key;
        this.value = value;
    }
}
