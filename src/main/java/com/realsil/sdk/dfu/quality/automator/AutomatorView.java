/*
 * Shows the progress of an automated test run inside a LinearLayout inflated from
 * view_dfu_automator. The layout has a case-name row, a case-state row, a message line, and a
 * progress bar with a percentage label. Callers push data in through refresh (for either report
 * type), setProgress, setMessage or setState, and updateProcessState, and each call writes
 * straight into the child views. The percentage label is not set by setProgress directly: it is
 * refreshed through progressHandler, which reads the bar's current value when its message runs.
 */
package com.realsil.sdk.dfu.quality.automator;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.realsil.sdk.dfu.quality.R;
import com.realsil.sdk.dfu.quality.hrp.HrpCase;
import com.realsil.sdk.dfu.quality.hrp.HrpTestReport;
import com.realsil.sdk.support.view.SettingsItem;

import java.util.Locale;

public class AutomatorView extends LinearLayout {
    SettingsItem caseNameItem;
    SettingsItem caseStateItem;
    TextView messageView;
    ProgressBar progressBar;
    TextView progressNumberView;
    private String progressFormat = "%1d/%2d";
    private int progress;
    private CharSequence mMessage;

    /**
     * Created in the constructor without a Looper argument, so it is bound to the looper of the
     * thread that builds the view; posting message 0 to it later re-renders the percentage text
     * from the bar.
     */
    private Handler progressHandler;

    public AutomatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View view = View.inflate(getContext(), R.layout.view_dfu_automator, this);
        caseNameItem = view.findViewById(R.id.view_case_name);
        caseStateItem = view.findViewById(R.id.view_case_state);
        messageView = view.findViewById(R.id.message);
        progressBar = view.findViewById(R.id.progress);
        progressNumberView = view.findViewById(R.id.progress_number);

        progressHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Reads the bar rather than the progress field, so the label shows the value the
                // bar actually holds when the message is handled; for example, 42 becomes "42%".
                int progress = progressBar.getProgress();
                progressNumberView.setText(String.format(Locale.US, "%1d%%", progress));
            }
        };

        // Sets the initial state. mMessage is still null here, so setMessage hides the message
        // line, setProgress(-1) hides the bar and label, and showCaseInfo with a null case clears
        // both rows and greys the name.
        setProgress(-1);
        setMessage(mMessage);
        showCaseInfo(-1, 0, null);
    }

    public void setIndeterminate(boolean indeterminate) {
        if (progressBar != null)
            progressBar.setIndeterminate(indeterminate);
    }

    /**
     * Behaves exactly like setMessage: non-null text is shown and remembered in mMessage, while
     * null hides the line but keeps the last remembered text.
     */
    public void setState(CharSequence message) {
        if (message != null) {
            messageView.setText(message);
            messageView.setVisibility(View.VISIBLE);
            mMessage = message;
        } else {
            messageView.setVisibility(View.GONE);
        }
    }

    public void setMessage(CharSequence message) {
        if (message != null) {
            messageView.setText(message);
            messageView.setVisibility(View.VISIBLE);
            mMessage = message;
        } else {
            messageView.setVisibility(View.GONE);
        }
    }

    /**
     * Overwrites only the state row; a later refresh replaces it again with the case's own state
     * caption.
     */
    public void updateProcessState(String message) {
        caseStateItem.setSubTitle(message);
    }

    /**
     * The report's index is zero-based and is shifted to one-based for display, so index 2 of 5
     * cases is shown as 3 of 5. A null report leaves the view untouched.
     */
    public void refresh(CaseTestReport report) {
        if (report != null) {
            showCaseInfo(report.getCurrentCaseIndex() + 1, report.getTotalCasesCount(), report.getCurrentAutomatorCase());
        }
    }

    /**
     * A null case resets both rows to empty with the grey colour. Otherwise the name row is filled
     * from text_automator_case_name_detail with index, total and name, and turned green.
     */
    private void showCaseInfo(int currentIndex, int totalCount, AutomatorCase automatorCase) {
        if (automatorCase != null) {
            caseNameItem.setSubTitle(getContext().getString(R.string.text_automator_case_name_detail,
                    currentIndex, totalCount, automatorCase.getName()));
            caseNameItem.setSubTextColor(ContextCompat.getColor(getContext(), R.color.material_green_500));
            caseStateItem.setSubTitle(automatorCase.getStateCaption());
        } else {
            caseNameItem.setSubTitle(null);
            caseNameItem.setSubTextColor(ContextCompat.getColor(getContext(), R.color.material_grey_500));
            caseStateItem.setSubTitle(null);
        }
    }

    public void refresh(HrpTestReport report) {
        if (report != null) {
            showHrpCaseInfo(report.getCurrentCaseIndex() + 1, report.getTotalCasesCount(), report.getCurrentHrpCase());
        }
    }

    /**
     * Mirrors showCaseInfo for HRP cases, using the same string resource and colours.
     */
    private void showHrpCaseInfo(int currentIndex, int totalCount, HrpCase hrpCase) {
        if (hrpCase != null) {
            caseNameItem.setSubTitle(getContext().getString(R.string.text_automator_case_name_detail,
                    currentIndex, totalCount, hrpCase.getName()));
            caseNameItem.setSubTextColor(ContextCompat.getColor(getContext(), R.color.material_green_500));
            caseStateItem.setSubTitle(hrpCase.getStateCaption());
        } else {
            caseNameItem.setSubTitle(null);
            caseNameItem.setSubTextColor(ContextCompat.getColor(getContext(), R.color.material_grey_500));
            caseStateItem.setSubTitle(null);
        }
    }

    /**
     * Any negative value hides both bar and label, while zero and above show them. The value is
     * still passed to the bar in both cases.
     */
    public void setProgress(int progress) {
        this.progress = progress;

        if (this.progress < 0) {
            progressBar.setVisibility(View.GONE);
            progressNumberView.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            progressNumberView.setVisibility(View.VISIBLE);
        }

        progressBar.setProgress(progress);
        updateProgressText();
    }

    private void updateProgressText() {
        // Queues message 0 only when none is pending, so a burst of setProgress calls yields one
        // label update that shows the latest bar value.
        if (progressHandler != null && !progressHandler.hasMessages(0))
            progressHandler.sendEmptyMessage(0);
    }

}
