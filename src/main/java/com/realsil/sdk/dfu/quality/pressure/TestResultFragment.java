/*
 * Shows a TestReport in a bottom sheet: a summary view with counts and percentages above a
 * vertical list of individual test results. The caller passes the report in through setTestResults
 * before the dialog is shown, and onCreateView reads it once. If no report was set, an empty one
 * is used instead. A report set after the view exists is stored but not displayed until the view
 * is created again.
 */
package com.realsil.sdk.dfu.quality.pressure;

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

/**
 * A fragment representing test result
 * in {@link BottomSheetDialogFragment}.
 */
public class TestResultFragment extends BottomSheetDialogFragment {
    public static final String TAG = "TestResultFragment";
    TestResultView resultView;
    SmoothRecyclerView recyclerView;

    private TestReport testReport;
    private TestResultAdapter adapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_pressure_test_result, container, false);
        resultView = view.findViewById(R.id.test_result_view);
        recyclerView = view.findViewById(R.id.test_result);
        // This must run before the adapter is filled below, because it creates the adapter that
        // setEntityList is called on.
        setupRecyclerView();

        // If setTestResults was never called or was given null, the report is replaced by an empty
        // one, so both refresh and the list get a valid object.
        if (testReport == null) {
            testReport = new TestReport();
        }
        resultView.refresh(testReport);
        adapter.setEntityList(testReport.getTestResults());
        return view;
    }

    private void setupRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new LineItemDecoration(getContext(),
                LinearLayoutManager.VERTICAL, 8));
        adapter = new TestResultAdapter(getContext(), null);
        recyclerView.setAdapter(adapter);
    }

    /**
     * This only stores the report; it is shown the next time onCreateView runs.
     */
    public void setTestResults(TestReport testReport) {
        this.testReport = testReport;
    }
}
