/*
 * A dialog with a horizontal progress bar, a message line and a percentage label, built from a
 * custom layout. Setters called before the dialog is created only store their values in fields;
 * onCreate inflates the views and replays those values, after which the setters write to the views
 * directly. Progress and max changes ask a handler to refresh the label, and one setMessage
 * overload also schedules the dialog to cancel itself after a delay.
 */
package com.realsil.sdk.support.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.realsil.sdk.support.R;

public class RtkProcessDialog extends AlertDialog {

    private ProgressBar progressBar;
    private TextView messageView;

    private int progress;
    private CharSequence mMessage;
    private int max;
    private boolean shown;
    private boolean indeterminate;
    private Handler dismissHandler;

    private Handler progressHandler;
    private TextView progressNumberView;
    private String progressFormat = "%1d/%2d";

    public RtkProcessDialog(@NonNull Context context) {
        super(context);
    }

    public RtkProcessDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    public RtkProcessDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Refreshes the label from the bar's current progress, printed raw with no scaling by max:
        // progress 7 shows as " 7%", 45 as "45%". The handler is bound to the looper of the thread
        // running onCreate.
        progressHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                int progress = progressBar.getProgress();
                progressNumberView.setText(String.format("%2d%%", progress));
            }
        };

        dismissHandler = new Handler();
        View view = inflater.inflate(R.layout.rtk_horizontal_progress_dialog, null);
        progressBar = view.findViewById(R.id.progress);
        messageView = view.findViewById(R.id.message);
        progressNumberView = view.findViewById(R.id.progress_number);
        // The custom view has to be set before super.onCreate, which is where AlertDialog installs
        // its content.
        setView(view);
        // Values set before onCreate were only held in fields. Max, progress, message and
        // indeterminate mode are applied here, max only when it is positive.
        if (max > 0) {
            setMax(max);
        }
        if (indeterminate) {
            setIndeterminate(true);
        }
        if (progress > 0) {
            setProgress(progress);
        }
        if (mMessage != null) {
            setMessage(mMessage);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        shown = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        shown = false;
    }

    public void setIndeterminate(boolean indeterminate) {
        if (progressBar != null) {
            progressBar.setIndeterminate(indeterminate);
        } else {
            this.indeterminate = indeterminate;
        }
    }

    @Override
    public void setMessage(CharSequence message) {
        // A non-null progressBar marks that onCreate has inflated the views, messageView included.
        if (progressBar != null) {
            messageView.setText(message);
        } else {
            this.mMessage = message;
        }
    }

    /**
     * Shows the message, then cancels the dialog after dismiss milliseconds; 2000 cancels it two
     * seconds later. The handler is made on demand when this runs before onCreate. Each call posts
     * its own cancel.
     */
    public void setMessage(CharSequence message, long dismiss) {
        setMessage(message);

        if(dismissHandler==null){
            dismissHandler = new Handler();
        }
        dismissHandler.postDelayed(() -> dismissDialog(), dismiss);
    }

    private void dismissDialog() {
        cancel();
    }

    public void setProgress(int value) {
        // Like the other setters, a value set before onCreate is only stored in the field.
        if (progressBar != null) {
            progressBar.setProgress(value);
            updateProgressText();
        } else {
            this.progress = value;
        }
    }

    public void setMax(int max) {
        if (progressBar != null) {
            progressBar.setMax(max);
            updateProgressText();
        } else {
            this.max = max;
        }
    }

    /**
     * Sends message 0 only when none is pending, so several progress or max changes in a row cause
     * a single label refresh.
     */
    private void updateProgressText() {
        if (progressHandler != null && !progressHandler.hasMessages(0))
            progressHandler.sendEmptyMessage(0);
    }
}
