/*
 * Declares the version-specific Wi-Fi operations as package-private abstract methods: reading and
 * setting a saved network's disable reason, reading its link properties, addresses and DNS
 * servers, and connecting by network id. Summary19 and Summary28 reach isNetworkEnabled and the
 * disable-reason methods through WifiApiCompat.
 */
package com.cytavel.system.wifi;

import android.content.Context;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.net.InetAddress;
import java.util.Collection;

/**
 * The Wi-Fi calls whose form depends on the API level. WifiApi19 and WifiApi28 implement them, and
 * WifiApiCompat hands each call to the one chosen for the running SDK.
 */
public abstract class WifiApi {

    /**
     * False marks a saved network the system disabled, and Summary19 then shows its disable
     * reason.
     */
    abstract boolean isNetworkEnabled(WifiConfiguration network);

    abstract int getNetworkSelectionStatusInt(WifiConfiguration wifiConfiguration);

    abstract String getDisableReasonString(Context context, WifiConfiguration configuration);

    abstract int getDisableReason(WifiConfiguration configuration);

    abstract void setDisableReason(WifiConfiguration configuration, int reason);

    /**
     * Text for a bare reason code, where the overload above takes the configuration itself.
     */
    abstract String getDisableReasonString(Context context, int reason);

    abstract int getDefaultDisableReason();

    abstract LinkProperties getLinkProperties(WifiConfiguration configuration);

    abstract boolean hasIPv6Address(LinkProperties properties);

    abstract Collection<InetAddress> getAddresses(LinkProperties properties);

    abstract int getNetworkPrefixLength(LinkAddress linkAddress);

    abstract Collection<InetAddress> getDnses(LinkProperties properties);

    abstract void connect(WifiManager wifiManager, int networkId, Object actionListener);

    void log(String message) {
        Log.d("WifiApi", message);
    }
}
