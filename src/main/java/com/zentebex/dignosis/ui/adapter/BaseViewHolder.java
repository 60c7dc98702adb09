/*
 * Base ViewHolder that registers itself as the row view's click listener only when seekClicks is
 * true. The one-argument constructor passes false, so such holders set no listener. Subclasses
 * implement bindViews and may override onClick, which does nothing here.
 */
package com.zentebex.dignosis.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

/**
 * An abstract class implementation for all ViewHolders.
 */
public abstract class BaseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public BaseViewHolder(View itemView) {
        this(itemView, false);
    }

    public BaseViewHolder(View itemView, boolean seekClicks) {
        super(itemView);
        if(seekClicks) itemView.setOnClickListener(this);
    }

    protected abstract BaseViewHolder bindViews();

    @Override
    public void onClick(View view) {

    }

    public TextView findTextView(View view, int id) {
        return (TextView) view.findViewById(id);
    }
}
