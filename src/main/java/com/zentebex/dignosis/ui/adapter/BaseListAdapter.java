/*
 * RecyclerView adapter base that keeps a mutable list of ListItem rows and an optional
 * ItemListener for subclasses. The list is created on the first add if it is null, and release
 * sets it back to null. Size, count, lookup and removal treat a null list as empty. Only
 * clearItems notifies the RecyclerView; addItem, addAllItems, removeItem and setItem change the
 * list without notifying, so callers must notify the view themselves.
 */
package com.zentebex.dignosis.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zentebex.dignosis.core.ListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link BaseListAdapter} class is a generic adapter class for lists of {@link ListItem} rows.
 * Rows are displayed using {@link BaseViewHolder} derived holders.
 * <p>
 * Any subclass must handle the data linkage for showing data in its holders.
 */
public abstract class BaseListAdapter extends RecyclerView.Adapter<BaseViewHolder> implements View.OnClickListener {

    /**
     * Stores the list reference passed in, so changes made here also show in the caller's list.
     */
    private List<ListItem> items = null;
    private ItemListener listener = null;

    public BaseListAdapter(List<ListItem> items, ItemListener listener){
        this.items = items;
        this.listener = listener;
    }

    public void addItem(ListItem item) {
        if(items == null) items = new ArrayList<>();
        items.add(item);
    }

    public void addAllItems(List<ListItem> items){
        if(this.items == null) this.items = new ArrayList<>();
        this.items.addAll(items);
    }

    public void clearItems(){
        if(items != null){
            int size = items.size();
            if(size > 0){
                // Removes index 0 size times, emptying the list from the front; one range notice
                // then covers every removed position, e.g. 3 items give notifyItemRangeRemoved(0,
                // 3).
                for(int i=0; i<size; i++){
                    items.remove(0);
                }
                notifyItemRangeRemoved(0,size);
            }
        }
    }

    /**
     * Clears first so the view receives the removal notice, then drops the list and listener; a
     * later addItem starts a new list.
     */
    public void release(){
        clearItems();
        items = null;
        listener = null;
    }

    public int getSize() {
        return items == null ? 0 : items.size();
    }

    public List<ListItem> getItems() {
        return items;
    }

    protected String getClassName(){
        return getClass().getSimpleName();
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public ListItem getItem(int position) {
        // A null list gives null; an out-of-range position throws from List.get.
        return items == null ? null : items.get(position);
    }

    @Override
    public void onClick(View view) {
    }

    public ItemListener getListener() {
        return listener;
    }


    @Override
    public void onViewRecycled(BaseViewHolder holder) {
        super.onViewRecycled(holder);
    }

    public void removeItem(ListItem item) {
        if(items == null) return;
        // Removes only the first element equal to item.
        items.remove(item);
    }

    public void setItem(int position, ListItem item) {
        items.set(position,item);
    }
}
