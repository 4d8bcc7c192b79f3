package com.realsil.sdk.bbpro.core;

/**
 * Result of a BumblebeeTool / BeeProManager request: 0 means the request was queued, the answer
 * arrives later through the callbacks.
 */
public class BeeError {
    public static final int SUCCESS = 0;
    /** no service bound, or no binder */
    public static final int ERROR_NO_SERVICE = 16;
    /** no link of the requested connect type */
    public static final int ERROR_NOT_CONNECTED = 32;
    /** no device given */
    public static final int ERROR_NO_DEVICE = 48;

    public int code;
    public String message;

    public BeeError(int code) {
        this.code = code;
        // message is set once, so changing code afterwards leaves it stale.
        this.message = parseCode(code);
    }

    public static String parseCode(int code) {
        switch (code) {
            case SUCCESS:
                return "success";
            case ERROR_NO_SERVICE:
                return "service not bound";
            case ERROR_NOT_CONNECTED:
                return "device not connected";
            case ERROR_NO_DEVICE:
                return "no device";
            default:
                // Unlisted codes, e.g. 5, read "error 5".
                return "error " + code;
        }
    }

    @Override
    public String toString() {
        return "BeeError{code=" + code + ", message=" + message + "}";
    }
}
