package com.realsil.sdk.dfu.model;

import com.realsil.sdk.core.utility.DataConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * What the host knows of the device's OTA side.
 * <p>
 * Device-info bytes ({@link #parse(byte[])}: the device-info characteristic value; {@link #parse(byte[], int)}:
 * the same bytes from an offset, e.g. 3 in the reply {@code 10 0D 01 <device info>}), all little endian:
 * <pre>
 * [0]      icType
 * [1]      otaVersion
 * [2]      flags: bit0 AES encryption on, bit1 AES mode (1 = every full 16-byte block of a packet,
 *          0 = only the first 16 bytes), bit2 buffer check supported, bit3 bank switching enabled
 * [3]      updateMechanism (1 = activate and reset after every image, 3 = reset only when the next
 *          image does not fit the temp buffer)
 * [4..5]   maxBufferchecksize, u16
 * [6]      otaTempBufferSize, in 4096-byte units
 * [7]      appFreeBank
 * [8]      patchFreeBank
 * [9..12]  imageVersionIndicator, u32, 2 bits per image slot (slot i at bits 2i..2i+1)
 * [13]     updateBankIndicator
 * [14]     mode (the device's current mode)
 * [15..18] appData0, appData1, appData2, appData3 (one byte each)
 * </pre>
 * Shorter values are accepted: the fields past the end keep their defaults (0; updateMechanism 1).
 * <p>
 * Image versions ({@link #setImageVersionValues(byte[])}, OTA v1: the values of the image-version
 * characteristics concatenated): one u32 version per image slot, slot 0 first, 4 bytes each; slots
 * past the end have no entry. Call it after parse: each slot's indication comes from
 * imageVersionIndicator. See ImageVersionInfo for the slot's bit number and indication.
 */
public class OtaDeviceInfo {
    private final int deviceType;

    /**
     * These defaults stay when parse gets null or too few bytes: icType 3 and updateMechanism 1.
     */
    public int icType = 3;
    public int otaVersion;
    public int otaTempBufferSize;
    public int maxBufferchecksize;
    public int appFreeBank;
    public int patchFreeBank;
    public boolean bankEnabled;
    public int imageVersionIndicator;
    public int updateBankIndicator;
    public int appData0;
    public int appData1;
    public int appData2;
    public int appData3;
    public int mode;

    private int updateMechanism = 1;
    private boolean aesEncryptEnabled;
    private int aesEncryptMode;
    private boolean bufferCheckEnabled;

    private byte[] deviceMac;
    private int patchVersion;
    private int appVersion;
    private int patchExtensionVersion;
    private final List<ImageVersionInfo> imageVersionInfos = new ArrayList<>();

    private boolean disSupported;
    private int vendorId;
    private int productId;
    private boolean basSupported;
    private int batteryLevel;
    private final List<CharacteristicInfo> debugCharacteristicInfos = new ArrayList<>();

    /**
     * @param deviceType BluetoothDevice.DEVICE_TYPE_* of the link (2 = LE, also used for USB)
     */
    public OtaDeviceInfo(int deviceType) {
        this.deviceType = deviceType;
    }

    public void parse(byte[] value) {
        parse(value, 0);
    }

    /**
     * @param offset where the device-info bytes start in value
     */
    public void parse(byte[] value, int offset) {
        if (value == null) {
            return;
        }
        // When offset is at or past the end, len is not positive and no field changes.
        int len = value.length - offset;
        if (len > 0) {
            // The & 0xFF reads each byte unsigned, so 0xF0 gives 240, not -16.
            icType = value[offset] & 0xFF;
        }
        if (len > 1) {
            otaVersion = value[offset + 1] & 0xFF;
        }
        if (len > 2) {
            int flags = value[offset + 2] & 0xFF;
            aesEncryptEnabled = (flags & 0x01) != 0;
            aesEncryptMode = (flags & 0x02) != 0 ? 1 : 0;
            bufferCheckEnabled = (flags & 0x04) != 0;
            bankEnabled = (flags & 0x08) != 0;
        }
        if (len > 3) {
            updateMechanism = value[offset + 3] & 0xFF;
        }
        // Needs both bytes; with exactly 5 bytes the field keeps its old value. Bytes 00 01 give
        // 256.
        if (len > 5) {
            maxBufferchecksize = (value[offset + 4] & 0xFF) | ((value[offset + 5] & 0xFF) << 8);
        }
        if (len > 6) {
            // Counted in 4096-byte units, so a value of 2 means 8192 bytes.
            otaTempBufferSize = value[offset + 6] & 0xFF;
        }
        if (len > 7) {
            appFreeBank = value[offset + 7] & 0xFF;
        }
        if (len > 8) {
            patchFreeBank = value[offset + 8] & 0xFF;
        }
        // Read only when all four bytes are there. Bytes C0 00 00 00 give 0xC0, which marks slot 3
        // as indication 3.
        if (len > 12) {
            imageVersionIndicator = (value[offset + 9] & 0xFF) | ((value[offset + 10] & 0xFF) << 8)
                    | ((value[offset + 11] & 0xFF) << 16) | ((value[offset + 12] & 0xFF) << 24);
        }
        if (len > 13) {
            updateBankIndicator = value[offset + 13] & 0xFF;
        }
        if (len > 14) {
            mode = value[offset + 14] & 0xFF;
        }
        // All four bytes are needed, 19 from offset; with fewer, none of the appData fields
        // change.
        if (len > 18) {
            appData0 = value[offset + 15] & 0xFF;
            appData1 = value[offset + 16] & 0xFF;
            appData2 = value[offset + 17] & 0xFF;
            appData3 = value[offset + 18] & 0xFF;
        }
    }

    public int getUpdateMechanism() {
        return updateMechanism;
    }

    public boolean isAesEncryptEnabled() {
        return aesEncryptEnabled;
    }

    /**
     * @return 0 = only the first 16 bytes of each packet are encrypted, 1 = every full block
     */
    public int getAesEncryptMode() {
        return aesEncryptMode;
    }

    public boolean isBufferCheckEnabled() {
        return bufferCheckEnabled;
    }

    public byte[] getDeviceMac() {
        return deviceMac;
    }

    public void setDeviceMac(byte[] deviceMac) {
        this.deviceMac = deviceMac;
    }

    public int getPatchVersion() {
        return patchVersion;
    }

    public void setPatchVersion(int patchVersion) {
        this.patchVersion = patchVersion;
    }

    public int getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(int appVersion) {
        this.appVersion = appVersion;
    }

    public int getPatchExtensionVersion() {
        return patchExtensionVersion;
    }

    public void setPatchExtensionVersion(int patchExtensionVersion) {
        this.patchExtensionVersion = patchExtensionVersion;
    }

    /**
     * @param values one u32 LE version per image slot, slot 0 first; null clears the list
     */
    public void setImageVersionValues(byte[] values) {
        // The list is cleared first, so a shorter value never leaves entries behind; null leaves
        // the list empty.
        imageVersionInfos.clear();
        if (values == null) {
            return;
        }
        // Stops after 16 slots or at the last complete 4-byte group, so trailing 1 to 3 bytes are
        // ignored; 10 bytes give 2 slots.
        for (int slot = 0; slot < 16 && slot * 4 + 4 <= values.length; slot++) {
            int i = slot * 4;
            int version = (values[i] & 0xFF) | ((values[i + 1] & 0xFF) << 8)
                    | ((values[i + 2] & 0xFF) << 16) | ((values[i + 3] & 0xFF) << 24);
            // Slot n is at bits 2n..2n+1; the & 0x03 drops the sign that >> carries in.
            int indication = (imageVersionIndicator >> (slot * 2)) & 0x03;
            int bitNumber;
            // Example: slot 2 with indication 1 gets bit number 18. With indication 0 it gets 18
            // only when updateBankIndicator is 2, and 2 otherwise.
            if (indication == 1 || (indication == 0 && updateBankIndicator == 2)) {
                bitNumber = slot + 16;
            } else {
                bitNumber = slot;
            }
            // Indication and bit number depend on imageVersionIndicator and updateBankIndicator at
            // the time of this call, so parse must come first.
            imageVersionInfos.add(new ImageVersionInfo(bitNumber, indication, version));
        }
    }

    /**
     * @return one entry per slot the device reported a version for
     */
    public List<ImageVersionInfo> getImageVersionInfos() {
        // Returns the list itself, not a copy; the next setImageVersionValues clears it.
        return imageVersionInfos;
    }

    /**
     * @return the entries whose indication is not 3 (not present)
     */
    public List<ImageVersionInfo> getExistImageVersionInfos() {
        // Builds a new list on every call; changing it does not touch the stored entries.
        List<ImageVersionInfo> infos = new ArrayList<>();
        for (ImageVersionInfo info : imageVersionInfos) {
            if (info.getIndication() != ImageVersionInfo.INDICATION_NOT_EXIST) {
                infos.add(info);
            }
        }
        return infos;
    }

    public boolean isDisSupported() {
        return disSupported;
    }

    public int getVendorId() {
        return vendorId;
    }

    public int getProductId() {
        return productId;
    }

    /**
     * the Device Information Service's PnP ID was read
     */
    public void setPnpId(int vendorId, int productId) {
        // DIS support is only reported once this has been called.
        this.disSupported = true;
        this.vendorId = vendorId;
        this.productId = productId;
    }

    public boolean isBasSupported() {
        return basSupported;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    /**
     * the Battery Service's level (percent) was read
     */
    public void setBatteryLevel(int batteryLevel) {
        // BAS support is only reported once a level has been set.
        this.basSupported = true;
        this.batteryLevel = batteryLevel;
    }

    /**
     * @return raw values kept for the debug view; add to this list to show more
     */
    public List<CharacteristicInfo> getDebugCharacteristicInfos() {
        return debugCharacteristicInfos;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "OtaDeviceInfo{icType=%d, otaVersion=%d, mode=0x%02X, updateMechanism=%d, "
                        + "aes=%b(mode %d), bufferCheck=%b, maxBufferchecksize=%d, otaTempBufferSize=%d, "
                        + "bankEnabled=%b, appFreeBank=%d, patchFreeBank=%d, imageVersionIndicator=0x%08X, "
                        + "updateBankIndicator=%d, mac=%s, patchVersion=0x%08X, appVersion=0x%08X, "
                        + "patchExtensionVersion=0x%08X, imageVersions=%s}",
                icType, otaVersion, mode, updateMechanism, aesEncryptEnabled, aesEncryptMode, bufferCheckEnabled,
                maxBufferchecksize, otaTempBufferSize, bankEnabled, appFreeBank, patchFreeBank,
                imageVersionIndicator, updateBankIndicator, DataConverter.bytes2Hex(deviceMac),
                patchVersion, appVersion, patchExtensionVersion, imageVersionInfos);
    }
}
