/*
 * Turns a firmware image file on disk into parser streams of type BaseBinInputStream for the
 * upgrade process. A file that MergeFileManager recognises as a pack is split into its sub files.
 * Those sub files are filtered by the caller's file indicator bits, by the device's free app bank
 * and by a version check. Any other file is opened whole through openInputStream, with the parser
 * chosen by ic type. The version checks compare each image with the versions the device reports,
 * and for OTA version 1 and above they hand the actual number comparison to checkVersion. Every
 * loader validates the path, suffix and existence before opening anything, and closes the pack
 * manager once the sub file streams have been taken from it.
 */
package com.realsil.sdk.dfu.image;

import android.text.TextUtils;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.core.utility.FileUtils;
import com.realsil.sdk.dfu.DfuConstants;
import com.realsil.sdk.dfu.DfuException;
import com.realsil.sdk.dfu.model.BinInfo;
import com.realsil.sdk.dfu.model.ImageVersionInfo;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;
import com.realsil.sdk.dfu.utils.DfuUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Holds no state of its own beyond the suffix constant; every member is static except
 * getImageVersion, so callers use the class directly rather than through an instance.
 */
public class BinFactory {
    /**
     * Compared case-insensitively with FileUtils.getSuffix in each loader, so both lower and upper
     * case forms of the suffix pass; any other suffix raises ERROR_INVALID_SUFFIX before the file
     * is opened.
     */
    public static final String FILE_SUFFIX = "BIN";

    /**
     * open an image input stream for the given ic type
     *
     * @return null if the ic type is not supported
     */
    public static BaseBinInputStream openInputStream(int icType, String filePath) throws IOException {
        // Parser choice by ic type: any value up to 3, negatives included, gets
        // BinInputStreamBee1; 4, 6, 7 and 8 get BinInputStreamBbpro; 5 and 9 get
        // BinInputStreamBee2. Any other value, for example 10, matches no branch and ends with
        // null. A file that cannot be opened throws IOException straight to the caller.
        ZLogger.v(String.format(Locale.US, "filePath=%s, icType=%d",
                filePath, icType));
        BaseBinInputStream inputStream = null;
        // Opened before the try block, so a failure to open propagates without any close attempt.
        // Once a parser wraps this stream, the returned parser owns it and the caller must close
        // the parser, not this stream.
        InputStream sourceInputStream = new FileInputStream(filePath);
        try {
        if (icType <= 3) {
            inputStream = new BinInputStreamBee1(sourceInputStream);
        } else {
            if (icType == 4) {
                inputStream = new BinInputStreamBbpro(sourceInputStream);
            } else if (icType == 6) {
                inputStream = new BinInputStreamBbpro(sourceInputStream);
            } else if (icType == 7) {
                inputStream = new BinInputStreamBbpro(sourceInputStream);
            } else if (icType == 8) {
                inputStream = new BinInputStreamBbpro(sourceInputStream);
            } else if (icType == 5) {
                inputStream = new BinInputStreamBee2(sourceInputStream);
            } else if (icType == 9) {
                inputStream = new BinInputStreamBee2(sourceInputStream);
            }
        }
        } finally {
            // the file is closed when no parser took it over
            if (inputStream == null) {
                // This close also runs when a parser constructor throws, because inputStream is
                // still null at that point; the exception still propagates after the file is
                // closed.
                sourceInputStream.close();
            }
        }
        // Null here means the ic type matched no parser branch; the underlying file has already
        // been closed in that case.
        return inputStream;
    }

