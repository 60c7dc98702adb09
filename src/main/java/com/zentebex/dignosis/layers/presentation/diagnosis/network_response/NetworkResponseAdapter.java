/*
 * Adapts a list of hop results into rows of three kinds: a bold white column-label row, a host
 * header row with a progress spinner, and hop rows showing loss and best, average and worst
 * round-trip times. An item's kind picks both the layout inflated in onCreateViewHolder and the
 * binder called in onBindViewHolder. Each binder casts the item to one model class, so an item's
 * kind and class must agree or the cast fails. Hop holders make the adapter the click listener of
 * their address cell and tag that cell with themselves, and onClick reads the tag back to report
 * the holder to the ItemListener.
 */
package com.zentebex.dignosis.layers.presentation.diagnosis.network_response;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zentebex.dignosis.R;
import com.zentebex.dignosis.core.ListItem;
import com.zentebex.dignosis.layers.presentation.diagnosis.network_response.model.HeaderLabels;
import com.zentebex.dignosis.layers.presentation.diagnosis.network_response.model.HopResult;
import com.zentebex.dignosis.layers.presentation.diagnosis.network_response.model.HostFlag;
import com.zentebex.dignosis.ui.adapter.BaseListAdapter;
import com.zentebex.dignosis.ui.adapter.BaseViewHolder;
import com.zentebex.dignosis.ui.adapter.ItemListener;

import java.util.List;
import java.util.Locale;

public class NetworkResponseAdapter extends BaseListAdapter {

    public NetworkResponseAdapter(List<ListItem> items, ItemListener itemListener) {
        super(items, itemListener);
    }

