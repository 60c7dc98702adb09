/*
 * Runs a Wi-Fi inspection screen: it starts a scan, derives details of the connected network and
 * its neighbours, shows them as rows, and builds an HTML email report from the same data. Control
 * runs from onResume's permission check through the inherited connectivity checks into requestScan
 * or onNoConnectivity, then updateWifiInfo, then RouteLookupTask, whose onPostExecute finally
 * calls displayWifiInfo. The scanResults list and the inspectionData record are shared by all of
 * these steps, by the broadcast receiver and by the report builder. onDestroy clears both, which
 * is why later callbacks check them for null first.
 */
package com.zentebex.dignosis.wifi;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentebex.dignosis.R;
import com.zentebex.dignosis.core.DeviceInfoReport;
import com.zentebex.dignosis.core.KeyValue;
import com.zentebex.dignosis.core.MainNavigator;
import com.zentebex.dignosis.data.VendorDatabase;
import com.zentebex.dignosis.settings.SettingsKeys;
import com.zentebex.dignosis.network.EmailTask;
import com.zentebex.dignosis.network.HttpResponseItem;
import com.zentebex.dignosis.config.AppConfig;
import com.zentebex.dignosis.activeusers.ActiveUsersFragment;
import com.zentebex.dignosis.fragment.connectivity.ConnectivityFragment;
import com.zentebex.dignosis.config.AppConstants;
import com.zentebex.dignosis.util.Logger;
import com.zentebex.dignosis.util.NetworkUtils;
import com.zentebex.dignosis.util.PermissionUtils;
import com.zentebex.dignosis.util.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WifiInspectorFragment extends ConnectivityFragment {


    /**
     * Collects the connected network's derived values; updateWifiInfo fills it, displayWifiInfo
     * and buildMessage read it, and onDestroy sets it to null.
     */
    private WifiInspectorItem inspectionData = new WifiInspectorItem();
    /**
     * Latest scan list, replaced by requestScan, onNoConnectivity and the scan receiver. It stays
     * null until the first scan is read, and updateWifiInfo and addNetworkRows return early while
     * it is null.
     */
    private List<ScanResult> scanResults = null;
    /**
     * Runs scanRunnable after the delay chosen in requestScan; onDestroy removes any pending post
     * before nulling this.
     */
    private Handler handler = new Handler();
    /**
     * Fires after the scan delay and works from whatever scanResults holds by then, which the scan
     * receiver may have refreshed in the meantime.
     */
    private Runnable scanRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.logInfo(getTagName(), "displaying scan results");
            updateWifiInfo();
        }
    };

    public WifiInspectorItem getInspectionData() {
        return inspectionData;
    }

    public List<ScanResult> getScanResultList() {
        return scanResults;
    }

    /**
     * Stores fresh scan results when the system broadcasts that a scan finished; registered in
     * onResume and unregistered in onPause. It only updates scanResults and does not render
     * anything itself.
     */
    private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            MainNavigator navigator = getListener();
            if (navigator == null) return;

            WifiManager manager = navigator.getWifiManager();

            if(manager == null) {
                Logger.logException(new NullPointerException("WifiManager is null"));
                return;
            }

            // Request code 0 is the one onRequestPermissionsResult handles, so a denial here leads
            // to another permission request there.
            boolean granted = PermissionUtils.checkAndRequestLocationPermission(getActivity(), WifiInspectorFragment.this, getView(), 0);

            if(!granted) {
                Logger.logException(new SecurityException("Need ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION permission to get scan results"));
                return;
            }

            // Replaces the shared list in place, so any pending scanRunnable reads these results
            // rather than the ones seen by requestScan.
            scanResults = manager.getScanResults();

            if(scanResults != null && scanResults.size() > 0) {
                // Sorts descending by frequency*1000 - level. For example, 5180 MHz at -60 dBm
                // gives 5180060, 2412 MHz at -80 gives 2412080 and 2412 MHz at -40 gives 2412040,
                // so that is their order. Higher frequencies come first, and within one frequency
                // the weaker signal comes first.
                Collections.sort(scanResults, new Comparator<ScanResult>() {
                    @Override
                    public int compare(ScanResult o1, ScanResult o2) {
                        return  o2.frequency*1000 - o2.level - (o1.frequency*1000 - o1.level);
                    }
                });
            }
        }
    };

    @Override
    public String getScreenName() {
        return getString(R.string.wifi_inspector);
    }

    @Override
    public String getDescription() {
        // Returns null once onDestroy has cleared the inspection data.
        return inspectionData != null ? inspectionData.getFooter() : null;
    }

    @Override
    public DeviceInfoReport getDiagnoseItem() {
        return inspectionData;
    }

    @Override
    public int getFrameId() {
        return R.id.wifi_inspector_frame;
    }

    /**
     * Marks this frame's diagnosis as no longer running and then hands off to the active-users
     * diagnosis. The no-connectivity view with the email button is shown only when the inherited
     * flag zentebexConnected is set and no run-all diagnosis is in progress.
     */
    private void showDefaultContent() {
        setDiagnoseState(getFrameId(), false);

        if(zentebexConnected && !isDiagnoseAllRunning()) {
            showNoConnectivityView(null, R.id.btn_diagnose_email);
        }

        // show at least activeUsersView
        diagnoseFrom(new ActiveUsersFragment());
    }

    /**
     * Renders the connected network's rows, then the available-networks section. It is reached
     * only from RouteLookupTask.onPostExecute, so it always runs after the IPv6 gateway lookup.
     */
    private void displayWifiInfo() {
        // Guards against a fragment that is not ready, already destroyed (inspectionData null) or
        // without a view.
        if(!isReady() || inspectionData == null || isViewMissing()) return;
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        LinearLayout parent = findLinearLayout(R.id.wifi_inspector_test_container);

        if(parent == null) {
            Logger.logException(new NullPointerException("LinearLayout.Parent is null, can not initialize wifi inspector view"));
            return;
        }

        // Clearing first keeps repeated scans from stacking duplicate rows.
        parent.removeAllViews();

        addDiagnosisRow("SSID ", inspectionData.getSsid(), parent, inflater, false);
        addDiagnosisRow("BSSID ", inspectionData.getBssid(), parent, inflater, false);
        addDiagnosisRow("SSID Channel ", Integer.toString(inspectionData.getSsidChannel()), parent, inflater, false);
        addDiagnosisRow("Default Gateway ", inspectionData.getGateway(), parent, inflater, false);
        addDiagnosisRow("Default Gateway V6 ", inspectionData.getGatewayIpv6(), parent, inflater, false);
        addDiagnosisRow("Default Gateway MAC ", inspectionData.getGatewayMac(), parent, inflater, false);
        addDiagnosisRow("IPV4 Address ", inspectionData.getLocalIp(), parent, inflater, false);
        addDiagnosisRow("IPV6 Address ", inspectionData.getLocalIpV6(), parent, inflater, false);
        addDiagnosisRow("MAC Address ", inspectionData.getMacAddress(), parent, inflater, false);
        addDiagnosisRow("Signal Strength ", inspectionData.getSignalStrength() + "%", parent, inflater, false);
        addDiagnosisRow("Overlapping AP(s) ", Integer.toString(inspectionData.getOverlappingAps()), parent, inflater, false);
        addDiagnosisRow("2.4Ghz Channel ", inspectionData.getChannel2_4Ghz(), parent, inflater, false);

        addDiagnosisRow("5Ghz Channel ", inspectionData.getChannel5Ghz(), parent, inflater, false);
        addDiagnosisRow("Vendor ", inspectionData.getVendor(), parent, inflater, false);
        addDiagnosisRow("RSSI ", inspectionData.getRssi(), parent, inflater, false);
        addDiagnosisRow("Security ", inspectionData.getSecurity(), parent, inflater, false);
        addDiagnosisRow("Speed ", inspectionData.getLinkSpeed(), parent, inflater, false);

        // Runs between the connected-network rows and the neighbour rows, so the frame state is
        // reset before the list is extended.
        showDefaultContent();

        addNetworkRows(parent, inflater);
        logFlurryEvent(AppConstants.STATUS_COMPLETED);
        notifyById(R.string.wifi_inspector);
    }

    /**
     * Adds one section title row, for example "Available Networks" in addNetworkRows.
     */
    private void addHeaderRow(String value, ViewGroup parent, LayoutInflater inflater) {
        View inflated = inflater.inflate(R.layout.view_available_network_header_row, parent, false);

        if(inflated == null) return;

        TextView tvHeader = (TextView) inflated.findViewById(R.id.tv_available_header);

        tvHeader.setText(value);

        parent.addView(inflated);
    }

    /**
     * Inflates one header/value row and appends it to parent. With divide true it uses the primary
     * colours that addNetworkRows gives to each neighbour's SSID row; otherwise it uses the
     * neutral row colours.
     */
    private void addDiagnosisRow(String header, String value, ViewGroup parent, LayoutInflater inflater, boolean divide) {
        View inflated = inflater.inflate(R.layout.view_diagnosis_row, parent, false);

        if(inflated == null) return;

        TextView tvHeader = (TextView) inflated.findViewById(R.id.tv_diagnose_header);
        TextView tvValue = (TextView) inflated.findViewById(R.id.tv_diagnose_description);

        tvValue.setSelected(true);
        if(divide){
            tvHeader.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
            tvValue.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.color_primary_light));
            tvValue.setTextColor(Color.WHITE);
            tvHeader.setTextColor(Color.WHITE);
        } else {
            tvHeader.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.header_bg));
            tvValue.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.description_bg));
            tvValue.setTextColor(ContextCompat.getColor(getActivity(), R.color.theme_text_bg_1));
            tvHeader.setTextColor(Color.BLACK);
        }

        tvHeader.setText(header);


        // Only the exact header "Default Gateway " becomes a clickable http link to the value.
        // "Default Gateway V6 " and "Default Gateway MAC " do not match and are shown as plain
        // text.
        if(header.equals("Default Gateway ")){
            tvValue.setClickable(true);
            tvValue.setMovementMethod(LinkMovementMethod.getInstance());
            String text = "<a href='http://" + value + "'>" + value + "</a>";
            tvValue.setText(Html.fromHtml(text));
        } else {
            tvValue.setText(value);
        }

        if (value != null && value.contains("Access Point")){
            // Splits only at an opening bracket that is directly followed by "Access Point)" at
            // the end. For example, "Home (Access Point)" becomes "Home " and "Access Point)".
            String[] parts = value.split("\\((?=Access Point\\)$)");

            // a network name may contain "Access Point" without the bracketed suffix
            if (parts.length > 1) {
                // Puts back the bracket the split consumed, giving "(Access Point)", which is then
                // drawn in green after the black name. Both parts are HTML-encoded so the name
                // cannot inject markup.
                parts[1] = "(" + parts[1];

                tvValue.setText(Html.fromHtml("<font color=#000000>"+ TextUtils.htmlEncode(parts[0]) +"</font>" +" <font color=#008000>"+ TextUtils.htmlEncode(parts[1]) + "</font>"));
            }
        }

        parent.addView(inflated);
    }

    /**
     * Builds inspectionData from the current scan list and WifiManager's connection and DHCP info,
     * then starts RouteLookupTask, which completes the work on the main thread.
     */
    private void updateWifiInfo() {
        // With no scan yet there is nothing to match the connected BSSID against, so nothing is
        // computed or displayed.
        if(scanResults == null) return;

        if(getListener()==null){
            return;
        }
        WifiManager manager = getListener().getWifiManager();
        WifiInfo wifiInfo = manager.getConnectionInfo();
        DhcpInfo dhcpInfo = manager.getDhcpInfo();
        NetworkInterface nif = NetworkUtils.getNetworkInterface(wifiInfo);

        // The connected access point's BSSID, used both to pick its own scan entry and for the
        // gateway-MAC comparison below.
        String ssidBssid = wifiInfo.getBSSID();
        int signalStrength = 0;
        int ssidChannel = 0;
        String security = "";
        int ssidChannelWidth = 0;

        // Maps channel number to the non-connected access points on it, as input for the 5 GHz
        // least-congested search.
        SparseArray<List<WifiScanItem>> channelMapping = new SparseArray<>();

        for(final ScanResult result : scanResults) {

            final int channel = NetworkUtils.frequencyToChannel(result.frequency);
            // Scales RSSI into 0..99 through the platform's level calculation, shown later with a
            // percent sign.
            final int level = WifiManager.calculateSignalLevel(result.level, 100);

            // The connected network's own entry supplies its signal, channel, security string and
            // width, and is kept out of channelMapping.
            if(ssidBssid != null && ssidBssid.equals(result.BSSID)) {
                signalStrength = level;
                ssidChannel = channel;
                security = result.capabilities; // get network security

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                   ssidChannelWidth = result.channelWidth;
                }
                // Only the connected access point is skipped here; countOverlappingAps and
                // buildMessage still see it in scanResults.
                continue;
            }

            int channelWidth = 0;

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                channelWidth = result.channelWidth;
            }

            Logger.logInfo(getTagName(), "channelWidth: "+channelWidth+", result: "+result.toString());

            // The anonymous list initializer below can only capture an effectively final local,
            // hence this copy.
            final int resultChannelWidth = channelWidth;

            List<WifiScanItem> list = channelMapping.get(channel);
            if(list == null) {
                // First access point seen on this channel starts a new list. Later ones are
                // appended to the existing list, so putting it back is a no-op that keeps the
                // mapping unchanged.
                channelMapping.put(channel, new ArrayList<WifiScanItem>(){{
                    add(new WifiScanItem(result.frequency, level, result.BSSID, resultChannelWidth));
                }});
            } else {
                list.add(new WifiScanItem(result.frequency, level, result.BSSID, channelWidth));
                channelMapping.put(channel, list);
            }
        }

        // Recreates the record if onDestroy or anything else cleared it, so the setters below
        // cannot hit null.
        if(inspectionData == null) inspectionData = new WifiInspectorItem();

        // 2.4 GHz recommendations are computed from the raw scan list, while 5 GHz ones use the
        // per-channel grouping limited to AppConfig.WIFI_5GHZ_CHANNELS. Only the first entry of
        // each is stored.
        List<Integer> recommend2g4Channels = NetworkUtils.recommendChannels(scanResults);
        List<Integer> recommend5GhzChannels = NetworkUtils.findLeastCongestedChannels(channelMapping, AppConfig.WIFI_5GHZ_CHANNELS);

        inspectionData.setChannel2_4Ghz(recommend2g4Channels != null && recommend2g4Channels.size() > 0 ? recommend2g4Channels.get(0).toString() : "N/A");
        inspectionData.setChannel5Ghz(recommend5GhzChannels != null && recommend5GhzChannels.size() > 0 ? recommend5GhzChannels.get(0).toString() : "N/A");
        inspectionData.setSignalStrength(signalStrength);
        inspectionData.setBssid(ssidBssid);
        inspectionData.setSsidChannel(ssidChannel);

        // DhcpInfo holds addresses as packed ints; NetworkUtils turns them into dotted strings
        // before they are shown or reported.
        inspectionData.setLocalIp(NetworkUtils.intToIpString(dhcpInfo.ipAddress));
        inspectionData.setLocalIpV6(NetworkUtils.getIpv6Address(nif));
        inspectionData.setGateway(NetworkUtils.intToIpString(dhcpInfo.gateway));
        // Resolves the gateway's hardware address through the inherited lookupMacAddress; it is
        // used for display and for the access-point test below.
        String gatewayMac = lookupMacAddress(inspectionData.getGateway());
        inspectionData.setGatewayMac(gatewayMac);

        // compare all but the last octet of the BSSID and the gateway MAC; with no BSSID (not
        // associated) both are empty and no access point is named
        String[] bssid = ssidBssid == null ? new String[0] : ssidBssid.split(":");
        // For example, BSSID aa:bb:cc:dd:ee:01 and gateway aa:bb:cc:dd:ee:02 both reduce to
        // aa:bb:cc:dd:ee in the loop. The prefixes match, so no suffix is added.
        String[] gatewayMacParts = gatewayMac.split(":");
        String bssidPrefix="",gatewayPrefix="";
        for (int i=0; i<bssid.length-1; i++){
            if(i==0){
                bssidPrefix=bssid[i];
                gatewayPrefix = gatewayMacParts[i];
            } else {
                bssidPrefix+=":"+bssid[i];
                gatewayPrefix+=":"+gatewayMacParts[i];
            }
        }
        // Differing prefixes mean the associated device is not the gateway, and the SSID is tagged
        // so addDiagnosisRow colours the "(Access Point)" part.
        if(!bssidPrefix.equals(gatewayPrefix))
            inspectionData.setSsid(wifiInfo.getSSID() + " (Access Point)");
        else
            inspectionData.setSsid(wifiInfo.getSSID());

        // The device's own MAC, which also keys the vendor lookup here and in sendShortMessage.
        String macAddress = NetworkUtils.getMacAddress(wifiInfo, nif);
        inspectionData.setMacAddress(macAddress);
        inspectionData.setVendor(new VendorDatabase(getActivity()).getVendorName(macAddress));
        inspectionData.setRssi(wifiInfo.getRssi() + "dBm");
        inspectionData.setSecurity(security);
        inspectionData.setLinkSpeed(wifiInfo.getLinkSpeed() + " Mbps");
        // Uses the connected network's channel and width codes gathered in the loop; both stay 0
        // if the BSSID was not found in the scan.
        inspectionData.setOverlappingAps(countOverlappingAps(ssidChannel, ssidChannelWidth));
        // Display is left to this task's onPostExecute, so the screen updates only after the route
        // lookup finishes.
        new RouteLookupTask().execute();
    }

    /**
     * Reads the IPv6 default route off the main thread by running the route command and parsing
     * its output.
     */
    private class RouteLookupTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            // Stays "N/A" if the command fails, prints nothing, or no line matches.
            String ipv6 = "N/A";
            BufferedReader reader = null;
            Process process = null;

            try {
                String command = "route -A inet6";

                // Output is read line by line below; the reader and the process are released in
                // the finally block whether or not parsing succeeds.
                process = Runtime.getRuntime().exec(command);
                reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

                String line;
                Pattern pattern = Pattern.compile(com.zentebex.dignosis.util.NetworkUtils.DOMAIN_REGEX);

                while((line = reader.readLine()) != null) {
                    Matcher m = pattern.matcher(line);
                    // matches() requires the whole line to fit DOMAIN_REGEX, and only group 1 of
                    // the first matching line is kept.
                    if(m.matches()) {
                        ipv6 = m.group(1);
                        break;
                    }
                }


            }   catch (Exception e) {
                Logger.logException(e);
            } finally {
                if(reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        Logger.logException(e);
                    }
                }

                if(process != null) {
                    try {
                        process.destroy();
                    }   catch (Exception e) {
                        Logger.logException(e);
                    }
                }
            }

            Logger.logInfo(getTagName(), "ipv6: "+ipv6);

            return ipv6;
        }

        /**
         * Runs on the main thread, so it can update inspectionData and build views directly.
         */
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            if(inspectionData != null) {
                // displayWifiInfo shows it as "Default Gateway V6".
                inspectionData.setGatewayIpv6(s);
            }

            displayWifiInfo();
        }
    }

    /**
     * Counts distinct channels whose frequency span intersects the connected network's span.
     * Because scanResults includes the connected access point, its own channel is counted too.
     * Before Android M, where channel width is not available, it falls back to NetworkUtils.
     */
    private int countOverlappingAps(int channel, int width) {
        // channels covered on each side for a ScanResult channel width code
        int span = (int) Math.pow(2, width + 1);

        // For example, channel 6 with width code 0 (20 MHz) gives span 2 and the range 4..8.
        int min = channel - span;
        int max = channel + span;

        int overlappingAps = 0;

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            overlappingAps = NetworkUtils.countOverlappingChannels(scanResults, channel);
        } else {
            List<Integer> overlappingFrequency = new ArrayList<>();

            for(ScanResult scanResult : scanResults) {
                int ch = NetworkUtils.frequencyToChannel(scanResult.frequency);

                int span1 = (int) Math.pow(2, scanResult.channelWidth + 1);

                int min1 = ch - span1;
                int max1 = ch + span1;

                // The four conditions together test whether ranges [min1,max1] and [min,max]
                // intersect. A 20 MHz access point on channel 9 covers 7..11 and overlaps 4..8;
                // one on channel 11 covers 9..13 and does not.
                boolean cond1 = (min <= min1 && min1 <= max);
                boolean cond2 = (min <= max1 && max1 <= max);
                boolean cond3 = (min1 <= min && min <= max1);
                boolean cond4 = (min1 <= max && max <= max1);

                if(cond1 || cond2 || cond3 || cond4) overlappingFrequency.add(ch);
            }

            // Passing through a set keeps one entry per channel, so several access points on the
            // same channel count once.
            Set<Integer> temp = new HashSet<>();

            temp.addAll(overlappingFrequency);

            overlappingFrequency.clear();

            overlappingFrequency.addAll(temp);

            overlappingAps = overlappingFrequency.size();

            Logger.logInfo(getTagName(), "overlappingAPS: "+overlappingAps);
        }

        return overlappingAps;
    }

    /**
     * Reports location as off only on Android M and later, and only checks the GPS provider.
     */
    private boolean isLocationDisabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        return !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Entry point for a scan run, reached from resetDiagnose. If location is off it shows a dialog
     * and returns without scanning; otherwise it scans and either updates at once or waits for
     * results.
     */
    public void requestScan(final Context context) {
        logFlurryEvent(AppConstants.STATUS_STARTING);

        if(isLocationDisabled(context)) {
            AlertDialog.Builder builder;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(context);
            }

            builder.setTitle("Use location?");
            builder.setMessage(getString(R.string.ask_location));
            builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Opens the system location settings; no scan starts from this path, so a
                    // later requestScan is needed once location is on.
                    Intent gpsOptionsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    context.startActivity(gpsOptionsIntent);
                    dialog.dismiss();
                }
            }).setNegativeButton("NO", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Declining ends this diagnosis by clearing the frame's running state.
                    setDiagnoseState(getFrameId(), false);
                }
            });

            builder.create().show();
            return;
        }

        MainNavigator navigator = getListener();
        if (navigator == null) return;
        WifiManager wifiManager = navigator.getWifiManager();
        Logger.logInfo(getTagName(), "starting scan "+wifiManager.startScan());

        // getScanResults returns the results already held by the system, which may be empty right
        // after startScan.
        scanResults = wifiManager.getScanResults();

        // With no results yet, the update is deferred; the receiver can fill scanResults before
        // scanRunnable runs.
        if(scanResults.size() > 0) {
            updateWifiInfo();
        } else {
            long delay;

            // A busy navigator uses the automatic-run timeout preference, otherwise the single-run
            // one; both default to 5 seconds.
            if(navigator.isBusy()) {
                delay = AppConfig.getLongPref("wifi_inspector_timeout_auto", 5L);
            } else {
                delay = AppConfig.getLongPref("wifi_inspector_timeout_individual", 5L);
            }

            // Both are null after onDestroy, so a call after destruction posts nothing.
            if(handler != null && scanRunnable != null) {
                handler.postDelayed(scanRunnable, TimeUnit.SECONDS.toMillis(delay));
            }
        }
    }

    /**
     * Appends rows for every scanned network except the connected one. Each network starts with a
     * highlighted SSID row tagged 5GHZ when its frequency is in that band.
     */
    private void addNetworkRows(LinearLayout parent, LayoutInflater inflater) {
        if(getListener() == null || scanResults == null) return;

        WifiManager wifiManager = getListener().getWifiManager();
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        // The header is added only when there is at least one result, so an empty scan adds no
        // section.
        if(scanResults != null && scanResults.size() > 0) {
            addHeaderRow("Available Networks", parent, inflater);
        }

        String connectedBssid = wifiInfo.getBSSID();

        for(ScanResult result : scanResults) {
            // Skipped only when a BSSID is known; with no connection every scanned network is
            // listed.
            if(StringUtils.isNotEmpty(connectedBssid) && connectedBssid.equals(result.BSSID)) continue; // ignore connected network

            addDiagnosisRow("SSID ", result.SSID + " "+ (NetworkUtils.isIn5GhzBand(result.frequency) ? "5GHZ" : ""), parent, inflater, true);
            addDiagnosisRow("MAC Address ", result.BSSID, parent, inflater, false);
            addDiagnosisRow("Vendor ", new VendorDatabase(getActivity()).getVendorName(result.BSSID), parent, inflater, false);
            addDiagnosisRow("Signal Strength ", WifiManager.calculateSignalLevel(result.level, 100) + "%", parent, inflater, false);
            addDiagnosisRow("Channel ", "" + NetworkUtils.frequencyToChannel(result.frequency), parent, inflater, false);
            addDiagnosisRow("RSSI ", result.level + "dBm", parent, inflater, false);
            addDiagnosisRow("Security ",result.capabilities, parent, inflater, false);
        }
    }

    /**
     * A successful reply whose WAN status parses as true restarts the scan via resetDiagnose. Any
     * other reply re-enters the connection-type step with the current type.
     */
    @Override
    public void onResult(HttpResponseItem result) {
        if(isResponseOk(result)) {
            if(parseWanStatus(result.getMessage())) {
                resetDiagnose();
            } else {
                onConnectionType(getConnectionType());
            }
        } else {
            onConnectionType(getConnectionType());
        }
    }

    @Override
    public void onNoConnectivity(boolean noInternet) {
        super.onNoConnectivity(noInternet);

        // With internet available it starts a scan but reads the system's last results straight
        // away, without waiting for scanRunnable.
        if(!noInternet) {
            MainNavigator navigator = getListener();
            if (navigator == null) return;
            WifiManager wifiManager = navigator.getWifiManager();

            Logger.logInfo(getTagName(), "starting scan " + wifiManager.startScan());

            scanResults = wifiManager.getScanResults();

            updateWifiInfo();
        } else {
            diagnoseFrom(new ActiveUsersFragment());
        }
    }

    /**
     * Wi-Fi goes on to the inherited internet check, whose outcome returns through onResult or
     * onNoConnectivity.
     */
    @Override
    public void onConnectionType(int connType) {
        super.onConnectionType(connType);

        if(!isReady()) return;

        // Only Wi-Fi continues to an internet check. Any other type goes straight to
        // active users.
        if(connType == codeWifi) {
            checkInternet(false);
        }   else {
            diagnoseFrom(new ActiveUsersFragment());
        }
    }

    /**
     * Fills the report's device type from the vendor of the device's own MAC, plus the WAN IP and
     * subject. Only action 1 actually sends, emailing the full HTML report built by buildMessage.
     */
    @Override
    public void sendShortMessage(int action, KeyValue keyValue) {
        if(inspectionData == null) return;

        inspectionData.setDeviceType(new VendorDatabase(getActivity()).getVendorName(inspectionData.getMacAddress()));
        inspectionData.setWanIp(getWanIp());
        inspectionData.setSubject(String.format(Locale.getDefault(), getString(R.string.subject), getString(R.string.wifi_inspector_report), SettingsKeys.getContactNo()));

        if(action == 1) new EmailTask(new ProgressDialog(getActivity()), this)
                .execute(inspectionData.getSubject(), buildMessage(true, true, keyValue));
    }

    /**
     * Builds the report as one HTML table: optional user rows when keyValue is given, the
     * diagnosis title, an optional info block for large reports, the record's body, then a header
     * row of seven column titles and one row per scanned network.
     */
    @Override
    public String buildMessage(boolean isLargeReport, boolean htmlSupport, KeyValue keyValue) {

        String header_color = getColorHex(R.color.header_bg);
        String desc_color = getColorHex(R.color.description_bg);
        String text_color = getColorHex(R.color.black);
        String title_bg = getColorHex(R.color.color_primary_light);
        String title_text = getColorHex(R.color.white);
        String extra_info = "";

        // The opening wrapper is held apart and only joined to the table at the end, once the
        // table is complete.
        if(htmlSupport) extra_info += getString(R.string.email_html_start);
        String message = getString(R.string.email_table_start);

        if(keyValue != null) {
            message += inspectionData.formatRow(getString(R.string.email_basic_info), "User ID", keyValue.getName(), 3, header_color, desc_color, 4);
            message += inspectionData.formatRow(getString(R.string.email_basic_info), "Message", keyValue.getValue(), 3, header_color, desc_color, 4);
        }

        message += formatStringWithInt(R.string.email_diagnosis_name, 7, getColorHex(R.color.colorPrimary), title_text , getScreenName());


        if(isLargeReport) {
            message += inspectionData.buildInfoHtml(getActivity(), 3, 4);
        }

        message += inspectionData.buildBody(getActivity(), 3, 4);

        message += formatString(R.string.email_diagnosis_row, title_bg, title_text, "SSID", 15+"%");
        message += formatString(R.string.email_diagnosis_row, title_bg, title_text, "Signal Strength", 15+"%");
        message += formatString(R.string.email_diagnosis_row, title_bg, title_text, "Channel", 15 + "%");
        message += formatString(R.string.email_diagnosis_row, title_bg, title_text, "MAC Address", 15+"%");
        message += formatString(R.string.email_diagnosis_row, title_bg, title_text, "Vendor", 15+"%");
        message += formatString(R.string.email_diagnosis_row, title_bg, title_text, "RSSI", 15+"%");
        message += formatString(R.string.email_diagnosis_row, title_bg, title_text, "Security", 15+"%");

        // Unlike addNetworkRows, this loop also includes the connected access point. Cells
        // alternate between header and description colours.
        for(ScanResult scanResult : scanResults) {
            message += "<tr>";
            // String.valueOf turns a missing SSID or capability string into text before
            // HTML-encoding, so network names cannot break the table markup.
            message += formatString(R.string.email_diagnosis_row, header_color, text_color, TextUtils.htmlEncode(String.valueOf(scanResult.SSID)) + " "+(NetworkUtils.isIn5GhzBand(scanResult.frequency) ? "(5GHZ)" : ""), 15+"%");
            message += formatString(R.string.email_diagnosis_row, desc_color, text_color, Integer.toString(WifiManager.calculateSignalLevel(scanResult.level, 100)) + "%", 15 + "%");
            message += formatString(R.string.email_diagnosis_row, header_color, text_color, Integer.toString(NetworkUtils.frequencyToChannel(scanResult.frequency)), 15 + "%");
            message += formatString(R.string.email_diagnosis_row, desc_color, text_color, scanResult.BSSID, 15 + "%");
            message += formatString(R.string.email_diagnosis_row, header_color, text_color, new VendorDatabase(getActivity()).getVendorName(scanResult.BSSID), 15 + "%");
            message += formatString(R.string.email_diagnosis_row, desc_color, text_color, scanResult.level + "dBm", 15 + "%");
            message += formatString(R.string.email_diagnosis_row, header_color, text_color, TextUtils.htmlEncode(String.valueOf(scanResult.capabilities)), 15 + "%");
            message += "</tr>";
        }

        message += getString(R.string.email_table_end);

        if(htmlSupport) {
            message = extra_info + message + getString(R.string.email_format_end) + getString(R.string.email_html_end);
        }

        return message;
    }
    /**
     * Restarts the whole flow with a new scan; onResult also calls this.
     */
    @Override
    public void resetDiagnose() {
        requestScan(getActivity());
    }

    /**
     * Handles only request code 0, the code every location-permission request here uses.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 0: {
                // All granted resumes the connectivity check that onResume would have run; a
                // denial simply asks again.
                if(PermissionUtils.allGranted(grantResults)) {
                    checkConnectivity();
                } else {
                    PermissionUtils.checkAndRequestLocationPermission(getActivity(), this, getView(), 0);
                }
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wifi_inspector_fragment, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removing the pending callback first keeps scanRunnable from calling updateWifiInfo after
        // the fields below are cleared.
        if(scanResults != null) scanResults.clear();
        if(handler != null) handler.removeCallbacks(scanRunnable);

        scanResults = null;
        inspectionData = null;
        scanRunnable = null;
        handler = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with onPause, so the receiver is live only while the screen is in the foreground.
        getActivity().registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        // Starts the connectivity check only if the location permission is already granted;
        // otherwise it continues from onRequestPermissionsResult.
        if(PermissionUtils.checkAndRequestLocationPermission(getActivity(), this, getView(), 0)) {
            checkConnectivity();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Must match the registration in onResume; unregistering a receiver that is not registered
        // throws.
        getActivity().unregisterReceiver(scanReceiver);
    }


}