    /**
     * open an image input stream starting at the given offset
     *
     * @return null if the ic type is not supported or the file cannot be opened
     */
    public static BaseBinInputStream openInputStream(String filePath, int imageOffset, int icType) {
        // Works like the overload above, but moves past imageOffset bytes of the file before the
        // parser reads. It also catches IOException and reports it as a null result instead of
        // throwing.
        try {
            ZLogger.v(String.format(Locale.US, "filePath=%s, startAddr=%d, icType=%d",
                    filePath, imageOffset, icType));
            BaseBinInputStream inputStream = null;
            InputStream sourceInputStream = new FileInputStream(filePath);
            try {
            // The parser starts reading at the position left after this skip, so an offset of 0
            // starts it at the first byte of the file.
            sourceInputStream.skip(imageOffset);
            if (icType <= 3) {
                inputStream = new BinInputStreamBee1(sourceInputStream);
            } else {
                if (icType == 4) {
                    inputStream = new BinInputStreamBbpro(sourceInputStream);
                } else if (icType == 6) {
                    inputStream = new BinInputStreamBbpro(sourceInputStream);
                } else if (icType == 7) {
                    inputStream = new BinInputStreamBbpro(sourceInputStream);
                } else if (icType == 8) {
                    inputStream = new BinInputStreamBbpro(sourceInputStream);
                } else if (icType == 5) {
                    inputStream = new BinInputStreamBee2(sourceInputStream);
                } else if (icType == 9) {
                    inputStream = new BinInputStreamBee2(sourceInputStream);
                }
            }
            } finally {
                if (inputStream == null) {
                    // Closes the raw file when no parser took it over, whether because the ic type
                    // is unsupported or because skip or a parser constructor threw before the
                    // assignment.
                    sourceInputStream.close();
                }
            }
            return inputStream;
        } catch (IOException e) {
            // Every IOException from opening, skipping or parsing ends here. The caller then sees
            // null, exactly as for an unsupported ic type, and cannot tell the two cases apart.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * @param versionCheckEnable Version Check
     */
    public static List<BaseBinInputStream> loadImageBinFile(String filePath, int fileIndicator,
                                                            OtaDeviceInfo otaDeviceInfo, boolean versionCheckEnable) throws DfuException {
        // Runs three checks in fixed order, each throwing a DfuException with its own code: empty
        // path, wrong suffix, missing file. No stream is opened until all three pass.
        if (TextUtils.isEmpty(filePath)) {
            throw new DfuException("laod image file error", DfuConstants.ERROR_EMPTY_PATH);
        }

        if (!FILE_SUFFIX.equalsIgnoreCase(FileUtils.getSuffix(filePath))) {
            throw new DfuException("the file suffix is not right", DfuConstants.ERROR_INVALID_SUFFIX);
        }

        File inputFile = new File(filePath);
        if (!inputFile.exists()) {
            throw new DfuException("image file not exist", DfuConstants.ERROR_FILE_NOT_EXIST);
        }

        ZLogger.v(String.format(Locale.US, "fileIndicator=0x%08X, filePath=%s, versionCheckEnabled=%b"
                , fileIndicator, filePath, versionCheckEnable));
        // Without device info these defaults apply, so a pack file takes the otaVersion 0 path and
        // a single image is opened with the parser for ic type 3. otaVersion only changes from 0
        // when otaDeviceInfo is non-null, so the version 1 and 2 branches below run only with
        // device info.
        int otaVersion = 0;
        int icType = 3;
        if (otaDeviceInfo != null) {
            otaVersion = otaDeviceInfo.otaVersion;
            icType = otaDeviceInfo.icType;
        }
        ZLogger.v(String.format(Locale.US, "device >> otaVersion=%d, icType=0x%02X",
                otaVersion, icType));
        List<BaseBinInputStream> mBinInputStreams = new ArrayList<>();
        // A non-null manager means the file was read as a pack of sub files; a null result sends
        // the file down the single-image branch at the end.
        MergeFileManager manager = MergeFileManager.getMergeFileManager(filePath);
        if (manager != null) {
            /**
             * pack file format
             */
            if (otaVersion == 0) {
                List<SubFileInfo> infos = manager.getSubFileArrayList();
                if (infos != null && infos.size() > 0) {
                    SubFileInfo sourceInfo;
                    BaseBinInputStream sourceBinInputStream;
                    for (int i = 0; i < infos.size(); i++) {
                        sourceInfo = infos.get(i);
                        // Each sub file is handled in the order the manager lists it. A sub file
                        // whose bit number is not enabled in fileIndicator is skipped before any
                        // parser is created for it.
                        final int bitNumber = sourceInfo.bitNumber;
                        /**
                         * Image File Indicator Filter
                         */
                        if (!BinIndicator.isIndicatorEnabled(fileIndicator, bitNumber)) {
                            ZLogger.v("image file disable: bitNumber=" + bitNumber);
                            continue;
                        }
                        // The parser is chosen by the ic type recorded in the pack, not by the
                        // device's ic type; a null result means no parser fits, and the sub file
                        // is dropped.
                        sourceBinInputStream = sourceInfo.getBinInputStream(manager.getIcType());
                        if (sourceBinInputStream != null) {
                            boolean validate = true;
                            /**
                             * bee1: skip the sub file that does not match the device's free app bank
                             */
                            if (manager.getIcType() <= 3) {
                                // Example with device info: appFreeBank 0 keeps bit 1 and drops
                                // bit 2, while appFreeBank 1 drops bit 1 and keeps bit 2. Any
                                // other appFreeBank value drops both. Without device info both are
                                // kept, and other bit numbers are not touched by this rule.
                                if (bitNumber == 1) {
                                    if (otaDeviceInfo != null && otaDeviceInfo.appFreeBank != 0) {
                                        ZLogger.d("ignore subfile, appFreeBank=" + otaDeviceInfo.appFreeBank);
                                        validate = false;
                                    }
                                } else if (bitNumber == 2) {
                                    if (otaDeviceInfo != null && otaDeviceInfo.appFreeBank != 1) {
                                        ZLogger.d("ignore subfile, appFreeBank=" + otaDeviceInfo.appFreeBank);
                                        validate = false;
                                    }
                                }
                            }
                            if (validate) {
                                /**
                                 * Check Image File Version
                                 */
                                if (!versionCheckEnable || checkVersionByBitNumber(bitNumber, sourceBinInputStream, otaDeviceInfo)) {
                                    // With versionCheckEnable false, every sub file that survived
                                    // the indicator and bank filters is added. Otherwise
                                    // checkVersionByBitNumber must return true for it.
                                    mBinInputStreams.add(sourceBinInputStream);
                                }
                            }
                        }
                    }
                }
            } else if (otaVersion == 1) {
                // With device info, the list is not walked. Instead each of the 16 image slots is
                // mapped to one bit number, so at most one of the two bank copies (i or i + 16) is
                // taken per slot.
                if (otaDeviceInfo != null) {
                    /**
                     * 16 images, 2 indicator bits each
                     */
                    for (int i = 0; i < 16; i++) {
                        final int bitNumber;
                        /**
                         * the image's indicator bits and the bank indicator select the bit number
                         */
                        int value = (otaDeviceInfo.imageVersionIndicator >> (i * 2)) & 0x03;
                        // Worked example with imageVersionIndicator 0x6: slot 0 reads value 2 and
                        // takes bit 0; slot 1 reads value 1 and takes bit 17. Slot 2 reads value 0
                        // and takes bit 18 when updateBankIndicator is 2, otherwise bit 2. Value 3
                        // behaves like 2.
                        if (value == 0) {
                            if (otaDeviceInfo.updateBankIndicator == 2) {
                                bitNumber = i + 16;
                            } else {
                                bitNumber = i;
                            }
                        } else if (value == 1) {
                            bitNumber = i + 16;
                        } else {
                            bitNumber = i;
                        }
                        /**
                         * Image File Indicator Filter
                         */
                        if (!BinIndicator.isIndicatorEnabled(fileIndicator, bitNumber)) {
                            // The filter applies to the chosen bit number, so disabling bit 17 in
                            // fileIndicator drops slot 1 even if bit 1 is enabled.
                            ZLogger.v("image file disable: bitNumber=" + bitNumber);
                            continue;
                        }
                        // Looks the image up by its bit number. A null result means the pack has
                        // no image for that bank copy, and the slot contributes nothing.
                        BaseBinInputStream sourceBinInputStream = manager.getBinInputStreamByType(bitNumber);
                        if (sourceBinInputStream != null) {
                            /**
                             * Check Image File Version
                             */
                            if (!versionCheckEnable
                                    || checkVersionByBitNumber(bitNumber, sourceBinInputStream, otaDeviceInfo)) {
                                // Each added stream passed the indicator filter and, when
                                // versionCheckEnable is set, the version check by bit number.
                                mBinInputStreams.add(sourceBinInputStream);
                            }
                        }
                    }
                } else {
                    List<SubFileInfo> infos = manager.getSubFileArrayList();
                    if (infos != null && infos.size() > 0) {
                        SubFileInfo sourceInfo;
                        BaseBinInputStream sourceBinInputStream;
                        for (int i = 0; i < infos.size(); i++) {
                            sourceInfo = infos.get(i);
                            final int bitNumber = sourceInfo.bitNumber;
                            /**
                             * Image File Indicator Filter
                             */
                            if (!BinIndicator.isIndicatorEnabled(fileIndicator, bitNumber)) {
                                ZLogger.v("image file disable: bitNumber=" + bitNumber);
                                continue;
                            }
                            sourceBinInputStream = sourceInfo.getBinInputStream(manager.getIcType());
                            if (sourceBinInputStream != null) {
                                /**
                                 * Check Image File Version
                                 */
                                if (!versionCheckEnable || checkVersionByBitNumber(bitNumber, sourceBinInputStream, otaDeviceInfo)) {
                                    mBinInputStreams.add(sourceBinInputStream);
                                }
                            }
                        }
                    }
                }
            } else if (otaVersion == 2) {
                // The version 2 path applies only the indicator filter; no bank rule and no
                // version check run here, whatever versionCheckEnable says.
                List<SubFileInfo> infos = manager.getSubFileArrayList();
                if (infos != null && infos.size() > 0) {
                    SubFileInfo sourceInfo;
                    BaseBinInputStream sourceBinInputStream;
                    for (int i = 0; i < infos.size(); i++) {
                        sourceInfo = infos.get(i);
                        final int bitNumber = sourceInfo.bitNumber;
                        /**
                         * Image File Indicator Filter
                         */
                        if (!BinIndicator.isIndicatorEnabled(fileIndicator, bitNumber)) {
                            ZLogger.v("image file disable: bitNumber=" + bitNumber);
                            continue;
                        }
                        sourceBinInputStream = sourceInfo.getBinInputStream(manager.getIcType());
                        if (sourceBinInputStream != null) {
                            // Streams are added in the manager's list order, which is the order
                            // the caller receives them.
                            mBinInputStreams.add(sourceBinInputStream);
                        }
                    }
                }
            }

            try {
                // Runs after all sub file streams have been taken, for every otaVersion value. An
                // otaVersion other than 0, 1 or 2 adds nothing, so the caller gets an empty list.
                // A failure to close is only logged.
                manager.close();
            } catch (IOException e) {
                e.printStackTrace();
                ZLogger.e(e.toString());
            }
        } else {
            try {
                // A single image is parsed with the device's ic type, or 3 without device info. An
                // IOException is printed and leaves the list empty rather than throwing.
                BaseBinInputStream sourceInputStream = openInputStream(icType, filePath);
                if (sourceInputStream != null) {
                    /**
                     * Check Image File Version
                     */
                    if (!versionCheckEnable || checkVersionBySubBinId(sourceInputStream, otaDeviceInfo)) {
                        mBinInputStreams.add(sourceInputStream);
                    } else {
                        // A single image that fails the version check is closed at once, so the
                        // caller never receives it and the list stays empty.
                        sourceInputStream.close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The result can be empty but is never null; the caller owns and must close every stream
        // in it.
        return mBinInputStreams;
    }


    /**
     * load images for OTA v0 style
     */
    public static List<BaseBinInputStream> loadImages(String filePath, int fileIndicator)
            throws DfuException {
        // Passes ic type 3, so a single, non-pack file is parsed as that type.
        return loadImages(filePath, fileIndicator, 3);
    }

    /**
     * Loads images without any device info: after the same three path checks it applies only the
     * fileIndicator filter, with no bank rule and no version check. The icType argument matters
     * only for a single image, since pack sub files use the pack's own ic type.
     */
    public static List<BaseBinInputStream> loadImages(String filePath, int fileIndicator, int icType)
            throws DfuException {
        if (TextUtils.isEmpty(filePath)) {
            throw new DfuException("laod image file error", DfuConstants.ERROR_EMPTY_PATH);
        }

        if (!FILE_SUFFIX.equalsIgnoreCase(FileUtils.getSuffix(filePath))) {
            throw new DfuException("the file suffix is not right", DfuConstants.ERROR_INVALID_SUFFIX);
        }

        File inputFile = new File(filePath);
        if (!inputFile.exists()) {
            throw new DfuException("image file not exist", DfuConstants.ERROR_FILE_NOT_EXIST);
        }
        List<BaseBinInputStream> mBinInputStreams = new ArrayList<>();
        // Fixed at 0 and used only in the log line below; it steers no branch in this method.
        int otaVersion = 0;

        ZLogger.v(String.format(Locale.US, "fileIndicator=0x%08X, filePath=%s\n" +
                        ">> otaVersion=%d, icType=0x%02X", fileIndicator, filePath,
                otaVersion, icType));

        MergeFileManager manager = MergeFileManager.getMergeFileManager(filePath);
        if (manager != null) {
            /**
             * pack file format
             */
            List<SubFileInfo> infos = manager.getSubFileArrayList();
            if (infos != null && infos.size() > 0) {
                SubFileInfo sourceInfo;
                BaseBinInputStream sourceBinInputStream;
                for (int i = 0; i < infos.size(); i++) {
                    sourceInfo = infos.get(i);
                    final int bitNumber = sourceInfo.bitNumber;
                    /**
                     * Image File Indicator Filter
                     */
                    if (!BinIndicator.isIndicatorEnabled(fileIndicator, bitNumber)) {
                        ZLogger.v("image file disable: bitNumber=" + bitNumber);
                        continue;
                    }
                    // As in loadImageBinFile, the parser is chosen by the ic type stored in the
                    // pack; a sub file with no fitting parser is left out.
                    sourceBinInputStream = sourceInfo.getBinInputStream(manager.getIcType());
                    if (sourceBinInputStream != null) {
                        mBinInputStreams.add(sourceBinInputStream);
                    }
                }
            }
            try {
                // Closed after the loop; a close failure is logged, and the collected streams are
                // still returned.
                manager.close();
            } catch (IOException e) {
                e.printStackTrace();
                ZLogger.e(e.toString());
            }
        } else {
            try {
                // An unsupported ic type gives null and an empty list; an IOException is printed
                // and also gives an empty list.
                BaseBinInputStream sourceInputStream = openInputStream(icType, filePath);
                if (sourceInputStream != null) {
                    mBinInputStreams.add(sourceInputStream);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return mBinInputStreams;
    }

    /**
     * @param binFilePath   bin file path
     * @param otaDeviceInfo remote device info
     * @param versionCheck  version check
     */
    public static BinInfo loadImageBinInfo(String binFilePath, OtaDeviceInfo otaDeviceInfo, boolean versionCheck) throws DfuException {
        // Passes ic type 3, which is replaced by the device's ic type whenever otaDeviceInfo is
        // non-null.
        return loadImageBinInfo(binFilePath, 3, otaDeviceInfo, versionCheck);
    }

    /**
     * @param versionCheck  version check
     */
    public static BinInfo loadImageBinInfo(String binFilePath, int icType, OtaDeviceInfo otaDeviceInfo, boolean versionCheck)
            throws DfuException {
        // Same three checks and error codes as the other loaders, in the same order, but with
        // shorter messages.
        if (TextUtils.isEmpty(binFilePath)) {
            throw new DfuException("invalid path", DfuConstants.ERROR_EMPTY_PATH);
        }

        if (!FILE_SUFFIX.equalsIgnoreCase(FileUtils.getSuffix(binFilePath))) {
            throw new DfuException("invalid suffix", DfuConstants.ERROR_INVALID_SUFFIX);
        }

        File inputFile = new File(binFilePath);
        if (!inputFile.exists()) {
            throw new DfuException("image file not exist", DfuConstants.ERROR_FILE_NOT_EXIST);
        }

        ZLogger.v(String.format(Locale.US, "filePath=%s, versionCheckEnabled=%b"
                , binFilePath, versionCheck));
        int otaVersion = 0;
        if (otaDeviceInfo != null) {
            otaVersion = otaDeviceInfo.otaVersion;
            // With device info the caller's icType argument is discarded. From here on icType is
            // the device's ic type, which the ic conflict checks below rely on.
            icType = otaDeviceInfo.icType;
        }
        ZLogger.v(String.format(Locale.US, "device >> otaVersion=%d, icType=0x%02X",
                otaVersion, icType));

        BinInfo binInfo = new BinInfo();
        binInfo.path = inputFile.getPath();
        binInfo.fileName = inputFile.getName();
        // Path, name and size come from the File before any parsing, so they are filled in even
        // when no image parses.
        binInfo.fileSize = inputFile.length();

        // Three result lists: mBinInputStreams holds every image that got a parser,
        // mSupportBinInputStreams those that also passed the bank and version filters, and
        // mSupportSubFileInfos the SubFileInfo of each supported pack image, kept in the same
        // order as the supported streams.
        List<SubFileInfo> mSupportSubFileInfos = new ArrayList<>();
        List<BaseBinInputStream> mBinInputStreams = new ArrayList<>();
        List<BaseBinInputStream> mSupportBinInputStreams = new ArrayList<>();
        MergeFileManager manager = MergeFileManager.getMergeFileManager(binFilePath);
        if (manager != null) {
            binInfo.isPackFile = true;
            // Narrowed to a byte; this stored value is what picks the parser for every sub file
            // below.
            binInfo.icType = (byte) manager.getIcType();
            // Holds the manager's full sub file list, unfiltered; the filtered subset goes to
            // supportSubFileInfos.
            binInfo.subFileInfos = manager.getSubFileArrayList();

            /**
             * check ic type, all bee1 variants (ic type <= 3) are treated as compatible
             */
            if (otaDeviceInfo != null) {
                // icType is the device's here
                if (manager.getIcType() <= 3) {
                    // Examples: a pack of ic type 2 on a device of ic type 3 passes, and a pack of
                    // 2 on a device of 5 throws. A pack of 6 on a device of 6 passes, and a pack
                    // of 6 on a device of 4 throws. Without device info no check runs.
                    if (icType > 3) {
                        throw new DfuException("ic conflict", DfuConstants.ERROR_IC_CONFLICT);
                    }
                } else {
                    if (manager.getIcType() != icType) {
                        throw new DfuException("ic conflict", DfuConstants.ERROR_IC_CONFLICT);
                    }
                }
            }
            /**
             * pack file format
             */
            if (otaVersion == 0) {
                // Unlike loadImageBinFile, this method applies no fileIndicator filter. Every sub
                // file that gets a parser lands in mBinInputStreams before any filtering.
                List<SubFileInfo> infos = manager.getSubFileArrayList();
                if (infos != null && infos.size() > 0) {
                    SubFileInfo sourceInfo;
                    BaseBinInputStream binInputStream;
                    boolean validate;
                    for (int i = 0; i < infos.size(); i++) {
                        sourceInfo = infos.get(i);
                        binInputStream = sourceInfo.getBinInputStream(binInfo.icType);
                        final int bitNumber = sourceInfo.bitNumber;
                        if (binInputStream != null) {
                            mBinInputStreams.add(binInputStream);
                            validate = true;
                            /**
                             * bee1: skip the sub file that does not match the device's free app bank
                             */
                            if (binInfo.icType <= 3) {
                                // Same bank rule as in loadImageBinFile: with device info, bit 1
                                // survives only when appFreeBank is 0, and bit 2 only when it is
                                // 1.
                                if (bitNumber == 1) {
                                    if (otaDeviceInfo != null && otaDeviceInfo.appFreeBank != 0) {
                                        ZLogger.d("ignore subfile, appFreeBank=" + otaDeviceInfo.appFreeBank);
                                        validate = false;
                                    }
                                } else if (bitNumber == 2) {
                                    if (otaDeviceInfo != null && otaDeviceInfo.appFreeBank != 1) {
                                        ZLogger.d("ignore subfile, appFreeBank=" + otaDeviceInfo.appFreeBank);
                                        validate = false;
                                    }
                                }
                            } else if (binInfo.icType == 4) {
                            } else {
                            }
                            // For pack ic types above 3 no bank rule applies, so validate stays
                            // true and only the version check can reject a sub file.
                            if (validate) {
                                /**
                                 * Check Image File Version
                                 */
                                if (!versionCheck || checkVersionByBitNumber(bitNumber, binInputStream, otaDeviceInfo)) {
                                    mSupportBinInputStreams.add(binInputStream);
                                    // The stream and its SubFileInfo are added together, which
                                    // keeps index i of both supported lists describing the same
                                    // image.
                                    mSupportSubFileInfos.add(sourceInfo);
                                }
                            }
                        }
                    }
                }
            } else if (otaVersion == 1) {
                if (otaDeviceInfo != null) {
                    /**
                     * 16 images, 2 indicator bits each
                     */
                    for (int i = 0; i < 16; i++) {
                        final int bitNumber;
                        /**
                         * the image's indicator bits and the bank indicator select the bit number
                         */
                        int value = (otaDeviceInfo.imageVersionIndicator >> (i * 2)) & 0x03;
                        // Same slot mapping as in loadImageBinFile: for example, value 0 with
                        // updateBankIndicator 2 picks bit i + 16, and value 0 otherwise picks bit
                        // i.
                        if (value == 0) {
                            if (otaDeviceInfo.updateBankIndicator == 2) {
                                bitNumber = i + 16;
                            } else {
                                bitNumber = i;
                            }
                        } else if (value == 1) {
                            bitNumber = i + 16;
                        } else {
                            bitNumber = i;
                        }

                        // Looked up by bit number; a missing sub file or a sub file with no parser
                        // leaves this slot out of all three lists.
                        SubFileInfo sourceInfo = manager.getSubFileByType(bitNumber);
                        BaseBinInputStream sourceBinInputStream = null;
                        if (sourceInfo != null) {
                            sourceBinInputStream = sourceInfo.getBinInputStream(binInfo.icType);
                        }
                        if (sourceBinInputStream != null) {
                            // Added before the version check, so an image the device already has
                            // newer still appears in mBinInputStreams, though not in the supported
                            // lists.
                            mBinInputStreams.add(sourceBinInputStream);
                            /**
                             * Check Image File Version
                             */
                            if (!versionCheck || checkVersionByBitNumber(bitNumber, sourceBinInputStream, otaDeviceInfo)) {
                                mSupportBinInputStreams.add(sourceBinInputStream);
                                mSupportSubFileInfos.add(sourceInfo);
                            }
                        }
                    }
                } else {
                    List<SubFileInfo> infos = manager.getSubFileArrayList();
                    if (infos != null && infos.size() > 0) {
                        SubFileInfo sourceInfo;
                        BaseBinInputStream binInputStream;
                        for (int i = 0; i < infos.size(); i++) {
                            sourceInfo = infos.get(i);
                            binInputStream = sourceInfo.getBinInputStream(binInfo.icType);
                            final int bitNumber = sourceInfo.bitNumber;
                            if (binInputStream != null) {
                                mBinInputStreams.add(binInputStream);
                                /**
                                 * Check Image File Version
                                 */
                                if (!versionCheck || checkVersionByBitNumber(bitNumber, binInputStream, otaDeviceInfo)) {
                                    mSupportBinInputStreams.add(binInputStream);
                                    mSupportSubFileInfos.add(sourceInfo);
                                }
                            }
                        }
                    }
                }
            } else if (otaVersion == 2) {
                // The version 2 path walks every sub file and, unlike the same branch in
                // loadImageBinFile, applies the version check when versionCheck is set.
                List<SubFileInfo> infos = manager.getSubFileArrayList();
                if (infos != null && infos.size() > 0) {
                    SubFileInfo sourceInfo;
                    BaseBinInputStream binInputStream;
                    for (int i = 0; i < infos.size(); i++) {
                        sourceInfo = infos.get(i);
                        binInputStream = sourceInfo.getBinInputStream(binInfo.icType);
                        final int bitNumber = sourceInfo.bitNumber;
                        if (binInputStream != null) {
                            mBinInputStreams.add(binInputStream);
                            /**
                             * Check Image File Version
                             */
                            if (!versionCheck || checkVersionByBitNumber(bitNumber, binInputStream, otaDeviceInfo)) {
                                mSupportBinInputStreams.add(binInputStream);
                                mSupportSubFileInfos.add(sourceInfo);
                            }
                        }
                    }
                }
            }

            try {
                // Closed once for every otaVersion; a close failure is only logged, and the
                // collected lists are still returned.
                manager.close();
            } catch (IOException e) {
                e.printStackTrace();
                ZLogger.e(e.toString());
            }
        } else {
            // Starts as the device's ic type, or the argument without device info; it is replaced
            // below by the ic type the parser reads from the file.
            binInfo.icType = (byte) icType;

            try {
                // The byte is widened back to int for parser selection; an unsupported value gives
                // null, which leaves every list empty and binInfo.version unset.
                BaseBinInputStream sourceInputStream = openInputStream(binInfo.icType, binFilePath);
                if (sourceInputStream != null) {
                    // The file's own ic type must suit the device's: all bee1 types (<= 3) go
                    // together, others must be equal.
                    if (otaDeviceInfo != null && (icType <= 3 ? sourceInputStream.getIcType() > 3
                            : sourceInputStream.getIcType() != icType)) {
                        // Examples: a device of ic type 3 with a file reporting 2 is accepted, and
                        // with a file reporting 5 it is rejected. A device of 6 with a file
                        // reporting 4 is rejected. The stream is closed before the exception
                        // leaves.
                        sourceInputStream.close();
                        throw new DfuException("ic conflict", DfuConstants.ERROR_IC_CONFLICT);
                    }
                    // Added to the full list even when the version check below rejects the image,
                    // so a rejected single image still shows up in mBinInputStreams.
                    mBinInputStreams.add(sourceInputStream);
                    /**
                     * Check Image File Version
                     */
                    if (!versionCheck || checkVersionBySubBinId(sourceInputStream, otaDeviceInfo)) {
                        mSupportBinInputStreams.add(sourceInputStream);
                    }
                    // Both values come from the parsed file, so the returned BinInfo describes the
                    // file rather than the device.
                    binInfo.icType = sourceInputStream.getIcType();
                    binInfo.version = sourceInputStream.getImageVersion();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Unlike loadImageBinFile, an IOException here becomes a DfuException with
                // ERROR_NO_IMAGE. The ic conflict exception is not an IOException and passes
                // through unchanged.
                throw new DfuException(e.getMessage(), DfuConstants.ERROR_NO_IMAGE);
            }
        }

        // Any of these lists can be empty; the caller owns every stream in mBinInputStreams and
        // must close them.
        binInfo.mBinInputStreams = mBinInputStreams;
        binInfo.supportBinInputStreams = mSupportBinInputStreams;
        binInfo.supportSubFileInfos = mSupportSubFileInfos;
        return binInfo;
    }

    /**
     * check the image version against the device, looked up by bit number
     */
    private static boolean checkVersionByBitNumber(int bitNumber, BaseBinInputStream sourceBinInputStream,
                                                   OtaDeviceInfo otaDeviceInfo) {
        // Without device info there is nothing to compare against, so every image is accepted.
        if (otaDeviceInfo == null) {
            return true;
        }
        final int version = sourceBinInputStream.imageVersion;
        // The file's own OTA version is later used as the format flag of the file's version number
        // when checkVersion is called.
        final int imageVersionFormat = sourceBinInputStream.otaVersion;
        // For devices on OTA version 0 the comparison is a plain signed int comparison, and the
        // file must be strictly newer. A file version equal to the device's version, for example
        // 0x00010002 against 0x00010002, is rejected.
        if (otaDeviceInfo.otaVersion == 0) {
            // Only ic types 3 through 9 have a case; ic types 0, 1, 2 and any unlisted value skip
            // every check and reach the final return of true.
            switch (otaDeviceInfo.icType) {
                case 3: {
                    // Bit 0 is compared with the patch version, bits 1 and 2 (both app banks) with
                    // the app version, and bit 4 with the patch extension version. Any other bit
                    // number is accepted.
                    switch (bitNumber) {
                        case 0: {
                            if (version <= otaDeviceInfo.getPatchVersion()) {
                                ZLogger.w(String.format(Locale.US, "patch iamge : file(%08X)<device(%08X)",
                                        version, otaDeviceInfo.getPatchVersion()));
                                return false;
                            }
                        }
                        break;
                        case 1:
                        case 2: {
                            if (version <= otaDeviceInfo.getAppVersion()) {
                                ZLogger.w(String.format(Locale.US, "app iamge : file(%08X)<device(%08X)",
                                        version, otaDeviceInfo.getAppVersion()));
                                return false;
                            }
                        }
                        break;
                        case 4: {
                            if (version <= otaDeviceInfo.getPatchExtensionVersion()) {
                                ZLogger.w(String.format(Locale.US, "patch extension iamge : file(%08X)<device(%08X)",
                                        version, otaDeviceInfo.getPatchExtensionVersion()));
                                return false;
                            }
                        }
                        break;
                    }
                }
                break;
                case 4:
                case 6:
                case 7:
                case 8: {
                    // Patch and app each appear twice, 16 apart (4 and 20, 5 and 21), matching the
                    // two bank copies chosen in the OTA version 1 loaders. Any other bit number is
                    // accepted.
                    switch (bitNumber) {
                        case 4:
                        case 20: {
                            // The comparison is signed: a version with the top bit set, such as
                            // 0x80000000, counts as lower than 0x00000001 and is rejected.
                            if (version <= otaDeviceInfo.getPatchVersion()) {
                                ZLogger.w(String.format(Locale.US, "patch iamge : file(%08X)<device(%08X)",
                                        version, otaDeviceInfo.getPatchVersion()));
                                return false;
                            }
                        }
                        break;
                        case 5:
                        case 21: {
                            if (version <= otaDeviceInfo.getAppVersion()) {
                                ZLogger.w(String.format(Locale.US, "app iamge: file(%08X)<device(%08X)",
                                        version, otaDeviceInfo.getAppVersion()));
                                return false;
                            }
                        }
                        break;
                    }
                }
                break;
                case 5:
                case 9: {
                    // Same bit numbers and the same strict rule as the case above, for ic types 5
                    // and 9.
                    switch (bitNumber) {
                        case 4:
                        case 20: {
                            if (version <= otaDeviceInfo.getPatchVersion()) {
                                ZLogger.w(String.format(Locale.US, "patch iamge: file(%08X)<device(%08X)",
                                        version, otaDeviceInfo.getPatchVersion()));
                                return false;
                            }
                        }
                        break;
                        case 5:
                        case 21: {
                            if (version <= otaDeviceInfo.getAppVersion()) {
                                ZLogger.w(String.format(Locale.US, "app iamge : file(%08X)<device(%08X)",
                                        version, otaDeviceInfo.getAppVersion()));
                                return false;
                            }
                        }
                        break;
                    }
                }
                break;
            }
        } else {
            /**
             * support OTA V1 and above
             */
            if (otaDeviceInfo.icType <= 3) {
                /**
                 * not support version check with bee1
                 */
                ZLogger.d("not support version check for bee1 when otaVersion=1");
            } else {
                // Remains null unless the ic type's indicator table has an entry for this bit
                // number with versionCheckEnabled set. While it is null, the image is accepted at
                // the final return.
                BinIndicator bindIndicator = null;
                // Only ic types 5 and 9 use the BEE2 table and only 4, 6, 7 and 8 use the BBPRO
                // table; any other ic type leaves the indicator null.
                if (otaDeviceInfo.icType == 5
                        || otaDeviceInfo.icType == 9) {
                    for (BinIndicator indicator : BinIndicator.BEE2) {
                        if (indicator.bitNumber == bitNumber) {
                            if (indicator.versionCheckEnabled) {
                                bindIndicator = indicator;
                            }
                            // The search stops at the first entry with this bit number even when
                            // its check is disabled, so a later entry with the same bit number is
                            // never considered.
                            break;
                        }
                    }
                } else {
                    if (otaDeviceInfo.icType == 4
                            || otaDeviceInfo.icType == 6
                            || otaDeviceInfo.icType == 7
                            || otaDeviceInfo.icType == 8) {
                        for (BinIndicator indicator : BinIndicator.BBPRO) {
                            if (indicator.bitNumber == bitNumber) {
                                if (indicator.versionCheckEnabled) {
                                    bindIndicator = indicator;
                                }
                                break;
                            }
                        }
                    }
                }

                if (bindIndicator != null) {
                    ZLogger.d(bindIndicator.toString());
                    List<ImageVersionInfo> imageVersionInfos = otaDeviceInfo.getImageVersionInfos();
                    if (imageVersionInfos == null || imageVersionInfos.size() <= 0) {
                        // When the device reported no versions, there is nothing to compare, and
                        // the image is accepted.
                        return true;
                    }

                    // Only the first reported version with the same bit number is compared. If no
                    // entry matches, the loop ends and the image is accepted.
                    for (ImageVersionInfo imageVersionInfo : imageVersionInfos) {
                        if (imageVersionInfo.getBitNumber() == bitNumber) {
                            // The file's version and OTA version are the first pair, the device's
                            // version and OTA version the second, and the indicator supplies the
                            // format. checkVersion must find the file strictly newer.
                            if (!checkVersion(version, imageVersionFormat, imageVersionInfo.getVersion(),
                                    otaDeviceInfo.otaVersion, bindIndicator.versionFormat)) {
                                ZLogger.w(String.format(Locale.US, "iamge: bitNumber=%d, file(%08X)<device(%08X)",
                                        bitNumber, version, imageVersionInfo.getVersion()));
                                return false;
                            } else {
                                ZLogger.v("version validate ok: " + version);
                            }
                            break;
                        }
                    }
                    // Reached both when a matching entry passed and when no entry matched.
                    return true;
                }
            }

        }
        return true;
    }

    /**
     * check the image version against the device, looked up by sub bin id
     */
    private static boolean checkVersionBySubBinId(BaseBinInputStream sourceBinInputStream,
                                                  OtaDeviceInfo otaDeviceInfo) {
        // As in checkVersionByBitNumber, missing device info accepts every image.
        if (otaDeviceInfo == null) {
            return true;
        }

        // The image is identified by the sub bin id read from its own header, since a single image
        // has no bit number from a pack.
        final int binId = sourceBinInputStream.binId;
        final int version = sourceBinInputStream.imageVersion;
        final int imageVersionFormat = sourceBinInputStream.otaVersion;
        // For devices on OTA version 0 a file is rejected only when it is older. An equal version,
        // for example patch 5 against device patch 5, is accepted here but rejected by
        // checkVersionByBitNumber.
        if (otaDeviceInfo.otaVersion == 0) {
            // Version checking is skipped for these ic types: any value up to 3 returns true.
            if (otaDeviceInfo.icType <= 3) {
                /**
                 * not support check version for BEE1
                 */
                return true;
            } else {
                switch (otaDeviceInfo.icType) {
                    case 4:
                    case 6:
                    case 7:
                    case 8: {
                        // Only the patch and app sub bin ids are compared; an image with any other
                        // id is accepted.
                        switch (binId) {
                            case BinIndicator.SUB_BIN_ID_PATCH:
                                if (version < otaDeviceInfo.getPatchVersion()) {
                                    ZLogger.w(String.format(Locale.US, "patch iamge : file(%08X)<device(%08X)",
                                            version, otaDeviceInfo.getPatchVersion()));
                                    return false;
                                }
                                break;
                            case BinIndicator.SUB_BIN_ID_APP:
                                // Signed comparison, so a file version with the top bit set counts
                                // as older than any positive device version.
                                if (version < otaDeviceInfo.getAppVersion()) {
                                    ZLogger.w(String.format(Locale.US, "app iamge: file(%08X)<device(%08X)",
                                            version, otaDeviceInfo.getAppVersion()));
                                    return false;
                                }
                                break;
                        }
                    }
                    break;
                    case 5:
                    case 9: {
                        switch (binId) {
                            case BinIndicator.SUB_BIN_ID_PATCH:
                                if (version < otaDeviceInfo.getPatchVersion()) {
                                    ZLogger.w(String.format(Locale.US, "patch iamge: file(%08X)<device(%08X)",
                                            version, otaDeviceInfo.getPatchVersion()));
                                    return false;
                                }
                                break;
                            case BinIndicator.SUB_BIN_ID_APP:
                                if (version < otaDeviceInfo.getAppVersion()) {
                                    ZLogger.w(String.format(Locale.US, "app iamge : file(%08X)<device(%08X)",
                                            version, otaDeviceInfo.getAppVersion()));
                                    return false;
                                }
                                break;
                        }
                    }
                    break;
                    // Ic types outside 4 to 9 reach here and are accepted without any comparison.
                    default:
                        break;
                }
            }
        } else {
            /**
             * support OTA V1 and above
             */
            if (otaDeviceInfo.icType <= 3) {
                /**
                 * not support version check with bee1
                 */
                ZLogger.d("not support version check for bee1 when otaVersion=1");
            } else {
                // Found by sub bin id instead of bit number; the indicator's own bit number then
                // picks which device version to compare against.
                BinIndicator bindIndicator = null;
                if (otaDeviceInfo.icType == 5
                        || otaDeviceInfo.icType == 9) {
                    for (BinIndicator indicator : BinIndicator.BEE2) {
                        if (indicator.subBinId == binId) {
                            /**
                             * only single binId
                             */
                            if (indicator.versionCheckEnabled) {
                                bindIndicator = indicator;
                            }
                            // The first entry with this sub bin id ends the search, as the inline
                            // note says, even when its version check is disabled.
                            break;
                        }
                    }
                } else {
                    if (otaDeviceInfo.icType == 4
                            || otaDeviceInfo.icType == 6
                            || otaDeviceInfo.icType == 7
                            || otaDeviceInfo.icType == 8) {
                        for (BinIndicator indicator : BinIndicator.BBPRO) {
                            if (indicator.subBinId == binId) {
                                /**
                                 * only single binId
                                 */
                                if (indicator.versionCheckEnabled) {
                                    bindIndicator = indicator;
                                }
                                break;
                            }
                        }
                    }
                }

                // With no matching or enabled indicator, this block is skipped and the image is
                // accepted at the final return.
                if (bindIndicator != null) {
                    ZLogger.d(bindIndicator.toString());
                    List<ImageVersionInfo> imageVersionInfos = otaDeviceInfo.getImageVersionInfos();
                    if (imageVersionInfos == null || imageVersionInfos.size() <= 0) {
                        // Nothing reported by the device means nothing to compare, so the image is
                        // accepted.
                        return true;
                    }

                    for (ImageVersionInfo imageVersionInfo : imageVersionInfos) {
                        // Matches on the indicator's bit number, since the file itself carries
                        // only a sub bin id. If no reported version has that bit number, the image
                        // is accepted.
                        if (imageVersionInfo.getBitNumber() == bindIndicator.bitNumber) {
                            if (!checkVersion(version, imageVersionFormat, imageVersionInfo.getVersion(),
                                    otaDeviceInfo.otaVersion, bindIndicator.versionFormat)) {
                                ZLogger.w(String.format(Locale.US, "iamge: bitNumber=%d, file(%08X)<device(%08X)",
                                        bindIndicator.bitNumber, version, imageVersionInfo.getVersion()));
                                return false;
                            } else {
                                ZLogger.v("version validate ok: " + version);
                            }
                            break;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * check version
     *
     * @return true if version1 is newer than version2
     */
    public static boolean checkVersion(int version1, int version1Flag, int version2,
                                       int version2Flag, int versionFormat) {
        // A flag of 0 or less means that number is compared whole; a positive flag means it holds
        // packed fields chosen by versionFormat. With one flag of each kind, a single major field
        // is cut from the packed number and compared with the whole one. With both flags positive,
        // fields are compared one after another and the first difference decides. Equality in
        // every compared part returns false.
        ZLogger.v(String.format(Locale.US, "checkVersion: version1=%08X(%d) %s, " +
                        "version2=%08X(%d) %s",
                version1, version1, DfuUtils.convertVersion2Str(version1Flag, version1, versionFormat),
                version2, version2, DfuUtils.convertVersion2Str(version2Flag, version2, versionFormat)));
        if (version1Flag <= 0) {
            if (version2Flag <= 0) {
                // Both plain: a signed comparison, so 0x80000000 counts as lower than 1.
                return version1 > version2;
            } else {
                if (versionFormat == 1) {
                    // Example for format 1: with version2 0x03020100, the major field is 0x03, so
                    // version1 4 returns true and version1 3 returns false.
                    int version2OfMajor = (version2 >> 24) & 0xFF;
                    return version1 > version2OfMajor;
                } else if (versionFormat == 6) {
                    int version2OfMajor = (version2 >> 24) & 0xFF;
                    return version1 > version2OfMajor;
                } else if (versionFormat == 2) {
                    // Format 2 takes the lowest byte as the major field, so version2 0x00000107
                    // gives 7.
                    int version2OfMajor = (version2) & 0xFF;
                    return version1 > version2OfMajor;
                } else if (versionFormat == 3) {
                    // Format 3 takes the top five bits; version2 0x18000000 gives 3.
                    int version2OfMajor = (version2 >> 27) & 0x1F;
                    return version1 > version2OfMajor;
                } else if (versionFormat == 5) {
                    // Format 5 takes the value shifted right by 21 and masked to 11 bits; version2
                    // 0x00600000 gives 3.
                    int version2OfMajor = (version2 >> 21) & 0x7FF;
                    return version1 > version2OfMajor;
                } else if (versionFormat == 4) {
                    // Format 4 and any unknown format compare the whole numbers, ignoring the
                    // flags.
                    return version1 > version2;
                } else {
                    return version1 > version2;
                }
            }
        } else {
            if (version2Flag <= 0) {
                if (versionFormat == 1) {
                    // Mirror of the branch above, with the major field cut from version1 instead;
                    // for example, version1 0x05000000 in format 1 against version2 4 gives 5 > 4,
                    // true.
                    int version1OfMajor = (version1 >> 24) & 0xFF;
                    return version1OfMajor > version2;
                } else if (versionFormat == 6) {
                    int version1OfMajor = (version1 >> 24) & 0xFF;
                    return version1OfMajor > version2;
                } else if (versionFormat == 2) {
                    int version1OfMajor = (version1) & 0xFF;
                    return version1OfMajor > version2;
                } else if (versionFormat == 3) {
                    int version1OfMajor = (version1 >> 27) & 0x1F;
                    return version1OfMajor > version2;
                } else if (versionFormat == 5) {
                    int version1OfMajor = (version1 >> 21) & 0x7FF;
                    return version1OfMajor > version2;
                } else if (versionFormat == 4) {
                    return version1 > version2;
                } else {
                    return version1 > version2;
                }
            } else {
                if (versionFormat == 1) {
                    // Format 1 compares bytes starting from the lowest byte and moving up.
                    // Example: version1 0x00000102 against version2 0x00000201 gives 0x02 > 0x01
                    // at the lowest byte, so true without looking at the next byte.
                    int version1OfMajor = (version1) & 0xFF;
                    int version2OfMajor = (version2) & 0xFF;
                    if (version1OfMajor > version2OfMajor) {
                        return true;
                    } else if (version1OfMajor == version2OfMajor) {
                        version1OfMajor = (version1 >> 8) & 0xFF;
                        version2OfMajor = (version2 >> 8) & 0xFF;
                        if (version1OfMajor > version2OfMajor) {
                            return true;
                        } else if (version1OfMajor == version2OfMajor) {
                            version1OfMajor = (version1 >> 16) & 0xFF;
                            version2OfMajor = (version2 >> 16) & 0xFF;
                            if (version1OfMajor > version2OfMajor) {
                                return true;
                            } else if (version1OfMajor == version2OfMajor) {
                                version1OfMajor = (version1 >> 24) & 0xFF;
                                version2OfMajor = (version2 >> 24) & 0xFF;
                                return version1OfMajor > version2OfMajor;
                            } else {
                                return false;
                            }
                        } else {
                            return false;
                        }
                    } else {
                        return false;
                    }
                } else if (versionFormat == 6) {
                    // Format 6 uses the same lowest-byte-first order as format 1.
                    int version1OfMajor = (version1) & 0xFF;
                    int version2OfMajor = (version2) & 0xFF;
                    if (version1OfMajor > version2OfMajor) {
                        return true;
                    } else if (version1OfMajor == version2OfMajor) {
                        version1OfMajor = (version1 >> 8) & 0xFF;
                        version2OfMajor = (version2 >> 8) & 0xFF;
                        if (version1OfMajor > version2OfMajor) {
                            return true;
                        } else if (version1OfMajor == version2OfMajor) {
                            version1OfMajor = (version1 >> 16) & 0xFF;
                            version2OfMajor = (version2 >> 16) & 0xFF;
                            if (version1OfMajor > version2OfMajor) {
                                return true;
                            } else if (version1OfMajor == version2OfMajor) {
                                version1OfMajor = (version1 >> 24) & 0xFF;
                                version2OfMajor = (version2 >> 24) & 0xFF;
                                return version1OfMajor > version2OfMajor;
                            } else {
                                return false;
                            }
                        } else {
                            return false;
                        }
                    } else {
                        return false;
                    }
                } else if (versionFormat == 2) {
                    // Format 2 compares bytes from the highest byte down. Example: version1
                    // 0x01020000 against version2 0x01010000 ties on the top byte, then 0x02 >
                    // 0x01 on the next, so true.
                    int version1OfMajor = (version1 >> 24) & 0xFF;
                    int version2OfMajor = (version2 >> 24) & 0xFF;
                    if (version1OfMajor > version2OfMajor) {
                        return true;
                    } else if (version1OfMajor == version2OfMajor) {
                        version1OfMajor = (version1 >> 16) & 0xFF;
                        version2OfMajor = (version2 >> 16) & 0xFF;
                        if (version1OfMajor > version2OfMajor) {
                            return true;
                        } else if (version1OfMajor == version2OfMajor) {
                            version1OfMajor = (version1 >> 8) & 0xFF;
                            version2OfMajor = (version2 >> 8) & 0xFF;
                            if (version1OfMajor > version2OfMajor) {
                                return true;
                            } else if (version1OfMajor == version2OfMajor) {
                                version1OfMajor = (version1) & 0xFF;
                                version2OfMajor = (version2) & 0xFF;
                                return version1OfMajor > version2OfMajor;
                            } else {
                                return false;
                            }
                        } else {
                            return false;
                        }
                    } else {
                        return false;
                    }
                } else if (versionFormat == 3) {
                    // Format 3 compares, in order, the low four bits, then the value shifted right
                    // by 4 and masked to a byte, then the value shifted right by 12 and masked
                    // with 0x7FFF, then the top five bits. Example: 0x13 against 0x23 ties on 3,
                    // then 1 < 2 gives false.
                    int version1OfMajor = (version1) & 0x0F;
                    int version2OfMajor = (version2) & 0x0F;
                    if (version1OfMajor > version2OfMajor) {
                        return true;
                    } else if (version1OfMajor == version2OfMajor) {
                        version1OfMajor = (version1 >> 4) & 0xFF;
                        version2OfMajor = (version2 >> 4) & 0xFF;
                        if (version1OfMajor > version2OfMajor) {
                            return true;
                        } else if (version1OfMajor == version2OfMajor) {
                            version1OfMajor = (version1 >> 12) & 0x7FFF;
                            version2OfMajor = (version2 >> 12) & 0x7FFF;
                            if (version1OfMajor > version2OfMajor) {
                                return true;
                            } else if (version1OfMajor == version2OfMajor) {
                                version1OfMajor = (version1 >> 27) & 0x1F;
                                version2OfMajor = (version2 >> 27) & 0x1F;
                                return version1OfMajor > version2OfMajor;
                            } else {
                                return false;
                            }
                        } else {
                            return false;
                        }
                    } else {
                        return false;
                    }
                } else if (versionFormat == 5) {
                    // Format 5 compares the low four bits, then the value shifted right by 4
                    // masked to a byte, then the value shifted right by 12 masked to nine bits,
                    // then the value shifted right by 21 masked with 0x7FFF. Only a strictly
                    // larger part decides true.
                    int version1OfMajor = (version1) & 0x0F;
                    int version2OfMajor = (version2) & 0x0F;
                    if (version1OfMajor > version2OfMajor) {
                        return true;
                    } else if (version1OfMajor == version2OfMajor) {
                        version1OfMajor = (version1 >> 4) & 0xFF;
                        version2OfMajor = (version2 >> 4) & 0xFF;
                        if (version1OfMajor > version2OfMajor) {
                            return true;
                        } else if (version1OfMajor == version2OfMajor) {
                            version1OfMajor = (version1 >> 12) & 0x1FF;
                            version2OfMajor = (version2 >> 12) & 0x1FF;
                            if (version1OfMajor > version2OfMajor) {
                                return true;
                            } else if (version1OfMajor == version2OfMajor) {
                                version1OfMajor = (version1 >> 21) & 0x7FFF;
                                version2OfMajor = (version2 >> 21) & 0x7FFF;
                                return version1OfMajor > version2OfMajor;
                            } else {
                                return false;
                            }
                        } else {
                            return false;
                        }
                    } else {
                        return false;
                    }
                } else if (versionFormat == 4) {
                    // With both flags positive, format 4 and unknown formats again fall back to a
                    // plain signed comparison of the whole numbers.
                    return version1 > version2;
                } else {
                    return version1 > version2;
                }
            }
        }
    }

    /**
     * current version
     */
    public int getImageVersion(OtaDeviceInfo otaDeviceInfo, int bitNumber) {
        // Returns the version the device reports for one image, or 0 when there is no device info,
        // no matching entry, or an OTA version other than 1. A result of 0 therefore cannot be
        // told apart from a real version 0.
        if (otaDeviceInfo == null) {
            return 0;
        }
        // OTA version 0 devices are not looked up here, so they get 0 whatever bit number is asked
        // for.
        if (otaDeviceInfo.otaVersion == 0) {
            /**
             * not support ota_v0
             */
            return 0;
        } else if (otaDeviceInfo.otaVersion == 1) {
            List<ImageVersionInfo> versionInfos = otaDeviceInfo.getExistImageVersionInfos();
            // Walks the device's existing image versions in list order; the first entry that
            // matches wins.
            for (ImageVersionInfo info : versionInfos) {
                // For ic types up to 3 only an exact bit number match counts; ic types outside the
                // three listed groups never match and end with 0.
                if (otaDeviceInfo.icType <= 3) {
                    if (info.getBitNumber() == bitNumber) {
                        return info.getVersion();
                    }
                } else if (otaDeviceInfo.icType == 5
                        || otaDeviceInfo.icType == 9) {
                    // Either bank copy matches: asking for bit 5 returns the first entry whose bit
                    // number is 5 or 21, whichever comes first in the list.
                    if ((info.getBitNumber() == bitNumber)
                            || (info.getBitNumber() == (bitNumber + 0x10))) {
                        return info.getVersion();
                    }
                } else if (otaDeviceInfo.icType == 4
                        || otaDeviceInfo.icType == 6
                        || otaDeviceInfo.icType == 7
                        || otaDeviceInfo.icType == 8) {
                    // Same two-bank match as above, for ic types 4, 6, 7 and 8.
                    if ((info.getBitNumber() == bitNumber)
                            || (info.getBitNumber() == (bitNumber + 0x10))) {
                        return info.getVersion();
                    }
                }
            }
        }
        // Reached when nothing matched, or for OTA versions other than 0 and 1.
        return 0;
    }
}
