package com.zentebex.dignosis.core;

/**
 * An interface to handle the heterogeneous data items in a list.
 * Items are displayed using {@link com.zentebex.dignosis.ui.adapter.BaseListAdapter} and
 * {@link com.zentebex.dignosis.ui.adapter.BaseViewHolder}.
 */
public interface ListItem {

    /**
     * This will be used to define the type of row using attached holder
     */
    int KIND_FIRST = 0;
    int KIND_SECOND = 1;
    int KIND_THIRD = 2;

    /**
     * Returns one of KIND_FIRST, KIND_SECOND or KIND_THIRD, that is 0 to 2.
     */
    int getKind();
}
