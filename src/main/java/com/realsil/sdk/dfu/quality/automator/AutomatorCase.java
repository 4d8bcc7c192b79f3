/*
 * Describes one automated OTA test case whose settings are encoded in its name, such as IC4_B1_M1A
 * or IC3_B0_F05. The constructor stores the name and at once runs parse, which fills icType,
 * bankSupported, mode and func from the IC, _B, _M and _F parts. A missing IC, _M or _F part
 * yields the 0xFF markers, and a missing _B part leaves bank support false. supported marks
 * whether the case is selected to run. workmode is never parsed and changes only through
 * setWorkmode.
 */
package com.realsil.sdk.dfu.quality.automator;

import android.text.TextUtils;
import android.util.SparseArray;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.quality.TestCase;

import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public class AutomatorCase extends TestCase {

    // invalid func or mode value
    public static final int FUNC_NT = 0xFF;
    public static final int MODE_NT = 0xFF;

    // invalid IC Type
    public static final int IC_NT = 0xFF;

    private boolean supported;// whether you want to test current case

    private static final Pattern imagePathPattern = Pattern.compile("/IC[3-5]_B[0-1]_M|F[0-6][0-9]\\.bin/");
    private static final Pattern imageNamePattern = Pattern.compile("/IC[3-5]_B[0-1]_M|F[0-6][0-9]");
    private static final Pattern modeNamePattern = Pattern.compile("IC[3-5]_B[0-1]_M[0-6][0-9]");
    private static final Pattern funcNamePattern = Pattern.compile("IC[3-5]_B[0-1]_F[0-6][0-9]");

    //base info
    private int icType;
    private boolean bankSupported;

    //image info
    private boolean modeFound;
    private int mode;
    private boolean funcFound;
    private int func;

    // work mode when OTA upgrade done
    private int workmode;

    /**
     * Maps a func value to its Func record; the static block adds a single entry, for value 1.
     */
    public final static SparseArray<Func> funcMap = new SparseArray<>();

    static {
        funcMap.put(1, new Func(1, "single image"));
    }

    /**
     * Starts empty, and nothing in this class adds entries to it.
     */
    public final static SparseArray<Mode> modeMap = new SparseArray<>();

    public static class Func {
        public static final int IMAGE_IC_CONFLICT = 0x04;

        public int value;
        public String desCn;

        public Func(int value, String desCn) {
            this.value = value;
            this.desCn = desCn;
        }
    }

    public static class Mode {
        public int value;
        public String desCn;

        public Mode(int value, String desCn) {
            this.value = value;
            this.desCn = desCn;
        }
    }

    /**
     * The case is marked supported by default.
     */
    public AutomatorCase(String name) {
        this(name, true);
    }

    public AutomatorCase(String name, boolean supported) {
        // name has to be assigned before parse runs, because parse reads only that field;
        // createDate and updateDate are inherited fields and get the construction time.
        this.name = name;
        this.supported = supported;
        this.createDate = new Date();
        this.updateDate = new Date();
        parse();
    }

    /**
     * Parses names such as IC3_B0_M02 or IC4_B1_F03:
     * one decimal digit after "IC" and "_B", two hex digits after "_M" and "_F".
     */
    private void parse() {
        // An empty or null name returns early, which leaves icType, mode and func at 0 rather than
        // their 0xFF markers, and both found flags false.
        if (TextUtils.isEmpty(name)) {
            ZLogger.d("invalid name");
            return;
        }

        int indexIc = name.indexOf("IC");
        if (indexIc >= 0) {
            // Reads the one character after the first "IC" as a decimal digit, so IC4_B0_M1A gives
            // 4. A non-digit there throws NumberFormatException, and a name that ends right after
            // IC throws StringIndexOutOfBoundsException.
            icType = Integer.parseInt(name.substring(indexIc + 2, indexIc + 2 + 1), 10);
        } else {
            icType = IC_NT;
        }

        int indexB = name.indexOf("_B");
        if (indexB >= 0) {
            int bank = Integer.parseInt(name.substring(indexB + 2, indexB + 2 + 1), 10);
            // Only a bank digit of 1 enables bank support; _B0 or any other digit leaves it false.
            bankSupported = (bank == 1);
        } else {
            bankSupported = false;
        }

        int indexM = name.indexOf("_M");
        if (indexM >= 0) {
            modeFound = true;
            // Two hex digits, matching the %02X format used to build names: M1A gives 0x1A = 26.
            mode = Integer.parseInt(name.substring(indexM + 2, indexM + 2 + 2), 16);
        } else {
            modeFound = false;
            mode = MODE_NT;
        }

        int indexF = name.indexOf("_F");
        if (indexF >= 0) {
            funcFound = true;
            // The first "_F" is used, so IC3_B1_FFE yields "FE" = 254 and IC3_B1_FFF yields 255,
            // which equals FUNC_NT even though funcFound is true.
            func = Integer.parseInt(name.substring(indexF + 2, indexF + 2 + 2), 16);
        } else {
            funcFound = false;
            func = FUNC_NT;
        }
    }

    public boolean isSupported() {
        return supported;
    }

    public void setSupported(boolean supported) {
        this.supported = supported;
    }

    public int getIcType() {
        return icType;
    }

    public boolean isBankSupported() {
        return bankSupported;
    }

    public int getMode() {
        return mode;
    }

    public int getFunc() {
        return func;
    }

    public int getWorkmode() {
        return workmode;
    }

    public void setWorkmode(int workmode) {
        this.workmode = workmode;
    }

    @Override
    public String toString() {
        // Each field is prefixed by a comma. For IC4_B0_M1A the result is ", name=IC4_B0_M1A,
        // supported=true, icType=4(0x04), bank=false, mode=26(0x1A), func=255(0xFF)".
        String out = "";
        out += String.format(Locale.US, ", name=%s", name);
        out += String.format(Locale.US, ", supported=%b", supported);
        out += String.format(Locale.US, ", icType=%d(0x%02X)", icType, icType);
        out += String.format(Locale.US, ", bank=%b", bankSupported);
        out += String.format(Locale.US, ", mode=%d(0x%02X)", mode, mode);
        out += String.format(Locale.US, ", func=%d(0x%02X)", func, func);
        return out;
    }
}
