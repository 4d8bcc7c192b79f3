package com.realsil.sdk.dfu.model;

import java.util.Locale;

/**
 * Transfer speed of the running image, in bytes per second.
 */
public class Throughput {
    /**
     * average since DfuProgressInfo.start()
     */
    public int speed;
    /**
     * speed over the interval since the previous update
     */
    public int realSpeed;

    @Override
    public String toString() {
        // Both values are 0 after DfuProgressInfo.initialize until bytes are sent.
        return String.format(Locale.US, "Throughput{speed=%d, realSpeed=%d}", speed, realSpeed);
    }
}
