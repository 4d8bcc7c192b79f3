/*
 * A compound view that inflates its own layout and shows the success, exception and fail counts of
 * a TestReport, each with its share of the total as a percentage. refresh can be called repeatedly
 * to update the same three text views. The constructor calls it once with an empty report, so the
 * texts are filled from the start.
 */
package com.realsil.sdk.dfu.quality.pressure;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.realsil.sdk.dfu.quality.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class TestResultView extends LinearLayout {
    private TextView successText;
    private TextView exceptionText;
    private TextView failText;
    private @SuppressLint("SimpleDateFormat")
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    public TestResultView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View view = View.inflate(getContext(), R.layout.view_dfu_pressure_test_result, this);
        successText = view.findViewById(R.id.text_success);
        exceptionText = view.findViewById(R.id.text_exception);
        failText = view.findViewById(R.id.text_fail);
        refresh(new TestReport());
    }

    public void refresh(TestReport testReport) {
        // Each percentage is the count times 100 divided by the total, in float; for example, 3
        // successes out of 4 total gives 75.0. This branch keeps a zero total from producing a
        // non-finite value.
        if (testReport.getTotalCount() > 0) {
            successText.setText(getResources().getString(R.string.rtk_dfu_pressure_success_count,
                    testReport.getSuccessCount(), 100f * testReport.getSuccessCount() / testReport.getTotalCount()));
            exceptionText.setText(getResources().getString(R.string.rtk_dfu_pressure_exception_count,
                    testReport.getExceptionCount(), 100f * testReport.getExceptionCount() / testReport.getTotalCount()));
            // The fail line is filled from getErrorCount.
            failText.setText(getResources().getString(R.string.rtk_dfu_pressure_fail_count,
                    testReport.getErrorCount(), 100f * testReport.getErrorCount() / testReport.getTotalCount()));
        } else {
            // With no tests counted, each percentage is passed as 0, while the raw counts are
            // still shown.
            successText.setText(getResources().getString(R.string.rtk_dfu_pressure_success_count, testReport.getSuccessCount(), 0f));
            exceptionText.setText(getResources().getString(R.string.rtk_dfu_pressure_exception_count, testReport.getExceptionCount(), 0f));
            failText.setText(getResources().getString(R.string.rtk_dfu_pressure_fail_count, testReport.getErrorCount(), 0f));
        }
    }
}
