package com.zentebex.dignosis.ui.adapter;

/**
 * Callbacks for a row holder being bound at a position and being clicked.
 */
public interface ItemListener {
    void onItemBound(BaseViewHolder viewHolder, int position);

    void onItemClick(BaseViewHolder viewHolder);
}
