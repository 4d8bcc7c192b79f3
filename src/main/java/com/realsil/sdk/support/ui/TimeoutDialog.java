/*
 * A dialog that makes the user wait twenty seconds before its single button can close it. Each
 * time it starts it shows the message format filled with 20 and runs a countdown whose ticks
 * rewrite the message with the seconds left and keep the button disabled; on finish the finished
 * message appears and the button is enabled. setMessage supplies both texts and has to be called
 * before the dialog starts for the first text to use them. Stopping the dialog cancels the
 * countdown.
 */
package com.realsil.sdk.support.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.support.R;

import java.util.Locale;

public class TimeoutDialog extends AlertDialog {

    private TextView messageView;
    private Button positiveButton;
    private boolean shown;
    private Handler handler;
    private String messageFormat, finishedMessage;
    private VerifyCountDownTimer countDownTimer = null;

    public TimeoutDialog(@NonNull Context context) {
        super(context);
    }

    public TimeoutDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    public TimeoutDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        handler = new Handler();
        View view = inflater.inflate(R.layout.rtk_timeout_dialog, null);
        messageView = view.findViewById(R.id.message);
        positiveButton = view.findViewById(R.id.button_positive);
        // The button cancels the dialog; each tick disables it and onFinish enables it again.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel();
            }
        });
        setView(view);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        shown = true;
        // messageFormat needs one integer conversion such as %d; an empty or null format leaves
        // the message blank.
        if (TextUtils.isEmpty(messageFormat)) {
            messageView.setText(null);
        } else {
            messageView.setText(String.format(messageFormat, 20));
        }

        // Any earlier timer is cancelled first so a restart never leaves two timers writing the
        // same views.
        if (null != countDownTimer) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        // Count down 20 seconds, ticking once per second
        countDownTimer = new VerifyCountDownTimer(20000L, 1000L);
        countDownTimer.start();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (null != countDownTimer) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        shown = false;
    }

    public void setMessage(String messageFormat, String finishedMessage) {
        this.messageFormat = messageFormat;
        this.finishedMessage = finishedMessage;
    }

    public class VerifyCountDownTimer extends CountDownTimer {

        public VerifyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            try {
                // Remaining milliseconds become whole seconds by integer division, so 14600 ms
                // shows 14. Locale.US keeps the digits ASCII. A null or unsuitable format throws
                // here and is only logged.
                messageView.setText(String.format(Locale.US, messageFormat, millisUntilFinished / 1000));
                positiveButton.setEnabled(false);
            } catch (Exception e) {
                ZLogger.e(e.toString());
            }
        }

        @Override
        public void onFinish() {
            try {
                messageView.setText(finishedMessage);
                positiveButton.setEnabled(true);
            } catch (Exception e) {
                ZLogger.e(e.toString());
            }
        }
    }
}
