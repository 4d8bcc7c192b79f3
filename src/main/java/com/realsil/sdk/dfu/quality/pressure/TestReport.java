/*
 * Collects the outcome of each pressure test round. add updates the success, error and warning
 * counters and keeps only errors and warnings in the results list. When createWorkbook has set up
 * the sheet, add also appends one row per result to an .xls file under OTA/report/pressure.
 * startRecord clears the list, so each run starts empty; the counters, workbook, sheet and row
 * index are fields of the Report base class.
 */
package com.realsil.sdk.dfu.quality.pressure;

import com.realsil.sdk.core.utility.FileUtils;
import com.realsil.sdk.dfu.quality.Report;
import com.realsil.sdk.dfu.quality.TestResult;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WriteException;

/**
 * Pressure Test Report
 */
public class TestReport extends Report<TestResult> {

    public final static String BASE_EXPORT_PATH = "OTA/report/pressure";

    private List<TestResult> results = new ArrayList<>();

    @Override
    protected void createWorkbook() {
        // The name carries a timestamp from fileStampFormat, so workbooks created at different
        // times get different file names.
        String fileName = "pressure_TP_" + fileStampFormat.format(new Date()) + ".xls";
        String baseDir = FileUtils.getSavePath(BASE_EXPORT_PATH) + File.separator + fileName;
        File file = new File(baseDir);
        try {
            workbook = Workbook.createWorkbook(file);
            //creating the sheet as the page
            sheet = workbook.createSheet("Pressure Test", 0);
            // Row 0 holds the four column headers, and results start at row 1.
            mRow = 0;
            //add label to cell column and row (0,0)
            sheet.addCell(new Label(0, mRow, "测试序号"));
            sheet.addCell(new Label(1, mRow, "测试结果"));
            sheet.addCell(new Label(2, mRow, "时间"));
            sheet.addCell(new Label(3, mRow, "备注"));
            // initialized is set only after the sheet and headers are written; on an exception it
            // is left as it was.
            initialized = true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (WriteException e) {
            e.printStackTrace();
        }
    }

    public List<TestResult> getTestResults() {
        return results;
    }

    @Override
    public void startRecord() {
        super.startRecord();
        if (results != null) {
            results.clear();
        } else {
            results = new ArrayList<>();
        }
    }

    public void add(TestResult testResult) {
        if (testResult == null) {
            return;
        }
        String msg = "";
        // A type outside these three cases, such as info, changes no counter and is not listed,
        // yet it still gets a sheet row with an empty result text.
        switch (testResult.getType()) {
            case TestResult.TYPE_SUCCESS:
                // success
                totalCount++;
                successCount++;
                // A success resets the count of consecutive failures; errors and warnings both
                // extend it.
                continuousFailCount = 0;
                msg = "SUCCESS";
                break;
            case TestResult.TYPE_ERROR:
                // error
                totalCount++;
                errorCount++;
                continuousFailCount++;
                if (results == null) {
                    results = new ArrayList<>();
                }
                results.add(testResult);
                msg = "ERROR";
                break;
            case TestResult.TYPE_WARN:
                // warning
                totalCount++;
                exceptionCount++;
                continuousFailCount++;
                msg = "WARN";
                if (results == null) {
                    results = new ArrayList<>();
                }
                results.add(testResult);
                break;
        }
        if (sheet != null) {
            try {
                // The row index is advanced first, so the first result lands in row 1 and shows
                // sequence number 0 (mRow - 1).
                mRow++;
                sheet.addCell(new Label(0, mRow, String.valueOf(mRow - 1)));
                sheet.addCell(new Label(1, mRow, msg));
                sheet.addCell(new Label(2, mRow, displayTimeFormat.format(testResult.getCreateDate())));
                sheet.addCell(new Label(3, mRow, testResult.getMessage()));
            } catch (WriteException e) {
                e.printStackTrace();
            }
        }
    }
}
