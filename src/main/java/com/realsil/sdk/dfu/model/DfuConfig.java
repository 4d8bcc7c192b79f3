/*
 * A mutable settings holder for one OTA run: each private field starts at its default when the
 * object is built, and each setter stores its argument as given, with no range or null check. The
 * adapter reads these values through the getters. toString gathers most of them into one log line,
 * but leaves out the three UUID strings and the secret key.
 */
package com.realsil.sdk.dfu.model;

import java.util.Locale;

/**
 * Settings of one OTA run, handed to an adapter's startOtaProcess.
 * <p>
 * The DFU service UUIDs default to {@link #DEFAULT_DFU_SERVICE_UUID}, {@link #DEFAULT_DFU_DATA_UUID}
 * and {@link #DEFAULT_DFU_CONTROL_POINT_UUID}; the GATT profile's defaults must equal them.
 */
public class DfuConfig {
    /**
     * GattDfuProfile.Dfu parses these same three strings, so editing one here also changes the
     * profile's default UUID for that characteristic.
     */
    public static final String DEFAULT_DFU_SERVICE_UUID = "0000d0ff-3c17-4a1e-8d10-5c2e3f4a5b01";
    public static final String DEFAULT_DFU_DATA_UUID = "0000d0ff-3c17-4a1e-8d10-5c2e3f4a5b02";
    public static final String DEFAULT_DFU_CONTROL_POINT_UUID = "0000d0ff-3c17-4a1e-8d10-5c2e3f4a5b03";

    /**
     * channel types
     */
    public static final int CHANNEL_TYPE_GATT = 0;
    /**
     * Values for channelType; a new config uses CHANNEL_TYPE_GATT (0) until setChannelType is
     * called.
     */
    public static final int CHANNEL_TYPE_SPP = 1;
    public static final int CHANNEL_TYPE_USB = 2;

    /**
     * address, localName and filePath stay null until their setters are called.
     */
    private String address;
    private String localName;
    private String filePath;
    private int channelType = CHANNEL_TYPE_GATT;
    private int otaWorkMode = 0;
    /**
     * Defaults to 3, the highest ic type that BinIndicator and ImageValidateManager treat as the
     * bee1 family.
     */
    private int primaryIcType = 3;
    /**
     * bit n set: image with bit number n is sent; -1 = all
     */
    private int fileIndicator = -1;
    /**
     * Off by default; when it is off, no caller of this class is shown testing this flag.
     */
    private boolean versionCheckEnabled = false;
    private boolean automaticActiveEnabled = true;
    private boolean breakpointResumeEnabled = false;
    private boolean mtuUpdateEnabled = false;
    private boolean throughputEnabled = false;
    private boolean batteryCheckEnabled = false;
    private int lowBatteryThreshold = 30;
    private int batteryLevelFormat = 0;
    /**
     * buffer-check level, see DfuUtils.getRecommendBuffercheckLevel
     */
    private int bufferCheckLevel = 16;
    private boolean speedControlEnabled = false;
    /**
     * bytes per second, see DfuUtils.getControlSpeed
     */
    private int controlSpeed = 0;
    /**
     * payload bytes per data packet before any MTU change
     */
    private int maxPacketSize = 20;
    /**
     * These start at the defaults above and may be replaced per run; nothing in this class checks
     * that a new string is a well-formed UUID.
     */
    private String dfuServiceUuid = DEFAULT_DFU_SERVICE_UUID;
    private String dfuDataUuid = DEFAULT_DFU_DATA_UUID;
    private String dfuControlPointUuid = DEFAULT_DFU_CONTROL_POINT_UUID;
    /**
     * AES key for devices that want encrypted data, null when none
     */
    private byte[] secretKey;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getLocalName() {
        return localName;
    }

