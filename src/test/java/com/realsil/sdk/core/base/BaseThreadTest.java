/*
 * Checks BaseThread's queue: items queued before clearQueue are lost, take hands out queued items,
 * and cancel wakes a blocked take with null so the run loop ends.
 */
package com.realsil.sdk.core.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class BaseThreadTest {

    @Test
    public void takeHandsOutQueuedItemsAndReturnsNullOnceCancelled() throws Exception {
        final BlockingQueue<String> taken = new LinkedBlockingQueue<>();
        BaseThread<String> thread = new BaseThread<String>() {
            @Override
            public void run() {
                while (!isCanceled()) {
                    String item = take();
                    taken.add(item == null ? "null" : item);
                }
            }
        };
        // Queued and then cleared before start, so "dropped" must never reach the loop; the final
        // empty poll confirms it.
        thread.addQueue("dropped");
        thread.clearQueue();
        thread.start();
        thread.addQueue("a");
        assertEquals("a", taken.poll(2, TimeUnit.SECONDS));

        // blocked in take(): cancel without interrupt still wakes it with null
        for (int i = 0; i < 200 && thread.getState() != Thread.State.WAITING; i++) {
            Thread.sleep(10);
        }
        thread.cancel(false);
        // Exactly one null is handed out, after which isCanceled ends the loop and the thread
        // exits.
        assertEquals("null", taken.poll(2, TimeUnit.SECONDS));
        thread.join(2000);
        assertFalse(thread.isAlive());
        assertNull(taken.poll());
    }
}
