/*
 * Keeps the case list and the position for one automator pass, and records finished cases as rows
 * of an Excel sheet written with the jxl library. getNextAutomatorCase steps through the list and
 * keeps the previous case as lastCase, so that case can be scored after its image is validated.
 * updateState and updateLastCaseState set a case's state and, for pass, fail or exception,
 * increase the inherited counters and append a row. The workbook is created on the first row, with
 * a header at row 0.
 */
package com.realsil.sdk.dfu.quality.automator;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.core.utility.FileUtils;
import com.realsil.sdk.dfu.DfuConstants;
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

public class CaseTestReport extends Report<AutomatorCase> {
    public static final String BASE_EXPORT_PATH = "OTA/report/case";
    /**
     * -1 means no case is selected; getNextAutomatorCase moves to 0 on its first call and back to
     * -1 when the list runs out.
     */
    private int currentCaseIndex = -1;
    /**
     * Pass number, counted from 1, and total passes; both are set by reset.
     */
    private int currentTimes = 0;
    private int maxTimes = 0;
    private List<AutomatorCase> automatorCases = new ArrayList<>();
    private AutomatorCase currentCase;
    private AutomatorCase lastCase;

    public AutomatorCase getCurrentAutomatorCase() {
        return currentCase;
    }

    public int getCurrentCaseIndex() {
        return currentCaseIndex;
    }

    public List<AutomatorCase> getAutomatorCases() {
        return automatorCases;
    }

    public int getTotalCasesCount() {
        if (automatorCases != null) {
            return automatorCases.size();
        } else {
            return 0;
        }
    }

    /**
     * Replaces the list and clears the position, the current case and the last case. startRecord
     * runs only when currentTimes is 1 or less, which from CaseActivity means the first pass
     * (mLoopCounter 0). The list may be null; getTotalCasesCount and getAutomatorCase handle that.
     */
    public void reset(int currentTimes, int maxTimes, List<AutomatorCase> automatorCases) {
        ZLogger.v("have " + (automatorCases != null ? automatorCases.size() : 0) + " test cases");
        this.currentTimes = currentTimes;
        this.maxTimes = maxTimes;
        this.automatorCases = automatorCases;
        this.currentCaseIndex = -1;
        this.currentCase = null;
        this.lastCase = null;
        if (this.currentTimes <= 1) {
            startRecord();
        }
    }

    /**
     * Clears any earlier result and stores the work mode; does nothing before the first
     * getNextAutomatorCase call.
     */
    public void startCase(int workMode) {
        if (currentCase != null) {
            currentCase.setState(TestCase.STATE_PROCESSING);
            currentCase.setTestResult(null);
            currentCase.setWorkmode(workMode);
        }
    }

    /**
     * Only pass, fail and exception are counted and written; other states, such as processing or
     * validating, change only the case. A null result keeps the case's stored result, which
     * writeRecordRow then uses.
     */
    public void updateState(int state, TestResult result) {
        if (currentCase != null) {
            currentCase.setState(state);
            if (result != null) {
                currentCase.setTestResult(result);
            }
            switch (state) {
                case TestCase.STATE_PASS:
                    totalCount++;
                    successCount++;
                    writeRecordRow(currentCase, result);
                    break;

                case TestCase.STATE_FAIL:
                    totalCount++;
                    errorCount++;
                    writeRecordRow(currentCase, result);
                    break;

                case TestCase.STATE_EXCEPTION:
                    totalCount++;
                    exceptionCount++;
                    writeRecordRow(currentCase, result);
                    break;
            }
        }
    }

    /**
     * Same counting and row writing as updateState, applied to the previous case after its
     * validation.
     */
    public void updateLastCaseState(int state, TestResult result) {
        if (lastCase != null) {
            lastCase.setState(state);
            if (result != null) {
                lastCase.setTestResult(result);
            }
        }
        switch (state) {
            case TestCase.STATE_PASS:
                totalCount++;
                successCount++;
                writeRecordRow(lastCase, result);
                break;

            case TestCase.STATE_FAIL:
                totalCount++;
                errorCount++;
                writeRecordRow(lastCase, result);
                break;

            case TestCase.STATE_EXCEPTION:
                totalCount++;
                exceptionCount++;
                writeRecordRow(lastCase, result);
                break;
        }
    }


