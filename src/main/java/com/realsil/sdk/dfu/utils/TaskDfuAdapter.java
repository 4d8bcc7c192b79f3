package com.realsil.sdk.dfu.utils;

import android.content.Context;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.DfuConstants;
import com.realsil.sdk.dfu.core.BaseDfuThread;
import com.realsil.sdk.dfu.model.Throughput;

/**
 * An adapter that hands its device to a {@link BaseDfuThread}: it follows the task's process
 * state (idle again at 258, 259 and 260), aborts the task and activates its image.
 */
public abstract class TaskDfuAdapter<T extends BaseDfuThread> extends DfuAdapter {
    protected volatile T mDfuTask;
    protected volatile int mTaskProcessState;
    private volatile Thread mActiveThread;

    protected TaskDfuAdapter(Context context) {
        super(context);
    }

    /**
     * The task runs, waits for activation (523) or activates.
     */
    protected boolean isOtaProcessing() {
        // Both volatile fields are read once into locals, so each null check and the isAlive call
        // below use the same object even if another thread replaces the field.
        T task = mDfuTask;
        Thread activeThread = mActiveThread;
        // A task whose thread has already ended still counts as processing while it waits for
        // activation.
        return (task != null && (task.isAlive() || mTaskProcessState == DfuConstants.PROGRESS_PENDING_ACTIVE_IMAGE))
                || (activeThread != null && activeThread.isAlive());
    }

    @Override
    protected void notifyProcessStateChanged(int state, Throughput throughput) {
        // Stored before the super call, so anything reached from that call already sees the new
        // state.
        mTaskProcessState = state;
        if (state == DfuConstants.PROGRESS_IMAGE_ACTIVE_SUCCESS || state == DfuConstants.PROGRESS_ABORTED
                || state == DfuConstants.PROGRESS_PROCESSING_ERROR) {
            mState = STATE_IDLE;
        }
        super.notifyProcessStateChanged(state, throughput);
    }

    @Override
    public boolean abort() {
        T task = mDfuTask;
        // False when no task was ever created.
        return task != null && task.abort();
    }

    /**
     * Activation blocks on a reconnect and a write, so it runs on a thread of its own; a second
     * activation is refused while the first runs.
     */
    @Override
    public boolean activeImage(final boolean needReset) {
        final T task = mDfuTask;
        Thread activeThread = mActiveThread;
        if (task == null || mTaskProcessState != DfuConstants.PROGRESS_PENDING_ACTIVE_IMAGE
                || (activeThread != null && activeThread.isAlive())) {
            ZLogger.w("no update waiting for activation");
            return false;
        }
        mActiveThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Uses the task checked above, even if mDfuTask has been replaced since.
                task.activeImage(needReset);
            }
        }, getClass().getSimpleName() + "-active");
        mActiveThread.start();
        return true;
    }
}
