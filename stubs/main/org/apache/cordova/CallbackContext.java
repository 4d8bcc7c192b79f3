// Stand-in for the Cordova framework's CallbackContext (org.apache.cordova): instead of answering the
// WebView it records the one result the plug-in gives.
package org.apache.cordova;

public class CallbackContext {
    private boolean finished;
    private boolean success;
    private String message;

    /**
     * Here a later call overwrites an earlier result; Cordova's CallbackContext ignores every
     * result after the first.
     */
    public void success() {
        finished = true;
        success = true;
    }

    public void error(String message) {
        finished = true;
        success = false;
        this.message = message;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isSuccess() {
        return success;
    }

    /** The error message, or null after success(). */
    public String getMessage() {
        return message;
    }
}
