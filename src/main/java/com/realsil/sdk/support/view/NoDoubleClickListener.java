package com.realsil.sdk.support.view;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that drops a click coming less than a second after the last accepted one.
 * Subclasses override onNoDoubleClick.
 */
public abstract class NoDoubleClickListener implements View.OnClickListener {
    public static final long MIN_CLICK_DELAY_TIME = 1000;

    /**
     * Starts one delay in the past, so the first click passes even when elapsedRealtime is still
     * under 1000 ms.
     */
    private long lastClickTime = -MIN_CLICK_DELAY_TIME;

    @Override
    public void onClick(View v) {
        // elapsedRealtime keeps counting in deep sleep and does not jump when the wall clock is
        // changed.
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime >= MIN_CLICK_DELAY_TIME) {
            lastClickTime = now;
            onNoDoubleClick(v);
        }
    }

    /**
     * The default does nothing, so a subclass that does not override it ignores clicks.
     */
    public void onNoDoubleClick(View v) {
    }
}
