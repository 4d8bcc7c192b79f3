/*
 * Measures transfer throughput by summing chunk sizes over the window from the first chunk to the
 * latest, and provides static formatters for durations, speeds and sizes. Call prepare or start to
 * reset, call transfer for each chunk, then read getTransferSpeed. sendOver closes the window and
 * replaces the running count with the packetSize value.
 */
package com.realsil.sdk.support.utilities;

import java.text.DecimalFormat;
import java.util.Locale;

public class ThroughputManager {
    public static final int UNIT_BYTE = 0;
    public static final int UNIT_KB = 1;
    public static final int UNIT_MB = 2;

    public static final long MB = 1048576L;
    public static final long KB = 1024L;
    public static DecimalFormat SPEED_FORMAT = new DecimalFormat("###,###,###.00");

    private long startTime;
    private long endTime;
    private long baseTime;
    private long pendingBytes;

    private long transferSize;
    private long packetSize;
    private byte[] bufferData;

    public ThroughputManager() {
        prepare();
    }

    public void prepare() {
        startTime = System.currentTimeMillis();
        transferSize = 0;
        baseTime = startTime;
        pendingBytes = 0;
        bufferData = null;
    }

    public void start() {
        prepare();
    }

    public void transfer(byte[] bytes) {
        if (bytes == null) {
            return;
        }
        // A zero count means nothing has been counted since prepare, so the window starts at this
        // chunk rather than at the reset. An empty array keeps the count at zero, so the next
        // chunk restarts the window.
        if (transferSize <= 0) {
            startTime = System.currentTimeMillis();
        }
        endTime = System.currentTimeMillis();
        transferSize += bytes.length;
        setBufferData(bytes);
    }

    public void sendOver() {
        endTime = System.currentTimeMillis();
        // The count is overwritten, not added to, so the speed then uses packetSize; packetSize
        // defaults to 0 and is kept across prepare.
        transferSize = packetSize;
    }

    public byte[] getBufferData() {
        return bufferData;
    }

    public void setBufferData(byte[] bufferData) {
        this.bufferData = bufferData;
    }

    public long getTransferSize() {
        return transferSize;
    }

    public long getPacketSize() {
        return packetSize;
    }

    public void setPacketSize(long size) {
        packetSize = size;
    }

    public long getDeltaTime() {
        // prepare does not reset endTime, so before the first chunk it can lie before startTime;
        // the clamp turns that into 0 instead of a negative span.
        return Math.max(0, endTime - startTime);
    }

    /**
     * transfer speed, the unit is byte/second
     */
    public float getTransferSpeed() {
        long dt = getDeltaTime();
        if (dt > 0) {
            // Bytes per millisecond are scaled to bytes per second, e.g. 5000 bytes over 250 ms
            // gives 20000.
            return (float) transferSize / dt * 1000f;
        } else {
            return 0f;
        }
    }

    /**
     * From 1000 on, the value is divided by 1000 to switch from nsec to usec, e.g. 1500 gives
     * "1.50 usec".
     */
    public static String formatedDurationNano(long duration) {
        if (duration >= 1000L)
            return String.format(Locale.US, "%.2f usec", duration / 1000f);

        return String.format(Locale.US, "%d nsec", duration);
    }

    public static String formatedDurationMilli(long duration) {
        // For example, 2500 gives "2.50 sec" and 999 gives "999 msec".
        if (duration >= 1000L)
            return String.format(Locale.US, "%.2f sec", duration / 1000f);

        return String.format(Locale.US, "%d msec", duration);
    }

    public static String formatedSpeed(long size, long duration) {
        if (duration <= 0) {
            return "0 B/s";
        }
        if (size <= 0) {
            return "0 B/s";
        }
        // Divisors are powers of 1000, e.g. 2048 bytes over 1000 ms is 2048 B/s, which formats as
        // "2.0 KB/s".
        float speed = (float) size * 1000 / duration;
        if (speed >= 1000000) {
            return String.format(Locale.US, "%.2f MB/s", speed / 1000 / 1000);
        } else if (speed >= 1000) {
            return String.format(Locale.US, "%.1f KB/s", speed / 1000);
        } else {
            return String.format(Locale.US, "%d B/s", (long) speed);
        }
    }

    public static String formatedSize(long size) {
        // Sizes from 100000 up show as MB and from 100 up as KB, using powers of 1000, e.g. 150000
        // gives "0.15 MB" and 500 gives "0.5 KB".
        if (size >= 100000L)
            return String.format(Locale.US, "%.2f MB", size / 1000f / 1000f);

        if (size >= 100L)
            return String.format(Locale.US, "%.1f KB", size / 1000f);

        return String.format(Locale.US, "%d B", size);
    }

    public String getWrappedDeltaTime(long dt) {
        // Negative values also take this branch. Wider branches split dt with modulo, e.g. 3723004
        // gives "1h 2m 3s 4ms"; a day or more adds a day count.
        if (dt < 1000L) {
            return dt + "ms";
        } else if (dt >= 1000L && dt < 60000l) {
            return (dt / 1000L) + "s " + (dt % 1000L) + "ms";
        } else if (dt >= 60000L && dt < 3600000L) {
            return (dt / 60L / 1000L) + "m " + (dt % 60000L / 1000L) + "s " + (dt % 1000L) + "ms";
        } else if (dt >= 3600000L && dt < 24L * 3600000L) {
            return (dt / 60L / 60L / 1000L) + "h " + (dt % 3600000L / 60000L) + "m " + (dt % 60000L / 1000L)
                    + "s " + (dt % 1000L) + "ms";
        } else {
            return (dt / 24L / 60L / 60L / 1000L) + "d " + (dt % (24L * 3600000L) / 3600000L) + "h "
                    + (dt % 3600000L / 60000L) + "m "
                    + (dt % 60000L / 1000L) + "s " + (dt % 1000L) + "ms";
        }
    }
}