    /**
     * The item's kind doubles as the view type, so rows of different kinds never share a recycled
     * holder.
     */
    @Override
    public int getItemViewType(int position) {
        return getItem(position).getKind();
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder holder;
        switch (viewType) {
            case ListItem.KIND_FIRST:
                View labelsView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_network_response, parent, false);
                // Inside this case viewType is always KIND_FIRST, so the label row always gets the
                // primary light background and the else branch is never taken.
                if (viewType == ListItem.KIND_FIRST) {
                    labelsView.setBackgroundColor(ContextCompat.getColor(parent.getContext(), R.color.color_primary_light));
                } else {
                    labelsView.setBackgroundColor(ContextCompat.getColor(parent.getContext(), R.color.theme_bg));
                }
                // The label row reuses the hop layout and holder, so its columns line up with the
                // hop rows below it.
                holder = new HopViewHolder(labelsView).bindViews();
                break;
            case ListItem.KIND_SECOND:
                View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_network_response_header, parent, false);
                holder = new HeaderViewHolder(headerView).bindViews();
                break;
            default:
                // Only kinds other than KIND_FIRST and KIND_SECOND reach here, so every hop row
                // gets the theme_bg background.
                View hopView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_network_response, parent, false);
                if (viewType == ListItem.KIND_FIRST) {
                    hopView.setBackgroundColor(ContextCompat.getColor(parent.getContext(), R.color.color_primary_light));
                } else {
                    hopView.setBackgroundColor(ContextCompat.getColor(parent.getContext(), R.color.theme_bg));
                }
                holder = new HopViewHolder(hopView).bindViews();
                break;
        }

        return holder;
    }

    @Override
    public void onClick(View view) {
        // Only address taps are forwarded. The tag holds the HopViewHolder set in bindViews.
        if (getListener() == null) {
            return;
        }

        if (view.getId() == R.id.tv_hop_address) {
            getListener().onItemChildClick((BaseViewHolder) view.getTag(), view.getId());
        }

    }

    @Override
    public void onBindViewHolder(BaseViewHolder abstractViewHolder, int position) {
        ListItem listItem = getItem(position);
        // A kind other than these three leaves the holder as inflated, with no text set.
        switch (listItem.getKind()) {
            case ListItem.KIND_FIRST:
                bindLabelsRow(abstractViewHolder, listItem);
                break;
            case ListItem.KIND_SECOND:
                bindHeaderRow(abstractViewHolder, listItem);
                break;
            case ListItem.KIND_THIRD:
                bindSummaryRow(abstractViewHolder, listItem);
                break;
        }
    }

    private void bindLabelsRow(BaseViewHolder abstractViewHolder, ListItem listItem) {
        HeaderLabels headerLabels = (HeaderLabels) listItem;
        HopViewHolder h = (HopViewHolder) abstractViewHolder;
        h.addressText.setText(headerLabels.hostname());
        h.lossText.setText(headerLabels.lossPercent());
        h.bestText.setText(headerLabels.best());
        h.averageText.setText(headerLabels.average());
        h.worstText.setText(headerLabels.worst());
        // This assumes the row root is a LinearLayout whose children are all TextViews; any other
        // child type throws a ClassCastException.
        LinearLayout linearLayout = (LinearLayout) h.itemView;
        for (int i = 0; i < linearLayout.getChildCount(); i++) {
            TextView tv = (TextView) linearLayout.getChildAt(i);
            tv.setTypeface(null, Typeface.BOLD);
            tv.setTextColor(Color.WHITE);
        }
    }

    private void bindHeaderRow(BaseViewHolder abstractViewHolder, ListItem listItem) {
        HostFlag hostFlag = (HostFlag) listItem;
        HeaderViewHolder headerViewHolder = (HeaderViewHolder) abstractViewHolder;
        headerViewHolder.addressText.setText(hostFlag.getHost());
        if (hostFlag.isEnabled()) {
            headerViewHolder.progressBar.setVisibility(View.VISIBLE);
        } else {
            headerViewHolder.progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * A host of "*" marks a hop that gave no reply, so it shows stars in every column, as does a
     * hop with 100 percent loss.
     */
    private void bindSummaryRow(BaseViewHolder abstractViewHolder, ListItem listItem) {
        HopResult hopResult = (HopResult) listItem;
        HopViewHolder h = (HopViewHolder) abstractViewHolder;

        String hopHostName = hopResult.getHost();
        h.addressText.setText(hopHostName);

        if (!hopHostName.equals("*")) {
            // Loss is rounded to a whole number with no percent sign, so 33.3 shows as "33".
            h.lossText.setText(String.format(Locale.getDefault(), "%.0f", hopResult.getLossPercent()));
            if (hopResult.getLossPercent() == 100) {
                fillStarsRow(h);
            } else {
                h.bestText.setText(formatMillis(hopResult.getBestRtt()));
                h.averageText.setText(formatMillis(hopResult.getAverageRtt()));
                h.worstText.setText(formatMillis(hopResult.getWorstRtt()));
            }
        } else {
            h.lossText.setText("*");
            fillStarsRow(h);
        }


        // The loss and average columns are tinted on every bind, so they carry the even-row colour
        // whatever the row's position.
        int hexColor = ContextCompat.getColor(h.itemView.getContext(), R.color.even_row_bg);

        h.lossText.setBackgroundColor(hexColor);
        h.averageText.setBackgroundColor(hexColor);
    }

    private void fillStarsRow(HopViewHolder h) {
        h.bestText.setText("*");
        h.averageText.setText("*");
        h.worstText.setText("*");
    }

    /**
     * Sizes under 1000 print as the raw float and larger ones in thousands with one decimal, so
     * 500 gives "500.0" and 2500 gives "2.5kb".
     */
    private String formatSize(float size) {
        String fSize = "";
        if (size < 1000) {
            fSize += size;
        } else if (size >= 1000) {
            fSize = String.format(Locale.getDefault(), "%.1fkb", size / 1000);
        }

        return fSize;
    }

    /**
     * Values are milliseconds: 250 gives "250.0 ms" and 1500 gives "1.5 s", with the decimal
     * separator following the device locale.
     */
    private String formatMillis(float millis) {
        String fMillis = "";
        if (millis < 1000) {
            fMillis = String.format(Locale.getDefault(), "%.1f ms", millis);
        } else if (millis >= 1000) {
            fMillis = String.format(Locale.getDefault(), "%.1f s", millis / 1000);
        }

        return fMillis;
    }

    class HeaderViewHolder extends BaseViewHolder {

        TextView addressText;
        ProgressBar progressBar;

        public HeaderViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        protected BaseViewHolder bindViews() {
            addressText = findTextView(itemView, R.id.tv_hop_address);
            progressBar = (ProgressBar) itemView.findViewById(R.id.mtr_progress);
            // The spinner's drawable is tinted white with MULTIPLY so it stays visible on the
            // coloured header.
            progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);

            return this;
        }

    }

    private class HopViewHolder extends BaseViewHolder {

        TextView addressText;
        TextView lossText;

        TextView bestText;
        TextView averageText;
        TextView worstText;

        HopViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        protected BaseViewHolder bindViews() {
            addressText = findTextView(itemView, R.id.tv_hop_address);
            lossText = findTextView(itemView, R.id.tv_hop_loss);

            bestText = findTextView(itemView, R.id.tv_best);
            averageText = findTextView(itemView, R.id.tv_average);
            worstText = findTextView(itemView, R.id.tv_worst);
            // The adapter's onClick handles the tap, and the tag set next lets it recover this
            // holder from the clicked view.
            addressText.setOnClickListener(NetworkResponseAdapter.this);
            addressText.setTag(this);
            return this;
        }


    }

}
