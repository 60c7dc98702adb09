/*
 * Lists the devices on the current Wi-Fi subnet and turns them into a diagnosis report that can be
 * emailed. Below Android Q, computeIpRange works out the subnet range from NetworkInfo on a
 * background task, then startDiscovery runs a SubnetScanTask whose callbacks add hosts to a
 * HostListAdapter; when the scan ends, the ARP table is read to add more hosts. On Q and above, a
 * LanDiscovery instance gathers the devices instead and showUsers binds them to a separate
 * adapter. The IP range, the cache path and the task handle are fields shared across these steps,
 * and firstLoad decides whether a finished scan moves on to the data usage screen.
 */
package com.zentebex.dignosis.activeusers;

import android.app.ProgressDialog;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import vendor.lan.discovery.Device;
import vendor.lan.discovery.LanDiscovery;

import com.zentebex.dignosis.R;
import com.zentebex.dignosis.core.DeviceInfoReport;
import com.zentebex.dignosis.core.KeyValue;
import com.zentebex.dignosis.core.ListItem;
import com.zentebex.dignosis.core.MainNavigator;
import com.zentebex.dignosis.data.VendorDatabase;
import com.zentebex.dignosis.settings.AppPreferences;
import com.zentebex.dignosis.settings.SettingsKeys;
import com.zentebex.dignosis.config.AppConfig;
import com.zentebex.dignosis.scan.engine.AbstractScanTask;
import com.zentebex.dignosis.scan.engine.HostInfo;
import com.zentebex.dignosis.scan.engine.NullHostNameResolver;
import com.zentebex.dignosis.scan.engine.ScanCallback;
import com.zentebex.dignosis.scan.engine.ScannedHost;
import com.zentebex.dignosis.scan.engine.SubnetScanTask;
import com.zentebex.dignosis.datausage.DataUsageFragment;
import com.zentebex.dignosis.ftp.config.FtpCredentials;
import com.zentebex.dignosis.network.EmailTask;
import com.zentebex.dignosis.network.HttpResponseItem;
import com.zentebex.dignosis.network.info.NetworkInfo;
import com.zentebex.dignosis.ui.adapter.BaseViewHolder;
import com.zentebex.dignosis.fragment.connectivity.RecyclerFragment;
import com.zentebex.dignosis.config.AppConstants;
import com.zentebex.dignosis.util.Logger;
import com.zentebex.dignosis.util.NetworkUtils;
import com.zentebex.dignosis.util.StringUtils;
import com.zentebex.dignosis.util.ViewUtils;

import org.apache.commons.net.util.SubnetUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives scan results through ScanCallback: onHostUpdated and onHostsUpdated while scanning,
 * onScanFinished at the end. In discoveryOnly mode these callbacks only report through
 * onFirstUserAvailable and never touch the list.
 */
public class ActiveUsersFragment extends RecyclerFragment implements ScanCallback {
    /**
     * Hash of networkInfo when the range was last computed. It starts at 0, so the first
     * computeIpRange call always recomputes, and resetDiagnose compares it before and after that
     * call.
     */
    private int lastNetworkHash = 0;
    private NetworkInfo networkInfo = null;
    private HostListAdapter hostAdapter = null;
    private AbstractScanTask activeUsersTask = null;
    /**
     * The local address and the first and last host addresses of the subnet, as longs.
     * computeIpRange fills them, and the scan task and readArpTable read them.
     */
    private long localIpLong = 0;
    private long startIp = 0;
    private long endIp = 0;
    /**
     * Directory and file name handed to SubnetScanTask. They are set in prepareCacheFile, and the
     * file name is derived from the access point's BSSID.
     */
    private String cachePath;
    private String cacheFileName;
    /**
     * Set again in onResume and cleared after the first move to DataUsageFragment, so each return
     * to the screen moves on once more.
     */
    protected boolean firstLoad = true;

