/*
 * Shows and records the Wi-Fi connection details for the connectivity check, then hands over to
 * the speed test. A connection-type change, or a reply to the internet check, triggers
 * resetDiagnose. That method fills the single shared ConnectivityData with signal level, SSID,
 * BSSID, addresses and MAC address, and then starts the next diagnosis. The same data object
 * serves as the diagnose item, while this screen supplies no description or message text of its
 * own.
 */
package com.zentebex.dignosis.connectivity;

import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentebex.dignosis.R;
import com.zentebex.dignosis.core.DeviceInfoReport;
import com.zentebex.dignosis.core.KeyValue;
import com.zentebex.dignosis.core.MainNavigator;
import com.zentebex.dignosis.speedtest.SpeedTestFragment;
import com.zentebex.dignosis.network.HttpResponseItem;
import com.zentebex.dignosis.util.NetworkUtils;
import com.zentebex.dignosis.util.StringUtils;

import java.net.NetworkInterface;

public class ConnectivityFragment extends com.zentebex.dignosis.fragment.connectivity.ConnectivityFragment {

    /**
     * Updated in place on every reset rather than replaced, and set to null in onDestroy.
     */
    private ConnectivityData data = new ConnectivityData();

    @Override
    public String getScreenName() {
        return getString(R.string.verify_connectivity);
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public DeviceInfoReport getDiagnoseItem() {
        return data;
    }

    @Override
    public String buildMessage(boolean applyStyles, boolean html, KeyValue keyValue) {
        return null;
    }

    /**
     * Every reported connection type rebuilds the data after the superclass has handled it.
     */
    @Override
    public void onConnectionType(int connType) {
        super.onConnectionType(connType);
        resetDiagnose();
    }

    @Override
    public void sendShortMessage(int messageTypeId, KeyValue keyValue) {
        // ignore
    }

    @Override
    public void resetDiagnose() {
        // Nothing is read or changed while the navigator is gone or the fragment is not ready.
        final MainNavigator navigator = getListener();
        if (navigator == null || !isReady()) {
            return;
        }

        WifiManager manager = navigator.getWifiManager();
        WifiInfo wifiInfo = manager.getConnectionInfo();
        NetworkInterface networkInterface = NetworkUtils.getNetworkInterface(wifiInfo);
        // Signal, SSID and BSSID are only updated while the inherited connected flag is set.
        // Otherwise the earlier values, or the initial zero and empty strings, remain.
        if (connected) {
            // calculateSignalLevel spreads the RSSI over 100 buckets, so the stored level lies in
            // 0 to 99.
            int signal = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 100);
            data.setSignalLevel(signal);

            data.setSsid(wifiInfo.getSSID());
            data.setBssid(wifiInfo.getBSSID());
        }

        updateAddresses();

        // The MAC address is set whether or not the device is connected.
        data.setMacAddress(NetworkUtils.getMacAddress(wifiInfo, networkInterface));

        // The speed test starts only after every field has been filled.
        diagnoseFrom(new SpeedTestFragment());
    }

    @Override
    public int getFrameId() {
        return R.id.verify_connectivity_frame;
    }

    /**
     * A good response whose WAN status parses resets directly. A failed response or an unparsed
     * status goes through onConnectionType, which also resets. Either way the frame's diagnose
     * state is turned off afterwards.
     */
    @Override
    public void onResult(HttpResponseItem item) {
        if (isResponseOk(item)) {
            if (parseWanStatus(item.getMessage())) {
                resetDiagnose();
            } else {
                onConnectionType(getConnectionType());
            }
        } else {
            onConnectionType(getConnectionType());
        }
        setDiagnoseState(getFrameId(), false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.connectivity_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        checkConnectivity();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        data = null;
    }

    /**
     * When connected, the local IP and the gateway come from the DHCP info. Otherwise the local
     * IPv4 address is used and the gateway keeps its earlier value. An address that is not a valid
     * IP becomes N/A before it is stored and shown.
     */
    private void updateAddresses() {
        String ipAddress, gateway;
        if (connected) {
            if (getListener() == null) {
                return;
            }
            DhcpInfo info = getListener().getWifiManager().getDhcpInfo();
            ipAddress = NetworkUtils.intToIpString(info.ipAddress);
            gateway = NetworkUtils.intToIpString(info.gateway);
            data.setGateway(gateway);
        } else {
            ipAddress = NetworkUtils.getLocalIpv4Address();
        }

        String wanIp = getWanIp();
        if (!StringUtils.isValidIp(wanIp)) {
            wanIp = "N/A";
        }

        if (!StringUtils.isValidIp(ipAddress)) {
            ipAddress = "N/A";
        }
        data.setWanIp(wanIp);
        data.setLocalIp(ipAddress);

        View view = getView();
        if (view != null) {
            TextView localIpView = (TextView) view.findViewById(R.id.tv_local_ip);
            // The WAN IP is written into this layout's description view.
            TextView wanIpView = (TextView) view.findViewById(R.id.tv_diagnose_description);

            if (localIpView != null) {
                localIpView.setText(!ipAddress.equals("0.0.0.0") ? ipAddress : "N/A");
            }

            if (wanIpView != null) {
                wanIpView.setText(wanIp);
            }
        }
    }

}
