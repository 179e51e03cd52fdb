/*
 * Provides one process-wide Wi-Fi adapter that picks WifiApi28 or WifiApi19 by platform level and
 * forwards every adapter call to it, along with a matching Summary for access point text. init
 * must run before the first getInstance: the holder class builds the instance on that first call
 * with whatever mContext holds then, and later init calls do not change it. Static helpers add and
 * save networks and classify supplicant states.
 */
package com.cytavel.system.wifi;

import android.content.Context;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.net.InetAddress;
import java.util.Collection;

public class WifiApiCompat extends WifiApi {

    /**
     * Chosen once in the constructor: level 28 or later gets WifiApi28, anything older gets
     * WifiApi19.
     */
    private final WifiApi mCompat;

    /**
     * Application context, set by init and read once when the singleton is built.
     */
    static Context mContext;

    private static int sdkInt = Build.VERSION.SDK_INT;

    /**
     * Matches the -1 that WifiManager.addNetwork returns on failure.
     */
    public static final int INVALID_NETWORK_ID = -1;
    public static final int INVALID_RSSI = Integer.MAX_VALUE;

    private WifiApiCompat(Context context) {
        if (Build.VERSION.SDK_INT >= 28) {
            mCompat = new WifiApi28(context);
            mSummary = new Summary.Summary28();
        } else {
            mCompat = new WifiApi19();
            mSummary = new Summary.Summary19();
        }
    }

    public WifiApi getWifiApi() {
        return mCompat;
    }

    public static void init(Context context) {
        // Taking the application context keeps the long-lived singleton from holding a
        // shorter-lived context.
        mContext = context.getApplicationContext();
    }

    public static WifiApiCompat getInstance() {
        return SingleTone.mInstance;
    }

    /**
     * The JVM initialises this holder on the first getInstance call, so the instance is created
     * once even across threads.
     */
    private static class SingleTone {
        static final WifiApiCompat mInstance = new WifiApiCompat(mContext);
    }

    @Override
    boolean isNetworkEnabled(WifiConfiguration network) {
        return mCompat.isNetworkEnabled(network);
    }

    @Override
    int getNetworkSelectionStatusInt(WifiConfiguration wifiConfiguration) {
        return mCompat.getNetworkSelectionStatusInt(wifiConfiguration);
    }


    @Override
    String getDisableReasonString(Context context, WifiConfiguration configuration) {
        return mCompat.getDisableReasonString(context, configuration);
    }

    @Override
    int getDisableReason(WifiConfiguration configuration) {
        return mCompat.getDisableReason(configuration);
    }

    @Override
    void setDisableReason(WifiConfiguration configuration, int reason) {
        mCompat.setDisableReason(configuration, reason);
    }

    @Override
    String getDisableReasonString(Context context, int reason) {
        return mCompat.getDisableReasonString(context, reason);
    }

    @Override
    int getDefaultDisableReason() {
        return mCompat.getDefaultDisableReason();
    }

    @Override
    LinkProperties getLinkProperties(WifiConfiguration configuration) {
        return mCompat.getLinkProperties(configuration);
    }

    @Override
    boolean hasIPv6Address(LinkProperties properties) {
        return mCompat.hasIPv6Address(properties);
    }

    @Override
    Collection<InetAddress> getAddresses(LinkProperties properties) {
        return mCompat.getAddresses(properties);
    }

    @Override
    int getNetworkPrefixLength(LinkAddress linkAddress) {
        return mCompat.getNetworkPrefixLength(linkAddress);
    }

    @Override
    Collection<InetAddress> getDnses(LinkProperties properties) {
        return mCompat.getDnses(properties);
    }

    @Override
    void connect(WifiManager wifiManager, int networkId, Object actionListener) {
        mCompat.connect(wifiManager, networkId, actionListener);
    }

    private Summary mSummary;

    public String currentPendingConnectSsid = null;

    public static void saveConfiguration(WifiManager wifiManager) {
        wifiManager.saveConfiguration();
    }

    public static int addNetwork(WifiManager wifiManager, WifiConfiguration wifiConfiguration) {
        // On success the new id is written back into the configuration and the configuration list
        // is saved; on -1 the configuration is left unchanged and nothing is saved.
        final int newNetworkId = wifiManager.addNetwork(wifiConfiguration);
        if (newNetworkId != WifiApiCompat.INVALID_NETWORK_ID) {
            wifiConfiguration.networkId = newNetworkId;
            saveConfiguration(wifiManager);
        }
        return newNetworkId;
    }

    /**
     * The states a connection passes through while it is being set up, before it is complete.
     */
    public static boolean isHandshakeState(SupplicantState state) {
        // COMPLETED, SCANNING, DISCONNECTED and every other state return false.
        switch (state) {
            case AUTHENTICATING:
            case ASSOCIATING:
            case ASSOCIATED:
            case FOUR_WAY_HANDSHAKE:
            case GROUP_HANDSHAKE:
                return true;
            default:
                return false;
        }
    }

    /**
     * The SSID as shown to people: without the quotes that a saved configuration keeps around it.
     */
    public String getPrintableSsid(WifiConfiguration configuration) {
        // A null SSID gives an empty string rather than null.
        return configuration.SSID == null ? "" : WifiUtilKt.removeDoubleQuotes(configuration.SSID);
    }

    public String getSummary(Context context, AccessPoint accessPoint) {
        return mSummary.getFriendlySummary(context, accessPoint);
    }

    /**
     * Replaces the summary chosen by platform level for all later getSummary calls on this
     * instance.
     */
    public void setFriendlySummary(Summary summary) {
        mSummary = summary;
    }

}
