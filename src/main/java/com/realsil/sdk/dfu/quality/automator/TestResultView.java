/*
 * Compound layout that shows a test run's progress as current and max times, plus the success,
 * exception and error counts with each one's share of the total as a percentage. refresh has two
 * overloads with the same body, one for CaseTestReport and one for HrpTestReport, and both fill
 * the four text views through formatted string resources. A null report shows zeros everywhere. A
 * report with a zero total shows its raw counts with a 0 percent share, so no division by zero
 * takes place. The constructor inflates the layout into this view and calls refresh once, so the
 * text is set before any real report arrives.
 */
package com.realsil.sdk.dfu.quality.automator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.realsil.sdk.dfu.quality.R;
import com.realsil.sdk.dfu.quality.hrp.HrpTestReport;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class TestResultView extends LinearLayout {

    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    private TextView timesText;
    private TextView successText;
    private TextView exceptionText;
    private TextView failText;

    public TestResultView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflating with this as the root attaches the layout's views to this LinearLayout, so the
        // lookups below search its new children.
        View rootView = View.inflate(getContext(), R.layout.view_dfu_automator_test_result, this);

        timesText = rootView.findViewById(R.id.text_times);
        successText = rootView.findViewById(R.id.text_success);
        exceptionText = rootView.findViewById(R.id.text_exception);
        failText = rootView.findViewById(R.id.text_fail);
        // Fills every text view at once, so none is left blank before the first real report.
        refresh(new CaseTestReport());
    }

    public void refresh(CaseTestReport report) {
        if (report != null) {
            // The times line is set from current and max times whether or not any case has been
            // counted yet.
            timesText.setText(getResources().getString(R.string.rtk_dfu_automator_times_count,
                    report.getCurrentTimes(),
                    report.getMaxTimes()
            ));
            // Guards the three divisions below; with a zero total each share is given as 0F
            // instead.
            if (report.getTotalCount() > 0) {
                // The float cast keeps the fraction: 1 success out of 3 gives 100 * 1.0 / 3 ≈
                // 33.33 rather than the integer 33.
                successText.setText(getResources().getString(R.string.rtk_dfu_automator_pass_count,
                        report.getSuccessCount(),
                        100 * ((float) report.getSuccessCount()) / report.getTotalCount()
                ));

                exceptionText.setText(getResources().getString(R.string.rtk_dfu_automator_nt_count,
                        report.getExceptionCount(),
                        100 * ((float) report.getExceptionCount()) / report.getTotalCount()
                ));

                failText.setText(getResources().getString(R.string.rtk_dfu_automator_fail_count,
                        report.getErrorCount(),
                        100 * ((float) report.getErrorCount()) / report.getTotalCount()
                ));
            } else {
                // The total is zero here, so only the raw counts are real and each share is passed
                // as 0.
                successText.setText(getResources().getString(R.string.rtk_dfu_automator_pass_count,
                        report.getSuccessCount(), 0F));

                exceptionText.setText(getResources().getString(R.string.rtk_dfu_automator_nt_count,
                        report.getExceptionCount(), 0F));

                failText.setText(getResources().getString(R.string.rtk_dfu_automator_fail_count,
                        report.getErrorCount(), 0F));
            }
        } else {
            // A null report shows zero for every count, share and time value.
            successText.setText(getResources().getString(R.string.rtk_dfu_automator_pass_count,
                    0, 0F));

            exceptionText.setText(getResources().getString(R.string.rtk_dfu_automator_nt_count,
                    0, 0F));

            failText.setText(getResources().getString(R.string.rtk_dfu_automator_fail_count,
                    0, 0F));

            timesText.setText(getResources().getString(R.string.rtk_dfu_automator_times_count,
                    0,
                    0
            ));
        }
    }

    /**
     * Same steps as the CaseTestReport overload, reading the same getters from an HrpTestReport. A
     * change to the displayed text has to be made in both overloads.
     */
    public void refresh(HrpTestReport report) {
        if (report != null) {
            timesText.setText(getResources().getString(R.string.rtk_dfu_automator_times_count,
                    report.getCurrentTimes(),
                    report.getMaxTimes()
            ));
            if (report.getTotalCount() > 0) {
                successText.setText(getResources().getString(R.string.rtk_dfu_automator_pass_count,
                        report.getSuccessCount(),
                        100 * ((float) report.getSuccessCount()) / report.getTotalCount()
                ));

                exceptionText.setText(getResources().getString(R.string.rtk_dfu_automator_nt_count,
                        report.getExceptionCount(),
                        100 * ((float) report.getExceptionCount()) / report.getTotalCount()
                ));

                failText.setText(getResources().getString(R.string.rtk_dfu_automator_fail_count,
                        report.getErrorCount(),
                        100 * ((float) report.getErrorCount()) / report.getTotalCount()
                ));
            } else {
                successText.setText(getResources().getString(R.string.rtk_dfu_automator_pass_count,
                        report.getSuccessCount(), 0F));

                exceptionText.setText(getResources().getString(R.string.rtk_dfu_automator_nt_count,
                        report.getExceptionCount(), 0F));

                failText.setText(getResources().getString(R.string.rtk_dfu_automator_fail_count,
                        report.getErrorCount(), 0F));
            }
        } else {
            successText.setText(getResources().getString(R.string.rtk_dfu_automator_pass_count,
                    0, 0F));

            exceptionText.setText(getResources().getString(R.string.rtk_dfu_automator_nt_count,
                    0, 0F));

            failText.setText(getResources().getString(R.string.rtk_dfu_automator_fail_count,
                    0, 0F));

            timesText.setText(getResources().getString(R.string.rtk_dfu_automator_times_count,
                    0,
                    0
            ));
        }
    }
}
