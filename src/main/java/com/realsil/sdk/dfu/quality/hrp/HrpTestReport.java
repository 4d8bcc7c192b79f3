/*
 * Steps through a list of HrpCase test cases and writes each finished case as a row in an .xls
 * sheet through jxl. reset loads the list and the repeat counters; getNextHrpCase moves a cursor
 * and keeps the previous case as the last case. startCase marks the current case as processing,
 * and updateState or updateLastCaseState then set a final state. For pass, fail or exception these
 * bump the counters inherited from Report and append a row, creating the workbook on the first row
 * if none exists yet.
 */
package com.realsil.sdk.dfu.quality.hrp;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.core.utility.FileUtils;
import com.realsil.sdk.dfu.quality.Report;
import com.realsil.sdk.dfu.quality.TestCase;
import com.realsil.sdk.dfu.quality.TestResult;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WriteException;

public class HrpTestReport extends Report<HrpCase> {

    public static final String BASE_EXPORT_PATH = "OTA/report/hrp";

    private HrpCase mCurrentCase;

    /**
     * -1 means no case has been picked; getNextHrpCase increments first, so its first call selects
     * index 0.
     */
    private int mCurrentCaseIndex = -1;

    private int mCurrentTimes = 0x00;

    private int mMaxTimes = 0x00;

    private List<HrpCase> list = new ArrayList<>();

    private HrpCase mLastCase;

    public HrpCase getCurrentHrpCase() {
        return mCurrentCase;
    }

    public int getCurrentCaseIndex() {
        return mCurrentCaseIndex;
    }

    public List<HrpCase> getHrpCases() {
        return list;
    }

    public int getTotalCasesCount() {
        return list != null ? list.size() : 0;
    }

    /**
     * caseList may be null; getTotalCasesCount then returns 0 and getHrpCase returns null for any
     * index.
     */
    public void reset(int currentTimes, int maxTimes, List<HrpCase> caseList) {
        ZLogger.d("have " + (caseList != null ? caseList.size() : 0) + " test cases");
        mCurrentTimes = currentTimes;
        mMaxTimes = maxTimes;
        list = caseList;

        mCurrentCaseIndex = -1;
        mCurrentCase = null;
        mLastCase = null;

        // Only a first round (currentTimes 0 or 1) calls startRecord; later rounds, such as 2 or
        // 3, skip it.
        if (mCurrentTimes <= 1) {
            startRecord();
        }
    }

    public void startCase() {
        if (mCurrentCase != null) {
            mCurrentCase.setState(TestCase.STATE_PROCESSING);
            // Clears any earlier result so a rerun case does not still show its old outcome.
            mCurrentCase.setTestResult(null);
        }
    }

