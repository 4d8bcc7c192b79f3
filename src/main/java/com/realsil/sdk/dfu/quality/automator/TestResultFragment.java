/*
 * Bottom-sheet dialog that shows a test report as a summary view above a list of the automated
 * cases. The caller hands over the report with setTestResults before showing the sheet.
 * onCreateView reads that report once, when it builds the list and fills both the summary and the
 * adapter, so a report set while the view exists is not drawn until the view is created again.
 */
package com.realsil.sdk.dfu.quality.automator;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.realsil.sdk.dfu.quality.R;
import com.realsil.sdk.dfu.support.view.LineItemDecoration;
import com.realsil.sdk.support.widget.SmoothRecyclerView;

public class TestResultFragment extends BottomSheetDialogFragment {
    public static final String TAG = "TestResultFragment";

    TestResultView resultView;
    SmoothRecyclerView resultList;

    private CaseTestReport report;
    private TestResultAdapter adapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_automator_test_result, container, false);
        resultView = view.findViewById(R.id.test_result_view);
        resultList = view.findViewById(R.id.test_result);
        // Must run before the adapter is used below, because setupList is where the adapter is
        // created.
        setupList();
        // With no report, an empty CaseTestReport is used so that refresh and getAutomatorCases
        // still have an object to read.
        if (report == null) {
            report = new CaseTestReport();
        }
        resultView.refresh(report);
        adapter.setEntityList(report.getAutomatorCases());
        return view;
    }

    private void setupList() {
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        resultList.setLayoutManager(mLayoutManager);
        resultList.setHasFixedSize(true);
        resultList.addItemDecoration(new LineItemDecoration(getContext(), LinearLayoutManager.VERTICAL, 8));

        // Built with a null list; the real cases are set in onCreateView once the report is known.
        adapter = new TestResultAdapter(getContext(), null);
        resultList.setAdapter(adapter);
    }

    public void setTestResults(CaseTestReport report) {
        this.report = report;
    }
}