    /**
     * When true, the view is hidden and scan callbacks only call onFirstUserAvailable instead of
     * filling the list.
     */
    protected boolean discoveryOnly = false;
    private LanDiscovery discoverer;
    /**
     * Results from LanDiscovery in FtpCredentials form. buildMessage reads them when the host
     * adapter is missing or empty.
     */
    private ArrayList<FtpCredentials> hosts;
    private RecyclerView recyclerView;
    @NonNull
    private Comparator<ListItem> createIpComparator() {
        return new Comparator<ListItem>() {
            @Override
            public int compare(ListItem item1, ListItem item2) {
                try {
                    InetAddress ip1 = InetAddress.getByName(((ScannedHost) item1).ipAddress);
                    InetAddress ip2 = InetAddress.getByName(((ScannedHost) item2).ipAddress);

                    byte[] a1 = ip1.getAddress();
                    byte[] a2 = ip2.getAddress();

                    // Addresses of different families are ordered by length alone, without
                    // comparing bytes.
                    if(a1.length < a2.length) return -1;
                    if(a1.length > a2.length) return 1;

                    for(int i=0; i<a1.length; i++) {
                        int op1 = toUnsigned(a1[i]);
                        int op2 = toUnsigned(a2[i]);

                        if(op1 < op2) return -1;
                        else if(op1 > op2) return 1;
                    }
                } catch(UnknownHostException e) {
                    // An address that cannot be resolved is logged, and the pair counts as equal
                    // (0), so sorting goes on.
                    Logger.logException(e);
                }
                return 0;
            }

            private int toUnsigned(byte b) {
                return b & 0xFF;
            }
        };
    }

    private AppPreferences getPrefs() {
        return AppPreferences.getInstance();
    }


    /**
     * Also creates networkInfo, which computeIpRange and startDiscovery depend on. The cache file
     * is named after the BSSID with its colons removed: aa:bb:cc:dd:ee:ff gives aabbccddeeff.dat.
     * Any exception thrown here is caught and logged by onCreate.
     */
    private void prepareCacheFile() {
        WifiManager wifi = getListener().getWifiManager();
        networkInfo = new NetworkInfo(wifi);

        cachePath = getActivity().getCacheDir() + "/access_points_info/";
        cacheFileName = wifi.getConnectionInfo().getBSSID().replace(":", "") + ".dat";

        File path = new File(cachePath);

        // mkdir creates only the last directory level, which is enough because the app cache
        // directory already exists. The result is only logged.
        if(!path.exists()) {
            boolean createDir = path.mkdir();
            Logger.logInfo(getTagName(), cachePath + " " + createDir);
        }

        File cache = new File(cachePath + cacheFileName);

        if(!cache.exists()) {
            try {
                boolean createFile = cache.createNewFile();
                Logger.logInfo(getTagName(), cacheFileName + " " + (createFile ? "created" : "can't create"));
            } catch(IOException e) {
                Logger.logWarning(getTagName(), e.toString());
            }
        }
    }

