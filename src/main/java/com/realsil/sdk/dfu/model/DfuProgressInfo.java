package com.realsil.sdk.dfu.model;

import android.os.SystemClock;

import java.util.Locale;

/**
 * Progress of an OTA run: the current image's bytes and the index of the current file.
 * <p>
 * {@link #sendOver()} marks the current image complete and advances the file index, so after
 * the last image the index equals the file count and {@link #isLastImageFile()} is true.
 */
public class DfuProgressInfo {
    private int curImageId;
    private int curImageVersion;
    private int imageSizeInBytes;
    private int bytesSent;
    private int currentFileIndex;
    private int maxFileCount;
    private int activeImageSize;
    private boolean throughputEnabled;
    private long startTime;
    private long lastTime;
    private int lastBytesSent;
    private final Throughput throughput = new Throughput();

    /**
     * start a new image: bytes sent back to 0, size as given
     */
    public void initialize(int imageId, int imageVersion, int imageSizeInBytes, boolean throughputEnabled) {
        this.curImageId = imageId;
        this.curImageVersion = imageVersion;
        this.imageSizeInBytes = imageSizeInBytes;
        this.bytesSent = 0;
        this.throughputEnabled = throughputEnabled;
        // Both speeds restart at 0 for the new image.
        this.throughput.speed = 0;
        this.throughput.realSpeed = 0;
    }

    /**
     * remember the start time for the throughput
     */
    public void start() {
        startTime = SystemClock.elapsedRealtime();
        lastTime = startTime;
        lastBytesSent = bytesSent;
    }

    public int getCurImageId() {
        return curImageId;
    }

    public int getImageSizeInBytes() {
        return imageSizeInBytes;
    }

    /**
     * @param size bytes sent in-band beyond the payload (the 12-byte header)
     */
    public void addImageSizeInBytes(int size) {
        imageSizeInBytes += size;
    }

    public int getBytesSent() {
        return bytesSent;
    }

    public void setBytesSent(int bytesSent) {
        this.bytesSent = bytesSent;
        updateThroughput();
    }

    /**
     * @param size may be negative to roll back
     */
    public void addBytesSent(int size) {
        bytesSent += size;
        updateThroughput();
    }

    public int getRemainSizeInBytes() {
        return imageSizeInBytes - bytesSent;
    }

    public boolean isFileSendOver() {
        return bytesSent >= imageSizeInBytes;
    }

    public int getCurrentFileIndex() {
        return currentFileIndex;
    }

    public void setCurrentFileIndex(int currentFileIndex) {
        this.currentFileIndex = currentFileIndex;
    }

    public int getMaxFileCount() {
        return maxFileCount;
    }

    public void setMaxFileCount(int maxFileCount) {
        this.maxFileCount = maxFileCount;
    }

    /**
     * the current image is complete: advance to the next file
     */
    public void sendOver() {
        // Progress then reads 100 and isFileSendOver is true. The throughput is not updated here.
        bytesSent = imageSizeInBytes;
        currentFileIndex++;
    }

    /**
     * asked after {@link #sendOver()}: true when the image just sent was the last one
     */
    public boolean isLastImageFile() {
        // Uses >= so that a file count of 0 also counts as the last image.
        return currentFileIndex >= maxFileCount;
    }

    public int getActiveImageSize() {
        return activeImageSize;
    }

    public void setActiveImageSize(int activeImageSize) {
        this.activeImageSize = activeImageSize;
    }

    /**
     * @return percent of the current image, 0..100
     */
    public int getProgress() {
        if (imageSizeInBytes <= 0) {
            return 0;
        }
        // The long cast keeps bytesSent * 100 from overflowing int for images above about 21 MB;
        // for example 512 of 2048 bytes gives 25.
        long percent = (long) bytesSent * 100 / imageSizeInBytes;
        // Clamped because addBytesSent can roll bytesSent below 0, and bytesSent can pass the size
        // before addImageSizeInBytes adds the header.
        return (int) Math.max(0, Math.min(100, percent));
    }

    /**
     * @return null while throughput is off
     */
    public Throughput getThroughput() {
        return throughputEnabled ? throughput : null;
    }

    private void updateThroughput() {
        // Before start() has run, startTime is 0 and no speed is computed.
        if (!throughputEnabled || startTime == 0) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // Skips the average when no millisecond has passed since start(), which would otherwise
        // divide by zero.
        if (now > startTime) {
            // Example: 40,960 bytes over 2,000 ms gives 20,480 bytes per second.
            throughput.speed = (int) (bytesSent * 1000L / (now - startTime));
        }
        // lastTime only moves when time has passed, so bytes from several calls in the same
        // millisecond fold into the next interval.
        if (now > lastTime) {
            throughput.realSpeed = (int) ((bytesSent - lastBytesSent) * 1000L / (now - lastTime));
            lastTime = now;
            lastBytesSent = bytesSent;
        }
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "DfuProgressInfo{file=%d/%d, imageId=0x%04X, version=0x%08X, "
                        + "bytesSent=%d/%d, progress=%d%%, %s}",
                currentFileIndex, maxFileCount, curImageId, curImageVersion, bytesSent, imageSizeInBytes,
                getProgress(), throughput);
    }
}
