/*
 * Holds a fixed catalogue of automated OTA test cases for IC types 3, 4 and 5, with one list per
 * type for bank disabled and one for bank enabled, all built once in the static initializer.
 * copyTestFiles copies each catalogue case's <name>.bin from the app assets into savePath.
 * getExistTestCases later keeps only the cases whose file is there, so unless the images are
 * already in savePath, copyTestFiles has to run first. getExistTestCases picks a list from the
 * device's icType and bankEnabled, then appends switch cases, a second pass over the list and the
 * FFF/FFE extras to build one run's ordered case list. parseState turns some of the STATE_ codes
 * into display text.
 */
package com.realsil.sdk.dfu.quality.automator;

import android.content.Context;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.core.utility.FileUtils;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;
import com.realsil.sdk.dfu.quality.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AutomatorManager {
    /**
     * A relative folder ending in a separator, handed to FileUtils.getSavePath to locate the image
     * directory.
     */
    public final static String BASE_IMAGE_PATH = "OTA/images/automator" +
            File.separator;
    /**
     * Computed once when the class loads. Every copy target and every existence check is built as
     * savePath + name + ".bin", so those two paths always agree.
     */
    private static String savePath = FileUtils.getSavePath(BASE_IMAGE_PATH) + File.separator;

    /**
     * Each catalogue list is filled in the static block below, in test order. getCasesForDevice
     * hands out these list objects themselves, not copies.
     */
    public static final List<AutomatorCase> BEE1_B0 = new ArrayList<>();
    public static final List<AutomatorCase> BEE1_B1;
    public static final List<AutomatorCase> BBPRO_B0;
    public static final List<AutomatorCase> BBPRO_B1;
    public static final List<AutomatorCase> BEE2_B0;
    public static final List<AutomatorCase> BEE2_B1;

    static {
        // One mode case, M02, then F01 to F07, for 8 entries. %02X writes two upper-case hex
        // digits, which is the form AutomatorCase.parse reads back.
        BEE1_B0.add(new AutomatorCase(String.format("IC3_B0_M%02X", 2), true));
        for (int i = 1; i <= 7; i++) {
            BEE1_B0.add(new AutomatorCase(String.format("IC3_B0_F%02X", i), true));
        }

        BEE1_B1 = new ArrayList<>();
        // Same 8 names with _B1, so parse sets bankSupported for each of them.
        BEE1_B1.add(new AutomatorCase(String.format("IC3_B1_M%02X", 2), true));
        for (int i = 1; i <= 7; i++) {
            BEE1_B1.add(new AutomatorCase(String.format("IC3_B1_F%02X", i), true));
        }

        BBPRO_B0 = new ArrayList<>();
        // i runs from 0 to 49, printed in hex as M00 to M31. For example, i = 26 becomes "M1A",
        // which parse turns back into 0x1A = 26.
        for (int i = 0; i < 50; i++) {
            BBPRO_B0.add(new AutomatorCase(String.format("IC4_B0_M%02X", i), true));
        }
        for (int i = 1; i <= 3; i++) {
            BBPRO_B0.add(new AutomatorCase(String.format("IC4_B0_F%02X", i), true));
        }
        // The one-argument constructor also sets supported to true, so F04 behaves like its
        // neighbours. F05 is not in this list, which leaves BBPRO_B0 with 50 + 3 + 1 + 2 = 56
        // cases.
        BBPRO_B0.add(new AutomatorCase(String.format("IC4_B0_F%02X", 4)));
        for (int i = 6; i <= 7; i++) {
            BBPRO_B0.add(new AutomatorCase(String.format("IC4_B0_F%02X", i), true));
        }

        BBPRO_B1 = new ArrayList<>();
        // 50 mode cases followed by all of F01 to F07, 57 cases in total.
        for (int i = 0; i < 50; i++) {
            BBPRO_B1.add(new AutomatorCase(String.format("IC4_B1_M%02X", i), true));
        }
        for (int i = 1; i <= 7; i++) {
            BBPRO_B1.add(new AutomatorCase(String.format("IC4_B1_F%02X", i), true));
        }

        BEE2_B0 = new ArrayList<>();
        for (int i = 0; i < 23; i++) {
            BEE2_B0.add(new AutomatorCase(String.format("IC5_B0_M%02X", i), true));
        }
        // Index 23 is written as M17 and built with the one-argument constructor, so it is
        // supported too. The two loops around it still give 50 mode cases in all.
        BEE2_B0.add(new AutomatorCase(String.format("IC5_B0_M%02X", 23)));
        for (int i = 24; i < 50; i++) {
            BEE2_B0.add(new AutomatorCase(String.format("IC5_B0_M%02X", i), true));
        }
        // Only F04, F06 and F07 follow the modes, so BEE2_B0 holds 53 cases.
        BEE2_B0.add(new AutomatorCase(String.format("IC5_B0_F%02X", 4)));
        for (int i = 6; i <= 7; i++) {
            BEE2_B0.add(new AutomatorCase(String.format("IC5_B0_F%02X", i), true));
        }

        BEE2_B1 = new ArrayList<>();
        // The same 50 mode names as BEE2_B0 with _B1, followed by F01 to F07, for 57 cases.
        for (int i = 0; i < 23; i++) {
            BEE2_B1.add(new AutomatorCase(String.format("IC5_B1_M%02X", i), true));
        }
        BEE2_B1.add(new AutomatorCase(String.format("IC5_B1_M%02X", 23)));
        for (int i = 24; i < 50; i++) {
            BEE2_B1.add(new AutomatorCase(String.format("IC5_B1_M%02X", i), true));
        }
        for (int i = 1; i <= 7; i++) {
            BEE2_B1.add(new AutomatorCase(String.format("IC5_B1_F%02X", i), true));
        }
    }

    /**
     * Copies only the catalogue names. The F10 to F13, FFF and FFE images are not copied here, so
     * getExistTestCases includes FFF and FFE only if their files already exist in savePath.
     */
    public static void copyTestFiles(Context context) {
        // copy files and init file path list
        for (AutomatorCase ac : BEE1_B0) {
            String name = ac.getName() + ".bin";
            // The asset images/automator/<name>.bin goes to the same file name under savePath,
            // which is exactly the path isCaseFilePresent checks later.
            FileUtils.copyFromAssetsToSdcard(context, false, "images/automator/" + name, savePath + name);
        }

        for (AutomatorCase ac : BEE1_B1) {
            String name = ac.getName() + ".bin";
            FileUtils.copyFromAssetsToSdcard(context, false, "images/automator/" + name, savePath + name);
        }

        for (AutomatorCase ac : BBPRO_B0) {
            String name = ac.getName() + ".bin";
            FileUtils.copyFromAssetsToSdcard(context, false, "images/automator/" + name, savePath + name);
        }

        for (AutomatorCase ac : BBPRO_B1) {
            String name = ac.getName() + ".bin";
            FileUtils.copyFromAssetsToSdcard(context, false, "images/automator/" + name, savePath + name);
        }

        for (AutomatorCase ac : BEE2_B0) {
            String name = ac.getName() + ".bin";
            FileUtils.copyFromAssetsToSdcard(context, false, "images/automator/" + name, savePath + name);
        }

        for (AutomatorCase ac : BEE2_B1) {
            String name = ac.getName() + ".bin";
            FileUtils.copyFromAssetsToSdcard(context, false, "images/automator/" + name, savePath + name);
        }
    }

    /**
     * Picks the catalogue from icType and bankEnabled. Any icType of 3 or less, including 0 and
     * negative values, selects a BEE1 list; 4 selects BBPRO, 5 selects BEE2, and anything above 5
     * gives null.
     */
    private static List<AutomatorCase> getCasesForDevice(OtaDeviceInfo otaDeviceInfo) {
        if (otaDeviceInfo == null) {
            ZLogger.w("please load device info first.");
            return null;
        }

        if (otaDeviceInfo.icType <= 3) {
            if (otaDeviceInfo.bankEnabled) {
                return BEE1_B1;
            } else {
                return BEE1_B0;
            }
        } else if (otaDeviceInfo.icType == 5) {
            if (otaDeviceInfo.bankEnabled) {
                return BEE2_B1;
            } else {
                return BEE2_B0;
            }
        } else if (otaDeviceInfo.icType == 4) {
            if (otaDeviceInfo.bankEnabled) {
                return BBPRO_B1;
            } else {
                return BBPRO_B0;
            }
        }

        return null;
    }

    /**
     * Checks only that the file exists, not its size or content.
     */
    private static boolean isCaseFilePresent(AutomatorCase ac) {
        File file = new File(savePath + ac.getName() + ".bin");
        if (!file.exists()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Builds the ordered case list for one run. The order is: the device's catalogue cases whose
     * image exists, then the version-switch and work-mode-switch cases that are enabled, then the
     * present catalogue cases a second time if any switch case was added, and finally FFF and FFE
     * when their files exist. Returns null for a null device or an icType above 5.
     */
    public static List<AutomatorCase> getExistTestCases(OtaDeviceInfo otaDeviceInfo,
                                                        boolean isOtaVersinoSwitchEnabled,
                                                        int priorityWorkMode,
                                                        boolean isWorkModeSwitchEnabled) {
        // A null device gives null rather than an empty list, so callers must check for it.
        if (otaDeviceInfo == null) {
            ZLogger.w("please load device info first.");
            return null;
        }

        ZLogger.d(String.format(Locale.US,
                "isOtaVersinoSwitchEnabled=%b, priorityWorkMode=%d, isWorkModeSwitchEnabled=%b",
                isOtaVersinoSwitchEnabled, priorityWorkMode, isWorkModeSwitchEnabled));

        // Each entry is a new AutomatorCase built from the template's name and supported flag.
        // Setters called on returned cases, such as setWorkmode, therefore leave the static
        // catalogue untouched.
        List<AutomatorCase> cases = new ArrayList<>();
        List<AutomatorCase> testList = getCasesForDevice(otaDeviceInfo);
        // A null list, which happens for icType above 5, skips this loop; that case still returns
        // null in the final else.
        if (testList != null && testList.size() > 0) {
            for (AutomatorCase ac : testList) {
                // Cases without an image file are dropped without logging.
                if (!isCaseFilePresent(ac)) {
                    continue;
                }
                cases.add(new AutomatorCase(ac.getName(), ac.isSupported()));
            }
        }

        //add F10 - F13
        boolean needSwitchTest = false;//no switch test unless enabled
        if (otaDeviceInfo.icType <= 3) {//F10 ~ F13
            if (otaDeviceInfo.bankEnabled) {
                if (isOtaVersinoSwitchEnabled) {
                    // An otaVersion of 0 selects F10 and any other value selects F11. Switch cases
                    // are added without checking for an image file.
                    if (otaDeviceInfo.otaVersion == 0) {
                        cases.add(new AutomatorCase("IC3_B1_F10"));
                    } else {
                        cases.add(new AutomatorCase("IC3_B1_F11"));
                    }
                    needSwitchTest = true;
                }
                if (isWorkModeSwitchEnabled) {
                    // A priorityWorkMode of 0 selects F12 and any other value selects F13. With
                    // both switches on, the list gets F10 or F11 followed by F12 or F13.
                    if (priorityWorkMode == 0) {
                        cases.add(new AutomatorCase("IC3_B1_F12"));
                    } else {
                        cases.add(new AutomatorCase("IC3_B1_F13"));
                    }
                    needSwitchTest = true;
                }

                // Appends every present catalogue case again, after the switch cases, so the list
                // holds each of them twice.
                if (needSwitchTest) {
                    if (BEE1_B1 != null && BEE1_B1.size() > 0) {
                        for (AutomatorCase ac : BEE1_B1) {
                            if (!isCaseFilePresent(ac)) {
                                continue;
                            }
                            cases.add(new AutomatorCase(ac.getName(), ac.isSupported()));
                        }
                    }
                }

                //add IC3_B1_FFF IC3_B1_FFE
                AutomatorCase extra = new AutomatorCase("IC3_B1_FFF");
                // The extras are already fresh instances, so they are added directly once their
                // file is found.
                if (isCaseFilePresent(extra)) {
                    cases.add(extra);
                }

                extra = new AutomatorCase("IC3_B1_FFE");
                if (isCaseFilePresent(extra)) {
                    cases.add(extra);
                }
            } else {
                // With bank disabled, the sequence is the same but uses _B0 names and repeats
                // BEE1_B0.
                if (isOtaVersinoSwitchEnabled) {
                    if (otaDeviceInfo.otaVersion == 0) {
                        cases.add(new AutomatorCase("IC3_B0_F10"));
                    } else {
                        cases.add(new AutomatorCase("IC3_B0_F11"));
                    }
                    needSwitchTest = true;
                }
                if (isWorkModeSwitchEnabled) {
                    if (priorityWorkMode == 0) {
                        cases.add(new AutomatorCase("IC3_B0_F12"));
                    } else {
                        cases.add(new AutomatorCase("IC3_B0_F13"));
                    }
                    needSwitchTest = true;
                }

                if (needSwitchTest) {
                    if (BEE1_B0 != null && BEE1_B0.size() > 0) {
                        for (AutomatorCase ac : BEE1_B0) {
                            if (!isCaseFilePresent(ac)) {
                                continue;
                            }
                            cases.add(new AutomatorCase(ac.getName(), ac.isSupported()));
                        }
                    }
                }

                //add IC3_B0_FFF IC3_B0_FFE
                AutomatorCase extra = new AutomatorCase("IC3_B0_FFF");
                if (isCaseFilePresent(extra)) {
                    cases.add(extra);
                }

                extra = new AutomatorCase("IC3_B0_FFE");
                if (isCaseFilePresent(extra)) {
                    cases.add(extra);
                }
            }
        } else if (otaDeviceInfo.icType == 5) {//F10 ~ F13
            // icType 5 follows the same steps with IC5 names and the BEE2 lists.
            if (otaDeviceInfo.bankEnabled) {
                if (isOtaVersinoSwitchEnabled) {
                    if (otaDeviceInfo.otaVersion == 0) {
                        cases.add(new AutomatorCase("IC5_B1_F10"));
                    } else {
                        cases.add(new AutomatorCase("IC5_B1_F11"));
                    }
                    needSwitchTest = true;
                }
                if (isWorkModeSwitchEnabled) {
                    if (priorityWorkMode == 0) {
                        cases.add(new AutomatorCase("IC5_B1_F12"));
                    } else {
                        cases.add(new AutomatorCase("IC5_B1_F13"));
                    }
                    needSwitchTest = true;
                }

                if (needSwitchTest) {
                    if (BEE2_B1 != null && BEE2_B1.size() > 0) {
                        for (AutomatorCase ac : BEE2_B1) {
                            if (!isCaseFilePresent(ac)) {
                                continue;
                            }
                            cases.add(new AutomatorCase(ac.getName(), ac.isSupported()));
                        }
                    }
                }

                //add IC5_B1_FFF IC5_B1_FFE
                AutomatorCase extra = new AutomatorCase("IC5_B1_FFF");
                if (isCaseFilePresent(extra)) {
                    cases.add(extra);
                }

                extra = new AutomatorCase("IC5_B1_FFE");
                if (isCaseFilePresent(extra)) {
                    cases.add(extra);
                }
            } else {
                // Bank disabled for icType 5: the switch names use IC5_B0, and BEE2_B0 supplies
                // the repeat.
                if (isOtaVersinoSwitchEnabled) {
                    if (otaDeviceInfo.otaVersion == 0) {
                        cases.add(new AutomatorCase("IC5_B0_F10"));
                    } else {
                        cases.add(new AutomatorCase("IC5_B0_F11"));
                    }
                    needSwitchTest = true;
                }
                if (isWorkModeSwitchEnabled) {
                    if (priorityWorkMode == 0) {
                        cases.add(new AutomatorCase("IC5_B0_F12"));
                    } else {
                        cases.add(new AutomatorCase("IC5_B0_F13"));
                    }
                    needSwitchTest = true;
                }

                if (needSwitchTest) {
                    if (BEE2_B0 != null && BEE2_B0.size() > 0) {
                        for (AutomatorCase ac : BEE2_B0) {
                            if (!isCaseFilePresent(ac)) {
                                continue;
                            }
                            cases.add(new AutomatorCase(ac.getName(), ac.isSupported()));
                        }
                    }
                }

                //add IC5_B0_FFF IC5_B0_FFE
                AutomatorCase extra = new AutomatorCase("IC5_B0_FFF");
                if (isCaseFilePresent(extra)) {
                    cases.add(extra);
                }

                extra = new AutomatorCase("IC5_B0_FFE");
                if (isCaseFilePresent(extra)) {
                    cases.add(extra);
                }
            }
        } else if (otaDeviceInfo.icType == 4) {//F10 ~F13
            // Example: icType 4 with bank enabled, the version switch on, otaVersion 1, the
            // work-mode switch off and every file present. That gives 57 catalogue cases, F11, 57
            // again, then FFF and FFE, for 117 entries.
            if (otaDeviceInfo.bankEnabled) {
                if (isOtaVersinoSwitchEnabled) {
                    if (otaDeviceInfo.otaVersion == 0) {
                        cases.add(new AutomatorCase("IC4_B1_F10"));
                    } else {
                        cases.add(new AutomatorCase("IC4_B1_F11"));
                    }
                    needSwitchTest = true;
                }
                if (isWorkModeSwitchEnabled) {
                    if (priorityWorkMode == 0) {
                        cases.add(new AutomatorCase("IC4_B1_F12"));
                    } else {
                        cases.add(new AutomatorCase("IC4_B1_F13"));
                    }
                    needSwitchTest = true;
                }

                if (needSwitchTest) {
                    if (BBPRO_B1 != null && BBPRO_B1.size() > 0) {
                        for (AutomatorCase ac : BBPRO_B1) {
                            if (!isCaseFilePresent(ac)) {
                                continue;
                            }
                            cases.add(new AutomatorCase(ac.getName(), ac.isSupported()));
                        }
                    }
                }

                //add IC4_B1_FFF IC4_B1_FFE
                AutomatorCase extra = new AutomatorCase("IC4_B1_FFF");
                if (isCaseFilePresent(extra)) {
                    cases.add(extra);
                }

                extra = new AutomatorCase("IC4_B1_FFE");
                if (isCaseFilePresent(extra)) {
                    cases.add(extra);
                }
            } else {
                // Bank disabled for icType 4: the switch names use IC4_B0, and the repeat covers
                // the 56-entry BBPRO_B0 list.
                if (isOtaVersinoSwitchEnabled) {
                    if (otaDeviceInfo.otaVersion == 0) {
                        cases.add(new AutomatorCase("IC4_B0_F10"));
                    } else {
                        cases.add(new AutomatorCase("IC4_B0_F11"));
                    }
                    needSwitchTest = true;
                }
                if (isWorkModeSwitchEnabled) {
                    if (priorityWorkMode == 0) {
                        cases.add(new AutomatorCase("IC4_B0_F12"));
                    } else {
                        cases.add(new AutomatorCase("IC4_B0_F13"));
                    }
                    needSwitchTest = true;
                }

                if (needSwitchTest) {
                    if (BBPRO_B0 != null && BBPRO_B0.size() > 0) {
                        for (AutomatorCase ac : BBPRO_B0) {
                            if (!isCaseFilePresent(ac)) {
                                continue;
                            }
                            cases.add(new AutomatorCase(ac.getName(), ac.isSupported()));
                        }
                    }
                }

                //add IC4_B0_FFF IC4_B0_FFE
                AutomatorCase extra = new AutomatorCase("IC4_B0_FFF");
                // parse reads IC4_B0_FFF as func 0xFF and IC4_B0_FFE as func 0xFE.
                if (isCaseFilePresent(extra)) {
                    cases.add(extra);
                }

                extra = new AutomatorCase("IC4_B0_FFE");
                if (isCaseFilePresent(extra)) {
                    cases.add(extra);
                }
            }
        } else {
            // An icType above 5 returns null, throwing away the cases gathered above.
            return null;
        }
        return cases;
    }

    /**
     * Codes are grouped by high byte: 0x01 for device states, 0x02 for OTA states, then 0x04 for
     * export and 0x08 for abort.
     */
    public static final int STATE_INIT = 0x0000;
    public static final int STATE_DEVICE_CONNECTING = 0x0100;
    public static final int STATE_DEVICE_PREPARED = 0x0101;

    public static final int STATE_OTA_PROCESSING = 0x0200;
    public static final int STATE_OTA_CASE_VALIDATING = 0x0201;
    public static final int STATE_OTA_CASE_PENDING = 0x0202;

    public static final int STATE_EXPORT_TO_EXCEL = 0x0400;
    public static final int STATE_ABORTED = 0x0800;

    /**
     * Only OTA_PROCESSING, OTA_CASE_VALIDATING, OTA_CASE_PENDING and ABORTED map to strings. INIT,
     * the device states, EXPORT_TO_EXCEL and any other value return null, and context is used only
     * for those four.
     */
    public static String parseState(Context context, int state) {
        String name = null;
        switch (state) {
            case AutomatorManager.STATE_OTA_PROCESSING: {
                name = context.getString(R.string.text_automator_state_ota_processing);
            }
            // Each case ends with a break placed after its block, so no case falls through into
            // the next.
            break;
            case AutomatorManager.STATE_OTA_CASE_VALIDATING: {
                name = context.getString(R.string.text_automator_state_case_validating);
            }
            break;
            case AutomatorManager.STATE_OTA_CASE_PENDING: {
                name = context.getString(R.string.text_automator_state_case_pending);
            }
            break;
            case AutomatorManager.STATE_ABORTED: {
                name = context.getString(R.string.text_automator_state_aborted);
            }
            break;
            default:
                break;
        }

        return name;
    }
}