    /**
     * Used on Android Q and above to bind the LanDiscovery results to a HostRecyclerAdapter. On
     * the first load it also shows the results view, logs the completed status, posts the
     * notification and moves on to DataUsageFragment, clearing firstLoad so that happens once. Any
     * exception is printed and otherwise ignored.
     */
    private void showUsers(ArrayList<FtpCredentials> hosts) {
        try {
            setDiagnoseState(getFrameId(), false);

            recyclerView = getRecyclerView();
            recyclerView.setNestedScrollingEnabled(false);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.setHasFixedSize(false);
            // Kept so buildMessage can list these devices when the host adapter is missing or
            // empty.
            this.hosts = hosts;
            recyclerView.setAdapter(new HostRecyclerAdapter(hosts, getContext()));

            if (firstLoad) {
                showNoConnectivityView(null, R.id.btn_diagnose_email);
                logFlurryEvent(AppConstants.STATUS_COMPLETED);
                notifyById(R.string.active_users);
                firstLoad = false;
                diagnoseFrom(new DataUsageFragment());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes "Connected Devices N" from the adapter size into tv_hosts and makes it visible.
     * Nothing changes when the fragment isn't ready, the adapter or text view is missing, or
     * scheduleSort is false.
     */
    private void updateHostCount(boolean scheduleSort) {
        if (!isReady() || hostAdapter == null) return;

        TextView textView = findTextView(R.id.tv_hosts);
        String count = String.format(Locale.getDefault(), "Connected Devices %d", hostAdapter.getSize());
        if (textView == null || !scheduleSort) return;
        textView.setText(count);

        if (textView.getVisibility() != View.VISIBLE) {
            textView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sorts the adapter's item list in place by IP with createIpComparator. The caller must notify
     * the adapter afterwards.
     */
    private void sortHosts() {
        if (hostAdapter.getItemCount() > 1) {
            Collections.sort(hostAdapter.getItems(), createIpComparator());
        }
    }


    /**
     * Does nothing while a scan is still running, so no second one runs untracked beside it.
     * Otherwise clears the list, then picks the timeout by whether the navigator is busy. Both
     * settings default to 10. networkInfo must already be set, because its broadcast and MAC values
     * go to the task.
     */
    private void startDiscovery() {
        // The task field is cleared by cancelDiscovery, which onScanFinished and computeIpRange
        // call, so a new scan can start after either.
        if (activeUsersTask != null) return;

        if (hostAdapter != null) {
            hostAdapter.clearItems();
        }

        MainNavigator navigator = getListener();

        if (navigator == null) return;

        // A busy navigator reads the auto-run timeout setting; otherwise the timeout for a single
        // run is used.
        boolean serviceRunning = navigator.isBusy();
        long timeout;

        if (serviceRunning) {
            timeout = AppConfig.getLongPref("active_users_timeout_auto", 10);
        } else {
            timeout = AppConfig.getLongPref("active_users_timeout_individual", 10);
        }

        activeUsersTask = new SubnetScanTask(this, timeout, cachePath, cacheFileName);
        // In discoveryOnly mode the task is set to auto-update. The range and local address come
        // from the fields filled by computeIpRange.
        activeUsersTask.setAutoUpdate(discoveryOnly);
        activeUsersTask.configure(localIpLong, startIp, endIp, networkInfo.broadcastAddress, networkInfo.macAddress);
        activeUsersTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // The phone itself is added as the first row. Its IP comes from the DHCP info and its name
        // from the device name. Passing it through onHostUpdated means it is added only if no row
        // holds that IP yet.
        WifiManager wm = navigator.getWifiManager();
        WifiInfo info = wm.getConnectionInfo();

        ScannedHost host = new ScannedHost();
        host.ipAddress = NetworkUtils.intToIpString(wm.getDhcpInfo().ipAddress);
        host.iconResId = R.drawable.ic_wifi;
        host.macAddress = NetworkUtils.getMacAddress(info, NetworkUtils.getNetworkInterface(info));
        host.hostName = "My Phone\n(" + new NullHostNameResolver().readDeviceName() + ")";

        onHostUpdated(host);
    }

    /**
     * Linear search that returns the first row whose IP string equals the host's, or -1 if there
     * is none or the list is null. Callers use -1 to decide the host is new.
     */
    private int findIndexByIp(ScannedHost host) {
        List<ListItem> items = hostAdapter.getItems();

        if (items == null) return -1;

        for (int index = 0; index < items.size(); index++) {
            ScannedHost item = (ScannedHost) items.get(index);
            String ipAddress = item.ipAddress;

            if (ipAddress.equals(host.ipAddress)) {
                Logger.logInfo(getTagName(), "findIndexByIpAddress: " + host.hostName + " for " + host.ipAddress + " at " + index);

                return index;
            }
        }

        return -1;
    }

    private void readArpTable() {
        // Runs only below Android Q. On Q and above, LanDiscovery supplies the hosts instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            new AsyncTask<Void, ScannedHost, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    // ping every address of the range so that the ARP table gets filled
                    for (long i = startIp; i < endIp; i++) {
                        final long ipCopy = i;

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                AbstractScanTask.pingHost(NetworkInfo.longToIp(ipCopy));
                            }
                        }).start();
                    }

                    BufferedReader br = null;

                    try {
                        // Group 1 captures the whole IPv4 address and group 6 the MAC. A line
                        // matches only if its two middle columns are literally 0x1 and 0x2 and its
                        // mask column is "*".
                        Pattern pattern = Pattern.compile("(^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5]))\\s+0x1\\s+0x2\\s+([:0-9a-fA-F]+)\\s+\\*\\s+\\w+$");

                        br = new BufferedReader(new FileReader("/proc/net/arp"), 8 * 1024);
                        String sLine;

                        while ((sLine = br.readLine()) != null) {
                            Matcher matcher = pattern.matcher(sLine);

                            if (matcher.matches()) {
                                ScannedHost host = new ScannedHost();
                                host.macAddress = matcher.group(6);
                                host.ipAddress = matcher.group(1);

                                if (sLine.contains("*")) {
                                    // The text after the last "*" is the interface name, which
                                    // picks the row icon.
                                    String interfaceVal = sLine.substring(sLine.lastIndexOf("*") + 1, sLine.length());
                                    host.iconResId = NetworkUtils.getInterfaceIcon(interfaceVal.trim());
                                }

                                // Hosts are published one by one so onProgressUpdate can add them
                                // on the UI thread.
                                this.publishProgress(host);
                            }
                        }
                    } catch (IOException e) {
                        Logger.logException(e);
                    } finally {
                        try {
                            if (br != null)
                                br.close();
                        } catch (IOException e) {
                            Logger.logException(e);
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);

                    if (hostAdapter != null) {
                        // After all ARP entries are in, the list is sorted once and every row is
                        // rebound, because rows were appended unsorted.
                        sortHosts();
                        hostAdapter.notifyItemRangeChanged(0, hostAdapter.getItemCount());
                    }
                }

                @Override
                protected void onProgressUpdate(ScannedHost... progress) {
                    super.onProgressUpdate(progress);

                    // Goes through onHostUpdated, so an IP already in the list is not added twice.
                    onHostUpdated(progress[0]);
                }
            }.execute();

        }
    }

