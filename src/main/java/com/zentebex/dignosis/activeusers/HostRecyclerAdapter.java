/*
 * Shows a list of FtpCredentials in row_hosts rows, reusing the host-row views. Each holder looks
 * up its four text fields once, in its constructor, and onBindViewHolder fills them from the
 * credential at that position.
 */
package com.zentebex.dignosis.activeusers;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentebex.dignosis.R;
import com.zentebex.dignosis.data.VendorDatabase;
import com.zentebex.dignosis.ftp.config.FtpCredentials;

import java.util.ArrayList;

/**
 * Lists FTP credentials in the host row layout: host goes in the IP field, user in the name field,
 * password in the MAC field, and the vendor of that MAC in the vendor field.
 */
public class HostRecyclerAdapter extends RecyclerView.Adapter<HostRecyclerAdapter.HostViewHolder> {

    /**
     * Held by reference, not copied, so edits the caller makes to this list show only after the
     * adapter is notified.
     */
    private ArrayList<FtpCredentials> hosts;
    private Context context;

    public HostRecyclerAdapter(ArrayList<FtpCredentials> hosts, Context context) {
        this.hosts = hosts;
        this.context = context;
    }

    @Override
    public void onBindViewHolder(@NonNull HostViewHolder holder, int position) {
        FtpCredentials item = hosts.get(position);

        // Each field falls back to N/A when its value is null or empty; equalsIgnoreCase against
        // an empty string matches only an empty string.
        if (item.getHost() != null && !item.getHost().equalsIgnoreCase("")) {
            holder.ipAddressView.setText(item.getHost());
        } else
            holder.ipAddressView.setText("N/A");

        if (item.getUser() != null && !item.getUser().equalsIgnoreCase("")) {
            holder.deviceNameView.setText(item.getUser());
        } else
            holder.deviceNameView.setText("N/A");

        if (item.getPassword() != null && !item.getPassword().equalsIgnoreCase("")) {
            holder.macAddressView.setText(item.getPassword());
        } else
            holder.macAddressView.setText("N/A");

        if (item.getPassword() != null && !item.getPassword().equalsIgnoreCase("")) {
            // A new VendorDatabase is built on every bind of a row that has a password, so the
            // lookup cost is paid each time such a row is bound.
            holder.vendorView.setText(new VendorDatabase(context).getVendorName(item.getPassword()));
        } else
            holder.vendorView.setText("N/A");
    }

    @NonNull
    @Override
    public HostViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_hosts, parent, false);
        return new HostViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // A null list makes size throw; the catch turns that into 0 rows.
        try {
            return hosts.size();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    static class HostViewHolder extends RecyclerView.ViewHolder {
        TextView ipAddressView;
        TextView deviceNameView;
        TextView vendorView;
        TextView macAddressView;

        /**
         * Unlike the holder in HostListAdapter, this one registers no click listeners on the
         * fields; the tags below are set all the same.
         */
        HostViewHolder(final View itemView) {
            super(itemView);
            ipAddressView = itemView.findViewById(R.id.tv_ip_address);
            deviceNameView = itemView.findViewById(R.id.tv_device_name);
            macAddressView = itemView.findViewById(R.id.tv_mac_address);
            vendorView = itemView.findViewById(R.id.tv_vendor);
            // Tag each view with its holder
            ipAddressView.setTag(this);
            macAddressView.setTag(this);
            deviceNameView.setTag(this);
            vendorView.setTag(this);

        }
    }
}
