package com.realsil.sdk.core.base;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;

import java.util.List;

/**
 * RecyclerView adapter over a list of entities.
 */
public abstract class BaseRecyclerViewAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    protected Context mContext;
    protected LayoutInflater mLayoutInflater;
    private List<T> mEntityList;

    /**
     * @param entityList may be null (no rows)
     */
    public BaseRecyclerViewAdapter(Context context, List<T> entityList) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mEntityList = entityList;
    }

    /**
     * The entity at the position, or null when the position is out of range (NO_POSITION too).
     */
    public T getEntity(int position) {
        if (mEntityList == null || position < 0 || position >= mEntityList.size()) {
            return null;
        }
        return mEntityList.get(position);
    }

    public List<T> getEntityList() {
        return mEntityList;
    }

    /**
     * Replaces the list and redraws all rows.
     */
    public void setEntityList(List<T> entityList) {
        mEntityList = entityList;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mEntityList != null ? mEntityList.size() : 0;
    }
}
