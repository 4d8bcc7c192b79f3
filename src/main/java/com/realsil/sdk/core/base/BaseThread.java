package com.realsil.sdk.core.base;

import java.util.LinkedList;

/**
 * A thread that works off a queue: producers call {@link #addQueue}, the thread's own run() loops on
 * {@link #take()} until {@link #isCanceled()}. take() blocks while the queue is empty and returns
 * null once the thread is cancelled or interrupted.
 */
public class BaseThread<T> extends Thread {
    private final LinkedList<T> mQueue = new LinkedList<>();
    private volatile boolean mCanceled = false;

    public void addQueue(T item) {
        synchronized (mQueue) {
            mQueue.add(item);
            mQueue.notifyAll();
        }
    }

    /**
     * Waits for the next item; null when cancelled (also while items are queued) or interrupted.
     */
    public T take() {
        synchronized (mQueue) {
            while (mQueue.isEmpty() && !mCanceled) {
                try {
                    mQueue.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
            return mCanceled ? null : mQueue.poll();
        }
    }

    public void clearQueue() {
        synchronized (mQueue) {
            mQueue.clear();
        }
    }

    /**
     * Marks the thread cancelled and wakes a waiting take(); with interrupt also interrupts it.
     */
    public void cancel(boolean interrupt) {
        synchronized (mQueue) {
            mCanceled = true;
            mQueue.notifyAll();
        }
        if (interrupt) {
            interrupt();
        }
    }

    public boolean isCanceled() {
        return mCanceled;
    }
}
