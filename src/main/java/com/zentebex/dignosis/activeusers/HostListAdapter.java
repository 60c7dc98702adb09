/*
 * Binds ScannedHost rows into the row_hosts layout and routes taps to the adapter's ItemListener.
 * onCreateViewHolder inflates a row, and DeviceViewHolder.bindViews finds the four text fields,
 * tags each with the holder and registers the adapter as their click listener. onBindViewHolder
 * then fills those fields for each position. A tap on any field reaches onClick, which passes the
 * tagged holder and the field's view id to onItemChildClick. Taps are dropped while no listener is
 * set.
 */
package com.zentebex.dignosis.activeusers;

import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentebex.dignosis.R;
import com.zentebex.dignosis.core.ListItem;
import com.zentebex.dignosis.scan.engine.ScannedHost;
import com.zentebex.dignosis.ui.adapter.BaseListAdapter;
import com.zentebex.dignosis.ui.adapter.BaseViewHolder;
import com.zentebex.dignosis.ui.adapter.ItemListener;

import java.util.List;

public class HostListAdapter extends BaseListAdapter {

    public HostListAdapter(List<ListItem> items, ItemListener listener) {
        super(items, listener);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // Both casts assume every item in the list is a ScannedHost and every holder came from
        // onCreateViewHolder; any other ListItem here throws ClassCastException.
        ScannedHost item = (ScannedHost) getItem(position);
        DeviceViewHolder viewHolder = (DeviceViewHolder) holder;
        // The host icon sits to the left of the IP text; an iconResId of 0 draws no icon.
        viewHolder.ipAddressView.setCompoundDrawablesWithIntrinsicBounds(item.iconResId, 0, 0, 0);
        int textColor;
        // A name equal to the IP counts as no name, so the IP is not shown twice. The name field
        // is cleared rather than left alone because rows are recycled, so a row would otherwise
        // keep a previous host's name.
        if (item.hostName == null || item.hostName.equals(item.ipAddress)) {
            viewHolder.ipAddressView.setText(item.ipAddress);
            viewHolder.deviceNameView.setText("");
        } else {
            viewHolder.ipAddressView.setText(item.ipAddress);
            viewHolder.deviceNameView.setText(item.hostName);
        }
        // The all-zero MAC is ScannedHost's default, so a host with no known MAC hides both the
        // MAC and vendor fields. A known MAC with a null vendor shows the MAC with N/A.
        if (!item.macAddress.equals("00:00:00:00:00:00")) {
            viewHolder.macAddressView.setText(item.macAddress);

            if (item.vendor != null)
                viewHolder.vendorView.setText(item.vendor);
            else
                viewHolder.vendorView.setText("N/A");

            viewHolder.macAddressView.setVisibility(View.VISIBLE);
            viewHolder.vendorView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.macAddressView.setVisibility(View.GONE);
            viewHolder.vendorView.setVisibility(View.GONE);

        }
        // Status 1, the ScannedHost default, gets the regular text colour; any other value gets
        // the light variant, and the chosen colour is applied to all four fields.
        if (item.status == 1) {
            textColor = ContextCompat.getColor(viewHolder.itemView.getContext(), R.color.theme_text_bg_1);
        } else {
            textColor = ContextCompat.getColor(viewHolder.itemView.getContext(), R.color.theme_text_bg_1_light);
        }
        viewHolder.deviceNameView.setTextColor(textColor);
        viewHolder.vendorView.setTextColor(textColor);
        viewHolder.ipAddressView.setTextColor(textColor);
        viewHolder.macAddressView.setTextColor(textColor);
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_hosts, parent, false);
        // The constructor binds no views; bindViews looks them up, tags them and sets listeners,
        // so it must run before binding.
        return new DeviceViewHolder(view).bindViews();

    }

    @Override
    public void onClick(View v) {
        if (getListener() == null)
            return;
        switch (v.getId()) {
            case R.id.tv_device_name:
            case R.id.tv_ip_address:
            case R.id.tv_mac_address:
            case R.id.tv_vendor:
                // The tag set in bindViews is the row's holder; the view id tells the listener
                // which field was tapped.
                getListener().onItemChildClick((BaseViewHolder) v.getTag(), v.getId());
                break;
        }
    }

    private class DeviceViewHolder extends BaseViewHolder {
        TextView ipAddressView;
        TextView deviceNameView;
        TextView vendorView;
        TextView macAddressView;

        DeviceViewHolder(final View itemView) {
            super(itemView);
        }

        @Override
        protected BaseViewHolder bindViews() {
            ipAddressView = findTextView(itemView, R.id.tv_ip_address);
            deviceNameView = findTextView(itemView, R.id.tv_device_name);
            macAddressView = findTextView(itemView, R.id.tv_mac_address);
            vendorView = findTextView(itemView, R.id.tv_vendor);
            // Tag each view with its holder so the click handler can find it
            ipAddressView.setTag(this);
            macAddressView.setTag(this);
            deviceNameView.setTag(this);
            vendorView.setTag(this);

            vendorView.setOnClickListener(HostListAdapter.this);

            ipAddressView.setOnClickListener(HostListAdapter.this);
            macAddressView.setOnClickListener(HostListAdapter.this);
            deviceNameView.setOnClickListener(HostListAdapter.this);
            return this;
        }

        @Override
        public void onClick(View view) {
            // Reports a tap on the whole row rather than on one field, so only the holder is
            // passed and no view id.
            if (HostListAdapter.this.getListener() == null)
                return;
            HostListAdapter.this.getListener().onItemClick(DeviceViewHolder.this);
        }
    }
}
