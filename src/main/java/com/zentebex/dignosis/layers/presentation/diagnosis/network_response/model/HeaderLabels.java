/*
 * A stateless list row. Its kind decides how the list lays it out, and its getters return fixed
 * English labels, so every instance shows the same text.
 */
package com.zentebex.dignosis.layers.presentation.diagnosis.network_response.model;

import com.zentebex.dignosis.core.ListItem;

/**
 * The column labels row (kind 0) placed above each host's hop results. The labels match the
 * header cells of the e-mailed report.
 */
public class HeaderLabels implements ListItem {

    @Override
    public int getKind() {
        return KIND_FIRST;
    }

    public String hostname() {
        return "Hostname";
    }

    public String lossPercent() {
        return "Loss%";
    }

    public String best() {
        return "Best";
    }

    public String average() {
        return "Average";
    }

    public String worst() {
        return "Worst";
    }
}