    /**
     * Hook for discoveryOnly mode. Here it only logs. It gets true when a host other than the
     * phone or gateway appears and false when the scan finishes.
     */
    protected void onFirstUserAvailable(boolean usersFound) {
        Logger.logInfo(getTagName(), "onFirstActiveUserAvailable " + usersFound);
    }

    protected void computeIpRange() {
        if (networkInfo == null) return;

        // Recomputes only when the network has changed since the last run, and cancels any running
        // scan first so startDiscovery can start a new one. If the network hasn't changed, nothing
        // happens and resetDiagnose starts discovery itself.
        if (lastNetworkHash != networkInfo.hashCode()) {
            getTagName();
            lastNetworkHash = networkInfo.hashCode();
            cancelDiscovery();

            localIpLong = NetworkInfo.ipToLong(networkInfo.ipAddress);

            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... voids) {
                    if (networkInfo == null) return false;

                    SubnetUtils subnetInfo = null;
                    boolean networkInfoAvailable = false;

                    // without a netmask the prefix length is taken from the network interface
                    if (networkInfo.netmask.equals("0.0.0.0")) {
                        try {
                            if (isCancelled()) return false;

                            InetAddress address = Inet4Address.getByName(networkInfo.ipAddress);
                            NetworkInterface network = NetworkInterface.getByInetAddress(address);
                            List<InterfaceAddress> addresses = network.getInterfaceAddresses();
                            // Uses the entry of the interface's address list that holds the
                            // address. If there is none, or no interface owns the address, an
                            // exception is thrown and caught below, and the /24 fallback applies.
                            InterfaceAddress interfaceAddress = null;
                            for (InterfaceAddress entry : addresses) {
                                if (address.equals(entry.getAddress())) interfaceAddress = entry;
                            }
                            short prefixLength = interfaceAddress.getNetworkPrefixLength();

                            subnetInfo = new SubnetUtils(networkInfo.ipAddress + "/" + prefixLength);
                            networkInfoAvailable = true;
                        } catch (Exception e) {
                            Logger.logError(false, e);
                        }
                    } else {
                        subnetInfo = new SubnetUtils(networkInfo.ipAddress, networkInfo.netmask);
                        networkInfoAvailable = true;
                    }

                    // Reached when the interface lookup failed. The /24 guess keeps a range so the
                    // scan can still run.
                    if (subnetInfo == null) {
                        subnetInfo = new SubnetUtils(networkInfo.ipAddress + "/24");
                        Logger.logWarning(getTagName(), "subnet mask not found using default mask");
                    }

                    SubnetUtils.SubnetInfo info = subnetInfo.getInfo();
                    startIp = NetworkUtils.ipToLong(info.getLowAddress());
                    endIp = NetworkUtils.ipToLong(info.getHighAddress());
                    // The computed range is also saved to preferences as the strings ip_start and
                    // ip_end.
                    getPrefs().putString("ip_start", NetworkInfo.longToIp(startIp));
                    getPrefs().putString("ip_end", NetworkInfo.longToIp(endIp));

                    Logger.logInfo(getTagName(), "startIp: " + info.getLowAddress() + "(" + localIpLong + "), endIp: " + info.getHighAddress() + "(" + endIp + ")");

                    return networkInfoAvailable;
                }

                @Override
                protected void onPostExecute(Boolean networkInfoAvailable) {
                    super.onPostExecute(networkInfoAvailable);
                    // Runs on the main thread after the range fields are set, so the scan always
                    // starts with the new range.
                    startDiscovery();
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }
    }


