/*
 * Shows a status message, a progress bar with a percent label, and average and real-time transfer
 * speeds. setProgress stores the progress and throughput, sets the bar, then asks updateHandler to
 * redraw the labels. The handler reads the bar's value and the stored throughput when the message
 * is handled. A message can also hide the whole view after a delay through hideHandler.
 */
package com.realsil.sdk.dfu.support.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.model.Throughput;
import com.realsil.sdk.dfu.support.R;

import java.util.Locale;

public class MessageView extends RelativeLayout {
	/**
	 * Set to -1 when setProgress receives null info.
	 */
	private int progress;
	private CharSequence mMessage;
	private String progressFormat = "%1d/%2d";

	private TextView messageText;
	private ProgressBar progressBar;
	private TextView progressNumberText;
	private LinearLayout throughputLayout;
	private Handler updateHandler;
	private Handler hideHandler;
	private TextView averSpeedText;
	private TextView realSpeedText;

	private Throughput throughput;

	public MessageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		View root = inflate(getContext(), R.layout.view_dfu_message, this);
		messageText = root.findViewById(R.id.message);
		progressBar = root.findViewById(R.id.progress);
		progressNumberText = root.findViewById(R.id.progress_number);
		throughputLayout = root.findViewById(R.id.ll_throughput);
		averSpeedText = root.findViewById(R.id.text_aver_speed);
		realSpeedText = root.findViewById(R.id.text_real_speed);

		// The no-argument Handler binds to the looper of the thread running this constructor, so
		// label updates run on that thread.
		updateHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				// Reads the bar rather than the field, so the label follows the bar's clamped
				// value. For example, 42 shows "42%", and 0 or less shows "--".
				int currentProgress = progressBar.getProgress();
				if (currentProgress > 0) {
					progressNumberText.setText(String.format(Locale.US, "%1d%%", currentProgress));
				} else {
					progressNumberText.setText("--");
				}

				if (throughput != null) {
					throughputLayout.setVisibility(View.VISIBLE);
					// Speeds are divided by 1000 and shown with two decimals; for example, 12340
					// becomes "12.34 KB/s".
					averSpeedText.setText(String.format(Locale.US, "%.2f KB/s", throughput.speed / 1000f));
					realSpeedText.setText(String.format(Locale.US, "%.2f KB/s", throughput.realSpeed / 1000f));
				} else {
					averSpeedText.setText("--");
					realSpeedText.setText("--");
					throughputLayout.setVisibility(View.GONE);
				}
			}
		};
		hideHandler = new Handler();

		if (progress > 0) {
			refreshProgressUi();
		}
		if (mMessage != null) {
			setMessage(mMessage);
		}
	}

	public void setIndeterminate(boolean indeterminate) {
		if (progressBar != null) {
			progressBar.setIndeterminate(indeterminate);
		}
	}

	/**
	 * A null message hides the text but keeps the earlier mMessage.
	 */
	public void setMessage(CharSequence message) {
		if (message != null) {
			messageText.setText(message);
			messageText.setVisibility(View.VISIBLE);
			mMessage = message;
		} else {
			messageText.setVisibility(View.GONE);
		}
	}

	/**
	 * Hides the whole view after delay milliseconds. Earlier scheduled hides are not cancelled, so
	 * each call adds its own.
	 */
	public void setMessage(CharSequence message, long delay) {
		setMessage(message);

		if (hideHandler == null) {
			hideHandler = new Handler();
		}
		hideHandler.postDelayed(() -> hideView(), delay);
	}

	private void hideView() {
		setVisibility(View.GONE);
	}

	public void setProgress(DfuProgressInfo progressInfo) {
		if (progressInfo == null) {
			this.progress = -1;
			this.throughput = null;
		} else {
			this.progress = progressInfo.getProgress();
			this.throughput = progressInfo.getThroughput();
		}
		progressBar.setProgress(progress);
		refreshProgressUi();
	}

	/**
	 * Clears throughput, so the next redraw hides the speed row.
	 */
	public void setProgress(int progress) {
		this.progress = progress;
		this.throughput = null;
		progressBar.setProgress(this.progress);
		refreshProgressUi();
	}

	/**
	 * At most one update message is queued at a time. Several setProgress calls before it runs
	 * collapse into one redraw that reads the latest bar value and throughput.
	 */
	private void refreshProgressUi() {
		if (updateHandler != null && !updateHandler.hasMessages(0)) {
			updateHandler.sendEmptyMessage(0);
		}
	}
}