    public void setLocalName(String localName) {
        this.localName = localName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public int getChannelType() {
        return channelType;
    }

    public void setChannelType(int channelType) {
        this.channelType = channelType;
    }

    public int getOtaWorkMode() {
        return otaWorkMode;
    }

    public void setOtaWorkMode(int otaWorkMode) {
        this.otaWorkMode = otaWorkMode;
    }

    public int getPrimaryIcType() {
        return primaryIcType;
    }

    public void setPrimaryIcType(int primaryIcType) {
        this.primaryIcType = primaryIcType;
    }

    public int getFileIndicator() {
        return fileIndicator;
    }

    /**
     * The value is read the way BinIndicator.isIndicatorEnabled reads it. Example: 0x30 has bits 4
     * and 5 set, so (0x30 >> 5) & 1 = 1 selects bit 5, the app image on bbpro and bee2, while
     * (0x30 >> 20) & 1 = 0 skips bit 20, its bank-1 copy. -1 selects every bit.
     */
    public void setFileIndicator(int fileIndicator) {
        this.fileIndicator = fileIndicator;
    }

    public boolean isVersionCheckEnabled() {
        return versionCheckEnabled;
    }

    public void setVersionCheckEnabled(boolean versionCheckEnabled) {
        this.versionCheckEnabled = versionCheckEnabled;
    }

    public boolean isAutomaticActiveEnabled() {
        return automaticActiveEnabled;
    }

    public void setAutomaticActiveEnabled(boolean automaticActiveEnabled) {
        this.automaticActiveEnabled = automaticActiveEnabled;
    }

    public boolean isBreakpointResumeEnabled() {
        return breakpointResumeEnabled;
    }

    public void setBreakpointResumeEnabled(boolean breakpointResumeEnabled) {
        this.breakpointResumeEnabled = breakpointResumeEnabled;
    }

    public boolean isMtuUpdateEnabled() {
        return mtuUpdateEnabled;
    }

    public void setMtuUpdateEnabled(boolean mtuUpdateEnabled) {
        this.mtuUpdateEnabled = mtuUpdateEnabled;
    }

    public boolean isThroughputEnabled() {
        return throughputEnabled;
    }

    public void setThroughputEnabled(boolean throughputEnabled) {
        this.throughputEnabled = throughputEnabled;
    }

    public boolean isBatteryCheckEnabled() {
        return batteryCheckEnabled;
    }

    public void setBatteryCheckEnabled(boolean batteryCheckEnabled) {
        this.batteryCheckEnabled = batteryCheckEnabled;
    }

    public int getLowBatteryThreshold() {
        return lowBatteryThreshold;
    }

    public void setLowBatteryThreshold(int lowBatteryThreshold) {
        this.lowBatteryThreshold = lowBatteryThreshold;
    }

    public int getBatteryLevelFormat() {
        return batteryLevelFormat;
    }

    public void setBatteryLevelFormat(int batteryLevelFormat) {
        this.batteryLevelFormat = batteryLevelFormat;
    }

    public int getBufferCheckLevel() {
        return bufferCheckLevel;
    }

    /**
     * The default is 16. The setter stores any int, including 0 or a negative value.
     */
    public void setBufferCheckLevel(int bufferCheckLevel) {
        this.bufferCheckLevel = bufferCheckLevel;
    }

    public boolean isSpeedControlEnabled() {
        return speedControlEnabled;
    }

    public void setSpeedControlEnabled(boolean speedControlEnabled) {
        this.speedControlEnabled = speedControlEnabled;
    }

    public int getControlSpeed() {
        return controlSpeed;
    }

    public void setControlSpeed(int controlSpeed) {
        this.controlSpeed = controlSpeed;
    }

    public int getMaxPacketSize() {
        return maxPacketSize;
    }

    /**
     * Any value is stored as given; with the default, each data packet carries at most 20 payload
     * bytes until an MTU change.
     */
    public void setMaxPacketSize(int maxPacketSize) {
        this.maxPacketSize = maxPacketSize;
    }

    public String getDfuServiceUuid() {
        return dfuServiceUuid;
    }

    public void setDfuServiceUuid(String dfuServiceUuid) {
        this.dfuServiceUuid = dfuServiceUuid;
    }

    public String getDfuDataUuid() {
        return dfuDataUuid;
    }

    public void setDfuDataUuid(String dfuDataUuid) {
        this.dfuDataUuid = dfuDataUuid;
    }

    public String getDfuControlPointUuid() {
        return dfuControlPointUuid;
    }

    public void setDfuControlPointUuid(String dfuControlPointUuid) {
        this.dfuControlPointUuid = dfuControlPointUuid;
    }

    public byte[] getSecretKey() {
        return secretKey;
    }

    /**
     * The array reference itself is kept, and getSecretKey returns that same array, so a later
     * change the caller makes to the array is seen here. null means no key.
     */
    public void setSecretKey(byte[] secretKey) {
        this.secretKey = secretKey;
    }

    @Override
    public String toString() {
        // otaWorkMode is printed as two hex digits and fileIndicator as eight, so the default -1
        // appears as 0xFFFFFFFF. The battery fields print as batteryCheck=false(30, 0) with the
        // defaults, and speed control as speedControl=false(0).
        return String.format(Locale.US, "DfuConfig{address=%s, localName=%s, filePath=%s, channelType=%d, "
                        + "otaWorkMode=0x%02X, primaryIcType=%d, fileIndicator=0x%08X, versionCheck=%b, "
                        + "automaticActive=%b, breakpointResume=%b, mtuUpdate=%b, throughput=%b, batteryCheck=%b(%d, %d), "
                        + "bufferCheckLevel=%d, speedControl=%b(%d), maxPacketSize=%d}",
                address, localName, filePath, channelType, otaWorkMode, primaryIcType, fileIndicator,
                versionCheckEnabled, automaticActiveEnabled, breakpointResumeEnabled, mtuUpdateEnabled,
                throughputEnabled, batteryCheckEnabled, lowBatteryThreshold, batteryLevelFormat,
                bufferCheckLevel, speedControlEnabled, controlSpeed, maxPacketSize);
    }
}
