/*
 * Tests BinFactory on firmware files that DfuFileBuilder writes into a temporary folder. Covered
 * cases are single images of ic types 3, 4 and 5, packs whose sub files are kept or dropped by an
 * indicator mask or the device's free bank, version checks, ic mismatches, and the error numbers
 * for bad paths and files. device() builds an OtaDeviceInfo from DfuFileBuilder's device-info
 * bytes. payload() reads a stream to its end and checks nothing is left. A last test pins CRC16 to
 * a known check value.
 */
package com.realsil.sdk.dfu.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.realsil.sdk.dfu.DfuException;
import com.realsil.sdk.dfu.algorithm.CRC16;
import com.realsil.sdk.dfu.model.BinInfo;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BinFactoryTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Flags 0x0C set bits 2 and 3, which are buffer check and bank enabled in DfuFileBuilder's
     * layout. Only ic type, OTA version, app free bank and the image-version indicator vary
     * between tests.
     */
    private static OtaDeviceInfo device(int icType, int otaVersion, int appFreeBank, int indicator) {
        OtaDeviceInfo info = new OtaDeviceInfo(2);
        info.parse(DfuFileBuilder.deviceInfo(icType, otaVersion, 0x0C, 1, 0x800, 8, appFreeBank, 0, indicator, 0, 0));
        return info;
    }

    private String file(String name, byte[] content) throws Exception {
        return DfuFileBuilder.write(tmp.getRoot(), name, content).getPath();
    }

    /**
     * getImageSize is expected to count the payload only, without the 12-byte header, and a single
     * read is expected to return all of it; any later read returns -1.
     */
    private static byte[] payload(BaseBinInputStream stream) throws Exception {
        byte[] b = new byte[stream.getImageSize()];
        assertEquals(b.length, stream.read(b, b.length));
        assertEquals(0, stream.remainSizeInBytes());
        assertEquals(-1, stream.read(new byte[4]));
        return b;
    }

    @Test
    public void singleImageOfEachIcFamilyIsLoadedAndAccepted() throws Exception {
        int[] icTypes = {3, 4, 5};
        // Parser classes in the same order as icTypes: 3 is read by Bee1, 4 by Bbpro and 5 by
        // Bee2.
        Class<?>[] parsers = {BinInputStreamBee1.class, BinInputStreamBbpro.class, BinInputStreamBee2.class};
        for (int i = 0; i < icTypes.length; i++) {
            // binId 768 (0x0300), version 0x20 + i, and 100 payload bytes after the 12-byte
            // header.
            byte[] image = DfuFileBuilder.image(icTypes[i], 0, 768, 0x20 + i, 100);
            String path = file("single" + i + ".bin", image);
            OtaDeviceInfo info = device(icTypes[i], 0, 0, 0);

            // true turns on the version check, which versionCheckRefusesAnOlderImage shows
            // refusing older images; these images are expected to pass it.
            BinInfo binInfo = BinFactory.loadImageBinInfo(path, info, true);

            assertFalse(binInfo.isPackFile);
            assertEquals(icTypes[i], binInfo.icType);
            assertEquals(0x20 + i, binInfo.version);
            assertEquals(1, binInfo.supportBinInputStreams.size());
            BaseBinInputStream stream = binInfo.supportBinInputStreams.get(0);
            assertEquals(parsers[i], stream.getClass());
            assertEquals(stream.imageVersion, stream.getImageVersion());
            assertEquals(768, stream.getImageId());
            // The header buffer holds the image's first 12 bytes, and payload() returns the rest.
            assertArrayEquals(Arrays.copyOf(image, 12), stream.getHeaderBuf());
            assertArrayEquals(Arrays.copyOfRange(image, 12, image.length), payload(stream));
            stream.close();
            assertEquals(ImageValidateManager.OK, ImageValidateManager.check(info, binInfo));
        }
    }

    @Test
    public void packSubFilesAreReadAndFilteredByIndicatorAndBank() throws Exception {
        byte[] patch = DfuFileBuilder.image(4, 0, 512, 7, 50);
        byte[] app = DfuFileBuilder.image(4, 0, 768, 9, 70);
        // Bit number 4 goes with the patch (binId 512) and 5 with the app (768). The table is 8 +
        // 16 * 2 = 40 bytes, so the sub files start at offsets 40 and 40 + 62 = 102, with sizes in
        // bytes for ic 4.
        String path = file("pack.bin", DfuFileBuilder.pack(4, new int[]{4, 5}, new byte[][]{patch, app}));
        OtaDeviceInfo info = device(4, 0, 0, 0);

        BinInfo binInfo = BinFactory.loadImageBinInfo(path, info, false);
        assertTrue(binInfo.isPackFile);
        assertEquals(4, binInfo.icType);
        assertEquals(2, binInfo.subFileInfos.size());
        assertEquals(2, binInfo.supportBinInputStreams.size());
        // supportBinInputStreams keeps the table's order, so index 1 is the app.
        assertArrayEquals(Arrays.copyOfRange(app, 12, app.length), payload(binInfo.supportBinInputStreams.get(1)));
        assertEquals(ImageValidateManager.OK, ImageValidateManager.check(info, binInfo));

        // Mask 1 << 5 = 32 selects only the sub file with bit number 5, which is the app.
        List<BaseBinInputStream> kept = BinFactory.loadImageBinFile(path, 1 << 5, info, false);
        assertEquals(1, kept.size());
        assertEquals(768, kept.get(0).getBinId());
        assertArrayEquals(Arrays.copyOfRange(app, 12, app.length), payload(kept.get(0)));

        // bee1 pack: sizes in words, app bank images kept only for the device's free bank
        byte[] bank0 = DfuFileBuilder.image(3, 0, 768, 1, 33);
        byte[] bank1 = DfuFileBuilder.image(3, 0, 768, 2, 41);
        // For ic 3, bank0 is 45 bytes padded to 48 (12 words) and bank1 is 53 bytes padded to 56
        // (14 words), placed at offsets 40 and 88.
        String bee1 = file("bee1.bin", DfuFileBuilder.pack(3, new int[]{1, 2}, new byte[][]{bank0, bank1}));
        // With appFreeBank 1, both sub files are parsed, but only the one with bit number 2
        // (bank1, version 2) is supported.
        BinInfo bee1Info = BinFactory.loadImageBinInfo(bee1, device(3, 0, 1, 0), false);
        assertEquals(2, bee1Info.mBinInputStreams.size());
        assertEquals(1, bee1Info.supportBinInputStreams.size());
        assertEquals(2, bee1Info.supportBinInputStreams.get(0).getImageVersion());
        // The payload is bank1's 41 bytes after its header, without the 3 padding bytes, since
        // payload() also expects nothing left to read.
        assertArrayEquals(Arrays.copyOfRange(bank1, 12, bank1.length), payload(bee1Info.supportBinInputStreams.get(0)));
    }

    @Test
    public void versionCheckRefusesAnOlderImage() throws Exception {
        OtaDeviceInfo v0 = device(5, 0, 0, 0);
        // With app version 10, image version 9 is refused only when the check is on, while 11
        // passes it.
        v0.setAppVersion(10);
        String older = file("older.bin", DfuFileBuilder.image(5, 0, 768, 9, 20));
        String newer = file("newer.bin", DfuFileBuilder.image(5, 0, 768, 11, 20));
        assertEquals(0, BinFactory.loadImageBinInfo(older, v0, true).supportBinInputStreams.size());
        assertEquals(1, BinFactory.loadImageBinInfo(older, v0, false).supportBinInputStreams.size());
        assertEquals(1, BinFactory.loadImageBinInfo(newer, v0, true).supportBinInputStreams.size());

        // OTA v1: slot 5 present in a single bank (indication 2), device app major 3 (format 5: bits 31..21)
        OtaDeviceInfo v1 = device(5, 1, 0, 2 << 10);
        // Each slot takes 2 bits of the indicator, so 2 << 10 gives slot 5 indication 2 and every
        // other slot 0. The six values fill slots 0 to 5, with 3 << 21 in slot 5.
        v1.setImageVersionValues(DfuFileBuilder.imageVersions(0, 0, 0, 0, 0, 3 << 21));
        assertEquals(5, v1.getImageVersionInfos().get(5).getBitNumber());
        byte[] oldApp = DfuFileBuilder.image(5, 0, 768, 2, 20);
        byte[] newApp = DfuFileBuilder.image(5, 0, 768, 4, 20);
        String oldPack = file("oldpack.bin", DfuFileBuilder.pack(5, new int[]{5}, new byte[][]{oldApp}));
        String newPack = file("newpack.bin", DfuFileBuilder.pack(5, new int[]{5}, new byte[][]{newApp}));
        // With the check on, the test expects app version 2 to be refused and 4 to be accepted
        // against the device's major 3.
        assertEquals(0, BinFactory.loadImageBinInfo(oldPack, v1, true).supportBinInputStreams.size());
        assertEquals(1, BinFactory.loadImageBinInfo(newPack, v1, true).supportBinInputStreams.size());
    }

    @Test
    public void aFileForAnotherIcIsRefused() throws Exception {
        String bbproImage = file("bbpro.bin", DfuFileBuilder.image(4, 0, 768, 1, 20));
        String bbproPack = file("bbpropack.bin",
                DfuFileBuilder.pack(4, new int[]{5}, new byte[][]{DfuFileBuilder.image(4, 0, 768, 1, 20)}));
        OtaDeviceInfo bee2 = device(5, 0, 0, 0);
        // Both the single image and the pack for ic 4 are expected to fail on an ic 5 device with
        // error number 4102.
        for (String path : new String[]{bbproImage, bbproPack}) {
            try {
                BinFactory.loadImageBinInfo(path, bee2, false);
                fail("ic conflict expected for " + path);
            } catch (DfuException e) {
                assertEquals(4102, e.getErrorNumber());
            }
        }
        // loaded without device info, the file is refused by the validation
        BinInfo binInfo = BinFactory.loadImageBinInfo(bbproImage, null, false);
        assertEquals(4, binInfo.icType);
        // check compares the loaded ic type 4 with the device's: an ic 5 device gives
        // ERROR_IC_NOT_MATCH, and an ic 4 device gives OK.
        assertEquals(ImageValidateManager.ERROR_IC_NOT_MATCH, ImageValidateManager.check(bee2, binInfo));
        assertEquals(ImageValidateManager.OK, ImageValidateManager.check(device(4, 0, 0, 0), binInfo));
    }

    @Test
    public void pathSuffixMissingAndUnusableFilesGiveTheirCodes() throws Exception {
        File missing = new File(tmp.getRoot(), "missing.bin");
        // 25 bytes: the 12-byte header declares 20 payload bytes, but only 13 follow.
        byte[] truncated = Arrays.copyOf(DfuFileBuilder.image(5, 0, 768, 1, 20), 25);
        String[] paths = {"", file("image.txt", DfuFileBuilder.image(5, 0, 768, 1, 20)), missing.getPath(),
                file("short.bin", new byte[5]), file("truncated.bin", truncated)};
        // Codes in the order of paths: empty path, .txt suffix, missing file, 5-byte file,
        // truncated image.
        int[] codes = {4098, 4099, 4100, 4097, 4097};
        for (int i = 0; i < paths.length; i++) {
            try {
                BinFactory.loadImageBinInfo(paths[i], device(5, 0, 0, 0), false);
                fail("expected " + codes[i]);
            } catch (DfuException e) {
                assertEquals(codes[i], e.getErrorNumber());
            }
        }
    }

    @Test
    public void crc16IsCcittFalse() {
        byte[] check = "123456789".getBytes(StandardCharsets.US_ASCII);
        // 0x29B1 is the standard CRC-16/CCITT-FALSE check value for the nine ASCII digits,
        // computed here from offset 0 over the whole array.
        assertEquals(0x29B1, CRC16.calcCrc16(check, 0, check.length));
    }
}