    /**
     * mRow is incremented before writing, so the first record goes to row 1 under the header, with
     * serial number 0 (mRow - 1). Columns 0 to 5 match the header written by createWorkbook.
     */
    private void writeRecordRow(AutomatorCase automatorCase, TestResult result) {
        if (automatorCase == null) {
            ZLogger.w("automatorCase == null");
            return;
        }

        if (result == null) {
            result = automatorCase.getTestResult();
        }

        // If creation fails before a sheet exists, the row is skipped and a warning is logged.
        if (sheet == null) {
            createWorkbook();
        }
        if (sheet != null) {
            try {
                mRow = mRow + 1;
                sheet.addCell(new Label(0, mRow, String.valueOf(mRow - 1)));
                sheet.addCell(new Label(1, mRow, String.valueOf(automatorCase.getName())));
                sheet.addCell(new Label(2, mRow, DfuConstants.parseOtaMode(automatorCase.getWorkmode())));

                sheet.addCell(new Label(3, mRow, automatorCase.getStateCaption()));
                sheet.addCell(new Label(4, mRow, displayTimeFormat.format(automatorCase.getUpdateDate())));
                sheet.addCell(new Label(5, mRow, result != null ? result.getMessage() : null));

                ZLogger.v("add 2 sheet complete, mRow=" + mRow);
            } catch (WriteException e) {
                e.printStackTrace();
                ZLogger.e(e.toString());
            }
        } else {
            ZLogger.w("mSheet == null");
        }
    }


    public int getCurrentTimes() {
        return currentTimes;
    }

    public int getMaxTimes() {
        return maxTimes;
    }

    /**
     * False before the first case is selected and after the list runs out.
     */
    public boolean isCurrentCaseSupported() {
        if (currentCase != null) {
            return currentCase.isSupported();
        } else {
            return false;
        }
    }

    /**
     * Returns null for a null list or an index outside 0 to size - 1, which is how
     * getNextAutomatorCase detects the end.
     */
    public AutomatorCase getAutomatorCase(int caseId) {
        if (automatorCases != null && caseId >= 0 && caseId < automatorCases.size()) {
            return automatorCases.get(caseId);
        } else {
            return null;
        }
    }

    /**
     * With 3 cases, calls return true for indexes 0, 1 and 2; the fourth call finds nothing,
     * resets the index to -1 and returns false, leaving lastCase as the third case and currentCase
     * null.
     */
    public boolean getNextAutomatorCase() {
        lastCase = currentCase;
        currentCaseIndex = currentCaseIndex + 1;
        ZLogger.v("mCurrentCaseIndex=" + currentCaseIndex);
        currentCase = getAutomatorCase(currentCaseIndex);
        if (currentCase == null) {
            ZLogger.w("no pending automator case to pendding");
            currentCaseIndex = -1;
            return false;
        } else {
            ZLogger.d("last: " + (lastCase != null ? lastCase.toString() : null));
            ZLogger.d("current: " + (currentCase != null ? currentCase.toString() : null));
            return true;
        }
    }

    public AutomatorCase getLastAutomatorCase() {
        return lastCase;
    }

    /**
     * Names the file with the current time through fileStampFormat and an .xls extension under
     * BASE_EXPORT_PATH, and writes the header in row 0. IO and write errors are only printed.
     */
    @Override
    protected void createWorkbook() {
        ZLogger.d("initExcel ...");
        String outputPath = FileUtils.getSavePath(BASE_EXPORT_PATH) + File.separator + fileStampFormat.format(new Date()) + ".xls";
        try {
            workbook = Workbook.createWorkbook(new File(outputPath));
            sheet = workbook.createSheet("Automator Test", 0);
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
