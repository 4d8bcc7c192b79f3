package com.realsil.sdk.dfu.model;

/**
 * One selectable image type (bit number of the file indicator) in the file-content dialog.
 */
public class FileTypeInfo {
    private final int bitNumber;
    private final String name;
    /**
     * Starts false, and only setSelected changes it. The bit number and name are fixed at
     * construction.
     */
    private boolean selected;

    public FileTypeInfo(int bitNumber, String name) {
        this.bitNumber = bitNumber;
        this.name = name;
    }

    public int getBitNumber() {
        return bitNumber;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
