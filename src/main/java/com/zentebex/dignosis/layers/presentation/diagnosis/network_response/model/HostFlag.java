/*
 * A list row for one host. The name is fixed at construction, while the enabled flag can be
 * flipped on the same instance, so the row's state changes without replacing the row.
 */
package com.zentebex.dignosis.layers.presentation.diagnosis.network_response.model;

import com.zentebex.dignosis.core.ListItem;

/**
 * The header row (kind 1) naming a tested host. Enabled while its run is in progress, which shows
 * the row's progress bar.
 */
public class HostFlag implements ListItem {

    private final String host;
    private boolean enabled;

    public HostFlag(String host, boolean enabled) {
        this.host = host;
        this.enabled = enabled;
    }

    @Override
    public int getKind() {
        return KIND_SECOND;
    }

    public String getHost() {
        return host;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
