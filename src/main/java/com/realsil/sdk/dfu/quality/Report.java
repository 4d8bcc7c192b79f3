/*
 * Base class for test reports saved as Excel workbooks with the jxl library. A subclass implements
 * createWorkbook to set workbook and sheet. startRecord zeroes the counters and then creates the
 * workbook, and export writes and closes it. The counters and mRow are protected fields left for
 * subclasses to advance, and the getters expose the counters to callers.
 */
package com.realsil.sdk.dfu.quality;

import com.realsil.sdk.core.logger.ZLogger;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

public abstract class Report<T> {

    /**
     * Locale.US keeps the formatted digits and separators the same whatever the device locale is.
     */
    protected final static SimpleDateFormat fileStampFormat = new SimpleDateFormat("MM_dd_HH_mm_ss", Locale.US);
    protected final static SimpleDateFormat displayTimeFormat = new SimpleDateFormat("MM/dd HH:mm:ss", Locale.US);
    protected final static SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy_MM_dd", Locale.US);

    protected boolean initialized;
    protected WritableWorkbook workbook;
    protected WritableSheet sheet;
    protected int mRow;

    protected int totalCount = 0;
    protected int successCount = 0;
    protected int exceptionCount = 0;
    protected int errorCount = 0;
    protected int continuousFailCount = 0;

    protected abstract void createWorkbook();

    /**
     * Counters are zeroed before createWorkbook, so a new run does not carry over the last run's
     * totals. mRow is not reset here.
     */
    public void startRecord() {
        ZLogger.v("startRecord...");
        totalCount = 0;
        successCount = 0;
        exceptionCount = 0;
        errorCount = 0;
        continuousFailCount = 0;
        createWorkbook();
    }

    /**
     * Creates the workbook on demand if startRecord never ran. Write errors are only logged, so
     * callers get no failure signal. The workbook is closed after writing, also when it fails.
     */
    public void export() {
        if (workbook == null) {
            createWorkbook();
        }
        if (workbook == null) {
            ZLogger.d("export failed, mWorkbook == null");
            return;
        }
        try {
            ZLogger.v("writing xls file...");
            // The inner try/finally closes the workbook even when write throws. A failure in close
            // also reaches the outer catches.
            try {
                workbook.write();
            } finally {
                workbook.close();
            }
            ZLogger.v("write xls completed");
        } catch (IOException e) {
            e.printStackTrace();
            ZLogger.e(e.toString());
        } catch (RowsExceededException e) {
            e.printStackTrace();
            ZLogger.e(e.toString());
        } catch (WriteException e) {
            e.printStackTrace();
            ZLogger.e(e.toString());
        } catch (Exception e) {
            e.printStackTrace();
            ZLogger.e(e.toString());
        }
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public int getExceptionCount() {
        return exceptionCount;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public int getContinuousFailCounter() {
        return continuousFailCount;
    }
}
