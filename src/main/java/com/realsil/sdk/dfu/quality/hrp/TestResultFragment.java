/*
 * Shows an HrpTestReport in a bottom sheet: a summary view refreshed from the report and a list of
 * its cases. The report has to be passed in with setTestResults before the view is created.
 * Without one, an empty new report is shown.
 */
package com.realsil.sdk.dfu.quality.hrp;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.realsil.sdk.dfu.quality.R;
import com.realsil.sdk.dfu.quality.automator.TestResultView;
import com.realsil.sdk.dfu.support.view.LineItemDecoration;
import com.realsil.sdk.support.widget.SmoothRecyclerView;

public class TestResultFragment extends BottomSheetDialogFragment  {

    public static final String TAG = "TestResultFragment";

    private HrpTestReport report;

    TestResultView resultView;

    SmoothRecyclerView recyclerView;

    private TestResultAdapter adapter;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_automator_test_result, container, false);
        resultView = root.findViewById(R.id.test_result_view);
        recyclerView = root.findViewById(R.id.test_result);

        // Must run before setEntityList below, because it is what creates the adapter.
        initRecyclerView();

        if (report == null) {
            report = new HrpTestReport();
        }
        resultView.refresh(report);
        // The adapter gets the report's own case list, the same object getHrpCases returns.
        adapter.setEntityList(report.getHrpCases());
        return root;
    }


    private void initRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new LineItemDecoration(getContext(),LinearLayoutManager.VERTICAL,8));

        // Starts with a null list, which onCreateView fills in right after this method returns.
        adapter = new TestResultAdapter(getContext(),null);
        recyclerView.setAdapter(adapter);

    }

    public void setTestResults(HrpTestReport report){
        // Only stores the reference; a view that already exists is not refreshed.
        this.report = report;
    }

}
