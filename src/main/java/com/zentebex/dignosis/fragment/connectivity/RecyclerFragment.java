/*
 * Adds a RecyclerView to the connectivity base: it is looked up when the view is created and
 * released when the view is destroyed. Subclasses can set list adapters on it and receive item and
 * child clicks, which this default only logs with their adapter and layout positions.
 */
package com.zentebex.dignosis.fragment.connectivity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zentebex.dignosis.R;
import com.zentebex.dignosis.ui.adapter.BaseListAdapter;
import com.zentebex.dignosis.ui.adapter.BaseViewHolder;
import com.zentebex.dignosis.ui.adapter.ItemListener;
import com.zentebex.dignosis.util.Logger;

public abstract class RecyclerFragment extends ConnectivityFragment implements ItemListener {

    /**
     * Non-null only between onViewCreated and onDestroyView.
     */
    private RecyclerView recyclerView;

    public RecyclerFragment() {
    }

    public RecyclerView getRecyclerView() {
        return this.recyclerView;
    }

    public String getLogTag() {
        return getClass().getSimpleName();
    }

    /**
     * Ignored when no view exists, so an adapter set before the view is created or after it is
     * destroyed is dropped.
     */
    protected void setRecyclerAdapter(BaseListAdapter baseListAdapter) {
        if (recyclerView != null) {
            recyclerView.setAdapter(baseListAdapter);
        }
    }

    @Override
    public void onItemClick(BaseViewHolder holder) {
        final String message = "onRecyclerViewItemClick adapter position "
                + holder.getAdapterPosition() + " layout position " + holder.getLayoutPosition();
        Logger.logInfo(getLogTag(), message);
    }

    @Override
    public void onDestroyView() {
        // The adapter is released and detached before the reference is cleared and the superclass
        // runs. An exception during cleanup, including a non-BaseListAdapter failing the cast, is
        // printed, and the reference is still cleared.
        try {
            if (recyclerView != null) {
                BaseListAdapter baseListAdapter = (BaseListAdapter) recyclerView.getAdapter();
                if (baseListAdapter != null) {
                    baseListAdapter.release();
                }
                recyclerView.setAdapter(null);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        recyclerView = null;
        super.onDestroyView();
    }

    @Override
    public void onItemChildClick(BaseViewHolder holder, int viewId) {
        final String message = "onRecyclerViewChildItemClick adapter position "
                + holder.getAdapterPosition() + " layout position "
                + holder.getLayoutPosition() + ", resourceId "  + viewId;
        Logger.logInfo(getLogTag(), message);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The layout must contain recycler_view; if it does not, the field stays null and
        // setRecyclerAdapter does nothing.
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
    }
}
