/*
 * Tests OtaDeviceInfo parsing device-info bytes from an offset inside a longer reply and deriving
 * image-version slots from its indicator. It also tests DfuProgressInfo counting bytes and files
 * across a two-image run.
 */
package com.realsil.sdk.dfu.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.realsil.sdk.dfu.image.DfuFileBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OtaDeviceInfoTest {

    @Test
    public void deviceInfoReplyIsParsedFromItsOffsetWithImageVersionSlots() {
        // Flags 0x05 set bit 0 (AES on) and bit 2 (buffer check) and leave the AES mode and bank
        // bits clear. Indicator 0x3D is 00 11 11 01 in 2-bit slots, from slot 3 down to slot 0.
        byte[] info = DfuFileBuilder.deviceInfo(9, 1, 0x05, 3, 0x1234, 8, 1, 0, 0x0000003D, 2, 0x10);
        // Three prefix bytes come before the info, so parsing has to start at offset 3.
        byte[] reply = new byte[3 + info.length];
        reply[0] = 0x10;
        reply[1] = 0x0D;
        reply[2] = 0x01;
        System.arraycopy(info, 0, reply, 3, info.length);

        OtaDeviceInfo device = new OtaDeviceInfo(2);
        device.parse(reply, 3);
        assertEquals(9, device.icType);
        assertEquals(1, device.otaVersion);
        assertTrue(device.isAesEncryptEnabled());
        assertEquals(0, device.getAesEncryptMode());
        assertTrue(device.isBufferCheckEnabled());
        assertFalse(device.bankEnabled);
        assertEquals(3, device.getUpdateMechanism());
        assertEquals(0x1234, device.maxBufferchecksize);
        assertEquals(8, device.otaTempBufferSize);
        assertEquals(2, device.updateBankIndicator);
        assertEquals(0x10, device.mode);

        // slots 0..2: indications 1, 3, 3; slot 3: 0 -> bank 1 by updateBankIndicator 2
        device.setImageVersionValues(DfuFileBuilder.imageVersions(11, 22, 33, 44));
        assertEquals(4, device.getImageVersionInfos().size());
        // Four values give four slots. Slot 0 has bit number 16, and slot 3 has 16 + 3 = 19 with
        // value 44. Only two slots count as existing.
        assertEquals(16, device.getImageVersionInfos().get(0).getBitNumber());
        assertEquals(2, device.getExistImageVersionInfos().size());
        assertEquals(19, device.getExistImageVersionInfos().get(1).getBitNumber());
        assertEquals(44, device.getExistImageVersionInfos().get(1).getVersion());
    }

    @Test
    public void sendOverAdvancesTheFileIndexUntilTheLastImage() {
        DfuProgressInfo progress = new DfuProgressInfo();
        progress.setMaxFileCount(2);
        // An image of 100 bytes: after 60 are sent, 40 remain and progress reads 60.
        progress.initialize(768, 1, 100, false);
        progress.addBytesSent(60);
        assertEquals(40, progress.getRemainSizeInBytes());
        assertEquals(60, progress.getProgress());
        // sendOver moves to file index 1. With a maximum of two files, the second sendOver then
        // reports the last image.
        progress.sendOver();
        assertEquals(1, progress.getCurrentFileIndex());
        assertFalse(progress.isLastImageFile());
        progress.initialize(512, 1, 50, false);
        progress.sendOver();
        assertTrue(progress.isLastImageFile());
    }
}
