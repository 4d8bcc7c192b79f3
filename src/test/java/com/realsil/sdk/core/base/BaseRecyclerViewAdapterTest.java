/*
 * Checks that BaseRecyclerViewAdapter counts its entity list and answers null, not an exception,
 * for any position outside it. Adapter is the smallest subclass that builds one, with empty view
 * holders.
 */
package com.realsil.sdk.core.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BaseRecyclerViewAdapterTest {
    private static class Adapter extends BaseRecyclerViewAdapter<String, RecyclerView.ViewHolder> {
        Adapter() {
            // null is passed for the initial list, and the count of 0 below shows the adapter
            // starts empty with it.
            super(RuntimeEnvironment.getApplication(), null);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(new View(mContext)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }
    }

    @Test
    public void stalePositionsGiveNoEntity() {
        Adapter adapter = new Adapter();
        assertEquals(0, adapter.getItemCount());
        assertNull(adapter.getEntity(0));

        adapter.setEntityList(Arrays.asList("a", "b"));
        assertEquals(2, adapter.getItemCount());
        assertEquals("b", adapter.getEntity(1));
        // Both one past the end and NO_POSITION, which is -1, must give null, as a holder asking
        // for a stale position would get.
        assertNull(adapter.getEntity(2));
        assertNull(adapter.getEntity(RecyclerView.NO_POSITION));
    }
}
