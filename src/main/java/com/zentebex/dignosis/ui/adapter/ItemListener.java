package com.zentebex.dignosis.ui.adapter;

/**
 * Callbacks for a click on a child view of a row (with the view's id) and on a row.
 */
public interface ItemListener {
    void onItemChildClick(BaseViewHolder viewHolder, int viewId);

    void onItemClick(BaseViewHolder viewHolder);
}