    @Override
    public DeviceInfoReport getDiagnoseItem() {

        MainNavigator navigator = getListener();

        if (navigator == null) return null;

        DeviceInfoReport info = new NullHostNameResolver();
        info.setMacAddress(getWifiMacAddress(navigator.getWifiManager()));
        info.setLocalIp(getWifiIp(navigator.getWifiManager()));
        info.setWanIp(getWanIp());

        String vendor = new VendorDatabase(getActivity()).getVendorName(info.getMacAddress());
        info.setDeviceType(StringUtils.hasText(vendor) ? vendor : "N/A");

        return info;
    }


    @Override
    public String getScreenName() {
        return getString(R.string.active_users);
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public String buildMessage(boolean includeBasicInfo, final boolean fullHtml, KeyValue itemToSend) {
        if (getListener() == null) return "";

        final String headerBgColor = getColorHex(R.color.header_bg);
        final String textBgColor = getColorHex(R.color.description_bg);
        final String textFgColor = getColorHex(R.color.black);
        final String columnHeaderBgColor = getColorHex(R.color.color_primary_light);
        final String headingTextColor = getColorHex(R.color.white);

        final String titleBgColor = getColorHex(R.color.colorPrimary);
        // Each of the four columns is given 25%, so one device row fills 100% of the width.
        final int labelWidthPercentage = 25;

        final DeviceInfoReport item = getDiagnoseItem();

        String text = fullHtml ? getString(R.string.email_html_start) : "";
        text += getString(R.string.email_table_start);

        // These rows appear only when a user message is passed in, as from sendShortMessage.
        if (itemToSend != null) {
            String template = getString(R.string.email_basic_info);
            text += item.formatRow(template, "User ID", itemToSend.getName(), 2, headerBgColor, textBgColor, 2);
            text += item.formatRow(template, "Message", itemToSend.getValue(), 2, headerBgColor, textBgColor, 2);
        }

        text += formatStringWithInt(R.string.email_diagnosis_name, 4, titleBgColor, headingTextColor, getScreenName());

        if (includeBasicInfo) {
            text += item.buildInfoHtml(getActivity(), 2, 2);
        }

        text += item.buildBody(getActivity(), 2, 2);

        if (hostAdapter != null) {
            text += item.formatRow(getString(R.string.email_basic_info),
                    "Connected Devices", "" + hostAdapter.getSize(),
                    2, headerBgColor, textBgColor, 2);
        }

        text += formatString(R.string.email_diagnosis_row,
                columnHeaderBgColor, headingTextColor,
                "IP Address", labelWidthPercentage + "%");

        text += formatString(R.string.email_diagnosis_row,
                columnHeaderBgColor, headingTextColor,
                "MAC Address", labelWidthPercentage + "%");

        text += formatString(R.string.email_diagnosis_row,
                columnHeaderBgColor, headingTextColor,
                "Device Name", labelWidthPercentage + "%");

        text += formatString(R.string.email_diagnosis_row,
                columnHeaderBgColor, headingTextColor,
                "Device Type", labelWidthPercentage + "%");

        if (hostAdapter != null && hostAdapter.getItems().size() > 0) {
            List<ListItem> result = hostAdapter.getItems();

            if (result != null) {
                for (ListItem listItem : result) {
                    ScannedHost device = (ScannedHost) listItem;
                    // Cells alternate between the header and text background colours across IP,
                    // MAC, name and vendor.
                    text += "<tr>";
                    text += formatString(R.string.email_diagnosis_row,
                            headerBgColor, textFgColor,
                            device.ipAddress, labelWidthPercentage + "%");

                    text += formatString(R.string.email_diagnosis_row,
                            textBgColor, textFgColor,
                            device.macAddress, labelWidthPercentage + "%");

                    text += formatString(R.string.email_diagnosis_row,
                            headerBgColor, textFgColor,
                            device.hostName, labelWidthPercentage + "%");

                    text += formatString(R.string.email_diagnosis_row,
                            textBgColor, textFgColor,
                            device.vendor, labelWidthPercentage + "%");

                    text += "</tr>";
                }
            }

            text += getString(R.string.email_table_end);
            return fullHtml ? text + getString(R.string.email_format_end) + getString(R.string.email_html_end) : text;
        } else if((hosts!=null) && (hosts.size()>0)) {
            for (int i = 0; i < hosts.size(); i++) {
                FtpCredentials device = hosts.get(i);
                text += "<tr>";
                text += formatString(R.string.email_diagnosis_row,
                        headerBgColor, textFgColor,
                        device.getHost(), labelWidthPercentage + "%");

                text += formatString(R.string.email_diagnosis_row,
                        textBgColor, textFgColor,
                        device.getPassword(), labelWidthPercentage + "%");

                text += formatString(R.string.email_diagnosis_row,
                        headerBgColor, textFgColor,
                        device.getUser(), labelWidthPercentage + "%");

                text += formatString(R.string.email_diagnosis_row,
                        textBgColor, textFgColor,
                        "N/A", labelWidthPercentage + "%");

                text += "</tr>";
            }
            text += getString(R.string.email_table_end);
            return fullHtml ? text + getString(R.string.email_format_end) + getString(R.string.email_html_end) : text;
        }
        text += getString(R.string.email_table_end);

        return fullHtml ? text + getString(R.string.email_format_end) + getString(R.string.email_html_end) : text;
    }

    @Override
    public void onNoConnectivity(boolean onNetwork) {
        if (!discoveryOnly) {
            super.onNoConnectivity(onNetwork);
            if (!onNetwork) {
                resetDiagnose();
            } else {
                diagnoseFrom(new DataUsageFragment());
            }
        }
    }

    @Override
    public void onConnectionType(int type) {
        super.onConnectionType(type);
        if (discoveryOnly) return;

        if (isReady()) {
            // On Wi-Fi the internet check runs again. Otherwise only the first load moves on to
            // the next screen.
            if (type == codeWifi) {
                checkInternet(false);
            } else if (firstLoad) {
                diagnoseFrom(new DataUsageFragment());
            }
        }

    }

    @Override
    public void showError(String message) {
        if (isReady() && getListener() != null) {
            ViewUtils.showSnackbar(getListener().getRootView(), message, Snackbar.LENGTH_SHORT);
        }
    }

    @Override
    public void onResultsReady(ArrayList<HostInfo> hostInfos) {

    }

    @Override
    public synchronized void onHostsUpdated(ScannedHost[] hosts) {
        if (discoveryOnly) {
            // More than three hosts means another device must be present. With fewer, the phone's
            // own IP and the gateway don't count: a batch of just those two reports nothing.
            if (hosts.length > 3) {
                onFirstUserAvailable(true);
            } else {
                for (ScannedHost host : hosts) {
                    if (!host.ipAddress.equals(networkInfo.ipAddress) && !host.ipAddress.equals(networkInfo.gateway)) {
                        onFirstUserAvailable(true);
                        break;
                    }
                }
            }
        } else {
            if (hostAdapter == null) return;

            // Each host gets the gateway icon if it is the gateway, plus a vendor name from its
            // MAC, and is added without checking whether its IP is already listed.
            for (ScannedHost host : hosts) {
                if (networkInfo.gateway.equals(host.ipAddress)) {
                    host.iconResId = R.drawable.ic_gateway;
                }

                host.vendor = new VendorDatabase(getActivity()).getVendorName(host.macAddress);

                hostAdapter.addItem(host);
                sortHosts();
                // the sort may have moved any row, so every row is rebound
                hostAdapter.notifyDataSetChanged();
            }

            updateHostCount(true);
        }
    }

    @Override
    public void sendShortMessage(int messageTypeId, KeyValue itemToSend) {
        // Only message type 1 sends anything. The subject is built from the report name and the
        // contact number.
        if (messageTypeId == 1) {
            new EmailTask(new ProgressDialog(getActivity()), this)
                    .execute(String.format(Locale.getDefault(), getString(R.string.subject),
                            getString(R.string.active_users_report), SettingsKeys.getContactNo()),
                            buildMessage(true, true, itemToSend));
        }
    }

    @Override
    public void resetDiagnose() {
        logFlurryEvent(AppConstants.STATUS_STARTING);

        // computeIpRange starts the discovery itself when the network changed
        int networkHash = lastNetworkHash;
        computeIpRange();
        if (networkHash == lastNetworkHash) {
            startDiscovery();
        }
    }

    @Override
    public void onResult(HttpResponseItem responseItem) {
        if (isResponseOk(responseItem)) {
            if (parseWanStatus(responseItem.getMessage())) {
                resetDiagnose();
            } else {
                onConnectionType(getConnectionType());
            }
        } else {
            onConnectionType(getConnectionType());
        }
    }

    @Override
    public void onScanFinished() {
        if (discoveryOnly) {
            onFirstUserAvailable(false);
        }

        cancelDiscovery();

        if (hostAdapter == null) return;

        Logger.logInfo(getTagName(), "onStopDiscovery called with " + hostAdapter.getItemCount() + " hosts");
        // Reading the ARP table adds hosts the scan missed. It returns early on Q and above.
        readArpTable();

        if (zentebexConnected && !isDiagnoseAllRunning()) {
            showNoConnectivityView(null, R.id.btn_diagnose_email);
        }

        setDiagnoseState(getFrameId(), false);

        if (firstLoad) {
            diagnoseFrom(new DataUsageFragment());
            firstLoad = false;
        }

        // The low and high addresses leave out the network and broadcast addresses, and + 2 adds
        // them back. A /24 gives 253 + 2 = 255, which shows no warning; a /23 gives 509 + 2 = 511,
        // which shows tv_exceeds_users.
        long avail = (endIp - startIp) + 2;
        if (avail > 255) {
            Logger.logNotice(getTagName(), getString(R.string.active_users_exceeds_limit) + " (" + avail + ")");
            View view = getView();
            if (view != null) {
                view.findViewById(R.id.tv_exceeds_users).setVisibility(View.VISIBLE);
            }
        }

        logFlurryEvent(AppConstants.STATUS_COMPLETED);
        notifyById(R.string.active_users);
    }


    @Override
    public synchronized void onHostUpdated(ScannedHost host) {
        if (discoveryOnly) {
            if (!host.ipAddress.equals(networkInfo.ipAddress) && !host.ipAddress.equals(networkInfo.gateway)) {
                onFirstUserAvailable(true);
            }
        } else {
            if (hostAdapter == null || host == null) return;

            // only add if this ip address does not exists in the adapter
            int i = findIndexByIp(host);

            if (i < 0) {
                host.vendor = new VendorDatabase(getActivity()).getVendorName(host.macAddress);
                
                if (networkInfo.gateway.equals(host.ipAddress)) {
                    host.iconResId = R.drawable.ic_gateway;
                }

                hostAdapter.addItem(host); // this host is new, so add this to adapter
                hostAdapter.notifyItemInserted(hostAdapter.getItemCount() - 1);
            }

            updateHostCount(true);
        }
    }

    @Override
    public void onScanProgress(int messageId) {
        if (isReady()) {
            showError(getString(messageId));
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            prepareCacheFile();
        } catch(Exception e) {
            Logger.logException(e);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.active_users_fragment, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        firstLoad = false;
        cancelDiscovery();
        onScanFinished();
        if (discoverer != null) {
            discoverer.stop();
        }

        hostAdapter = null;
        networkInfo = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lets the next finished scan or LanDiscovery result move on to the data usage screen
        // again.
        firstLoad = true;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (discoveryOnly) {
            view.setVisibility(View.GONE);
        } else {
            // On Q and above, any earlier LanDiscovery is stopped before a new one is started with
            // 10000. hostAdapter stays null here, so the adapter-based scan callbacks return early
            // and only showUsers fills the list.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (discoverer != null) {
                    discoverer.stop();
                    discoverer = null;
                }
                try {
                    (discoverer = LanDiscovery.getInstance().setListener(new LanDiscovery.Listener() {
                        @Override
                        public void onFinished(ArrayList<Device> devices) {

                            try {
                                // LanDiscovery results are shown on the UI thread. An exception,
                                // such as the fragment no longer having an activity, is printed
                                // and ignored.
                                getActivity().runOnUiThread(() -> convertAndShow(devices));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onDeviceFound(Device device) {

                        }

                        // Stores the host name as user, the IP as host and the MAC as password.
                        // buildMessage reads them back in that layout.
                        private void convertAndShow(ArrayList<Device> devices) {
                            ArrayList hosts = new ArrayList();
                            for (Device device : devices) {
                                FtpCredentials obj = new FtpCredentials();
                                obj.setUser(device.hostName);
                                obj.setHost(device.ipAddress);
                                obj.setPassword(device.macAddress);
                                hosts.add(obj);
                            }
                            showUsers(hosts);
                        }
                    })).start(10000);


                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                RecyclerView recyclerView = getRecyclerView();
                recyclerView.setNestedScrollingEnabled(false);
                recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                recyclerView.setHasFixedSize(false);
                // Below Q, the adapter starts with no items and is filled by the scan and ARP
                // callbacks.
                hostAdapter = new HostListAdapter(null, this);
                setRecyclerAdapter(hostAdapter);
            }
        }


        // When connected, the range is computed at once, which also starts discovery. Otherwise a
        // connectivity check runs first.
        if (connected) {
            computeIpRange();
        } else {
            checkConnectivity();
        }
    }

    @Override
    public void onItemChildClick(final BaseViewHolder holder, int viewId) {
        super.onItemChildClick(holder, viewId);

        final int position = holder.getAdapterPosition();
        ScannedHost host = null;

        // The host stays null if the position lies outside the list, and then no snackbar is shown.
        if (hostAdapter != null && position >= 0 && hostAdapter.getItemCount() > position) {
            host = (ScannedHost) hostAdapter.getItem(position);
        }

        if (host == null) return;

        // The vendor and name snackbars are skipped for empty values and for the placeholders
        // "N/A" and "NA".
        switch (viewId) {
            case R.id.tv_ip_address:
                ViewUtils.showSnackbar(getView(), "IP address: " + host.ipAddress, Snackbar.LENGTH_SHORT);
                break;

            case R.id.tv_mac_address:
                ViewUtils.showSnackbar(getView(), "MAC address: " + host.macAddress, Snackbar.LENGTH_SHORT);
                break;

            case R.id.tv_vendor:
                String vendor = host.vendor;
                if (StringUtils.hasText(vendor) && !vendor.equals("N/A")) {
                    ViewUtils.showSnackbar(getView(), "Device Type: " + vendor, Snackbar.LENGTH_SHORT);
                }
                break;

            case R.id.tv_device_name:
                String deviceName = host.hostName;
                if (StringUtils.hasText(deviceName) && !deviceName.equals("NA")) {
                    ViewUtils.showSnackbar(getView(), "Name: " + deviceName, Snackbar.LENGTH_SHORT);
                }
                break;
        }
    }

    protected void cancelDiscovery() {
        // cancel(true) also interrupts the task's thread if it is running. The field is cleared
        // either way so startDiscovery can run again.
        if (activeUsersTask != null) {
            activeUsersTask.cancel(true);
        }

        activeUsersTask = null;
    }

    @Override
    public int getFrameId() {
        return R.id.active_users_frame;
    }
}
