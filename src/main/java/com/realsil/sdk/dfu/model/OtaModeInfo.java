package com.realsil.sdk.dfu.model;

/**
 * A work mode (0, 16, 17 or 18, see DfuConstants.parseOtaMode).
 */
public class OtaModeInfo {
    /**
     * Fixed at construction; nothing here checks the value.
     */
    private final int workmode;

    public OtaModeInfo(int workmode) {
        this.workmode = workmode;
    }

    public int getWorkmode() {
        return workmode;
    }
}