    public void updateState(int state, TestResult result) {
        if (mCurrentCase != null) {
            mCurrentCase.setState(state);
            // A null result keeps the case's stored result, which appendRow then uses in its
            // place.
            if (result != null) {
                mCurrentCase.setTestResult(result);
            }

            // Only PASS, FAIL and EXCEPTION count and write a row; other states just update the
            // case. Reporting PASS twice for one case counts it twice and writes two rows.
            switch (state) {
                case TestCase.STATE_PASS:
                    totalCount++;
                    successCount++;
                    appendRow(mCurrentCase, result);
                    break;
                case TestCase.STATE_FAIL:
                    totalCount++;
                    errorCount++;
                    appendRow(mCurrentCase, result);
                    break;
                case TestCase.STATE_EXCEPTION:
                    totalCount++;
                    exceptionCount++;
                    appendRow(mCurrentCase, result);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Same as updateState, but for the case before the current one, for results that arrive after
     * the cursor has moved on. Without a last case nothing changes.
     */
    public void updateLastCaseState(int state, TestResult result) {
        // update last case
        if (mLastCase != null) {
            mLastCase.setState(state);
            if (result != null) {
                mLastCase.setTestResult(result);
            }

            switch (state) {
                case TestCase.STATE_PASS:
                    totalCount++;
                    successCount++;
                    appendRow(mLastCase, result);
                    break;
                case TestCase.STATE_FAIL:
                    totalCount++;
                    errorCount++;
                    appendRow(mLastCase, result);
                    break;
                case TestCase.STATE_EXCEPTION:
                    totalCount++;
                    exceptionCount++;
                    appendRow(mLastCase, result);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The header sits in row 0, and mRow is raised before writing, so the first case goes to row 1
     * and its column 0 shows "0" (mRow - 1).
     */
    private void appendRow(HrpCase hrpCase, TestResult result) {
        if (hrpCase == null) {
            ZLogger.w("HrpCase == null");
            return;
        }

        if (result == null) {
            result = hrpCase.getTestResult();
        }

        // If creating the workbook fails, sheet stays null and the row is skipped with a warning.
        if (sheet == null) {
            createWorkbook();
        }

        if (sheet != null) {
            try {
                mRow++;
                sheet.addCell(new Label(0, mRow, String.valueOf(mRow - 1)));

                sheet.addCell(new Label(1, mRow, String.valueOf(hrpCase.getName())));

                // Column 2 is always written empty.
                sheet.addCell(new Label(2, mRow, ""));

                sheet.addCell(new Label(3, mRow, hrpCase.getStateCaption()));

                sheet.addCell(new Label(4, mRow, displayTimeFormat.format(hrpCase.getUpdateDate())));

                sheet.addCell(new Label(5, mRow, result != null ? result.getMessage() : null));

                ZLogger.v("add 2 sheet complete, mRow=" + mRow);
            } catch (WriteException e) {
                e.printStackTrace();
                ZLogger.e(e.toString());
            } catch (Exception e) {
                e.printStackTrace();
                ZLogger.e(e.toString());
            }
        } else {
            ZLogger.w("mSheet == null");
        }
    }

    public int getCurrentTimes() {
        return mCurrentTimes;
    }

    public int getMaxTimes() {
        return mMaxTimes;
    }

    public HrpCase getHrpCase(int index) {
        if (list != null) {
            if (index >= 0 && index < list.size()) {
                return list.get(index);
            }
        }
        return null;
    }

    /**
     * With three cases, calls one to three return true for indexes 0, 1 and 2. The fourth call
     * gets null at index 3, resets the index to -1 and returns false, while the last case is still
     * the third one, so updateLastCaseState can record it. A further call starts again at index 0.
     */
    public boolean getNextHrpCase() {
        mLastCase = mCurrentCase;
        mCurrentCaseIndex++;
        ZLogger.v("mCurrentCaseIndex=" + mCurrentCaseIndex);
        mCurrentCase = getHrpCase(mCurrentCaseIndex);
        if (mCurrentCase == null) {
            ZLogger.w("no pending automator case to pendding");
            mCurrentCaseIndex = -1;
            return false;
        } else {
            ZLogger.d("last: " + (mLastCase != null ? mLastCase.toString() : null));
            ZLogger.d("current: " + (mCurrentCase != null ? mCurrentCase.toString() : null));
            return true;
        }
    }


    public HrpCase getLastHrpCase() {
        return mLastCase;
    }

    @Override
    protected void createWorkbook() {
        ZLogger.d("initExcel ...");
        String baseDir = FileUtils.getSavePath(BASE_EXPORT_PATH);
        // The file name comes from today's date in dayFormat, so every workbook created on the
        // same day gets the same path.
        String filePath = baseDir + File.separator + dayFormat.format(new Date()) + ".xls";
        try {
            workbook = Workbook.createWorkbook(new File(filePath));
            sheet = workbook.createSheet("Automator Test", 0);
            // Writes six header cells in row 0, one for each column appendRow fills.
            mRow = 0;
            sheet.addCell(new Label(0, mRow, "序号"));
            sheet.addCell(new Label(1, mRow, "用例"));
            sheet.addCell(new Label(2, mRow, "升级方式"));
            sheet.addCell(new Label(3, mRow, "状态"));
            sheet.addCell(new Label(4, mRow, "更新时间"));
            sheet.addCell(new Label(5, mRow, "测试结果"));

            ZLogger.d("initExcel complete");
        } catch (IOException e) {
            e.printStackTrace();
        } catch (WriteException e) {
            e.printStackTrace();
        }
    }

}
