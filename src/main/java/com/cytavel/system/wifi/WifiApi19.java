/*
 * Adapts Wi-Fi configuration details for older platform releases by reading, through reflection,
 * values that the public SDK does not expose on WifiConfiguration, LinkProperties, LinkAddress and
 * WifiManager. Each reflective Field or Method is looked up on first use and cached in an instance
 * field, so later calls skip the lookup. The accessors take a null argument and return a fallback
 * value such as null, false, 0 or the default disable reason. A failed reflective call also
 * returns that fallback instead of throwing, and connect falls back to WifiManager.enableNetwork.
 */
package com.cytavel.system.wifi;

import android.content.Context;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.cytavel.tvcore.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.Collection;

class WifiApi19 extends WifiApi {

    /**
     * Disable-reason codes as this class reads them from WifiConfiguration's disableReason field;
     * getDisableReasonString gives text only for codes 0 to 3.
     */
    public static final int DISABLED_UNKNOWN_REASON = 0;
    public static final int DISABLED_DNS_FAILURE = 1;
    public static final int DISABLED_DHCP_FAILURE = 2;
    public static final int DISABLED_AUTH_FAILURE = 3;
    public static final int DISABLED_ASSOCIATION_REJECT = 4;

    /**
     * These match the WifiConfiguration.Status values (CURRENT 0, DISABLED 1, ENABLED 2), the
     * scale that getNetworkSelectionStatusInt returns here.
     */
    public static final int DISABLED = 1;
    public static final int ENABLED = 2;
    public static final int CURRENT = 0;
    /**
     * Reflective handles, each null until its first successful lookup and then reused for the life
     * of this object.
     */
    private Field wcDisableReasonField = null;
    private Field wdLinkPropertiesField = null;
    private Method lpHasIPv6AddressMethod = null;
    private Method lpGetAddressesMethod = null;
    private Method lpGetDnsesMethod = null;
    private Method laGetNetworkPrefixLengthMethod = null;
    private Method wmConnect$NetworkIdActionListenerMethod = null;


    @Override
    int getNetworkSelectionStatusInt(WifiConfiguration wifiConfiguration) {
        return wifiConfiguration.status;
    }

    @Override
    boolean isNetworkEnabled(WifiConfiguration network) {
        // Both CURRENT (0) and ENABLED (2) count as enabled; only DISABLED (1) makes this false.
        return getNetworkSelectionStatusInt(network) != DISABLED;
    }

    @Override
    int getDisableReason(WifiConfiguration configuration) {
        if (configuration == null) {
            return getDefaultDisableReason();
        }
        // A missing field or any other read failure is swallowed without logging and gives the
        // default reason 0.
        try {
            initDisableReasonField();
            return (int) wcDisableReasonField.get(configuration);
        } catch (Throwable e) {

        }
        return getDefaultDisableReason();
    }

    @Override
    void setDisableReason(WifiConfiguration configuration, int reason) {
        if (configuration == null) {
            return;
        }
        try {
            initDisableReasonField();
            wcDisableReasonField.set(configuration, reason);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    String getDisableReasonString(Context context, WifiConfiguration configuration) {
        return getDisableReasonString(context, getDisableReason(configuration));
    }

    @Override
    String getDisableReasonString(Context context, int reason) {
        String out;
        // Example: reason 2 (DHCP) gives the network-failure string, while 4 (association reject)
        // and any other unlisted code give null, so callers must handle a null result.
        switch (reason) {
            case DISABLED_UNKNOWN_REASON:
                out = context.getString(R.string.wifi_disabled_generic);
                break;
            case DISABLED_DNS_FAILURE:
            case DISABLED_DHCP_FAILURE:
                out = context.getString(R.string.wifi_disabled_network_failure);
                break;
            case DISABLED_AUTH_FAILURE:
                out = context.getString(R.string.wifi_disabled_password_failure);
                break;
            default:
                out = null;
        }
        return out;
    }

    /**
     * Throws when the field is absent so callers can fall back; once found, the field is kept.
     */
    private void initDisableReasonField() throws NoSuchFieldException {
        if (wcDisableReasonField != null) {
            return;
        }
        wcDisableReasonField = WifiConfiguration.class.getDeclaredField("disableReason");
    }

    @Override
    LinkProperties getLinkProperties(WifiConfiguration configuration) {
        if (configuration == null) {
            return null;
        }
        try {
            if (wdLinkPropertiesField == null) {
                // Looked up on the runtime class of the first configuration seen and reused for
                // every later one.
                wdLinkPropertiesField = configuration.getClass().getField("linkProperties");
            }
            return (LinkProperties) wdLinkPropertiesField.get(configuration);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    boolean hasIPv6Address(LinkProperties properties) {
        if (properties == null) {
            return false;
        }
        Object out;
        try {
            if (lpHasIPv6AddressMethod == null) {
                // The lookup uses the runtime class of the first LinkProperties passed in, and the
                // cached Method is then applied to all later objects.
                lpHasIPv6AddressMethod = properties.getClass().getMethod("hasIPv6Address");
                lpHasIPv6AddressMethod.setAccessible(true);
            }
            out = lpHasIPv6AddressMethod.invoke(properties);
            // A null return from the reflected call is treated the same as false.
            if (out != null) {
                return (boolean) out;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    Collection<InetAddress> getAddresses(LinkProperties properties) {
        if (properties == null) {
            return null;
        }
        Collection out;
        try {
            if (lpGetAddressesMethod == null) {
                lpGetAddressesMethod = properties.getClass().getMethod("getAddresses");
                lpGetAddressesMethod.setAccessible(true);
            }
            // The platform's collection is returned as it comes; a null result means the input was
            // null or the call failed.
            out = (Collection) lpGetAddressesMethod.invoke(properties);
            return out;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    int getNetworkPrefixLength(LinkAddress linkAddress) {
        if (linkAddress == null) {
            return 0;
        }
        try {
            if (laGetNetworkPrefixLengthMethod == null) {
                laGetNetworkPrefixLengthMethod = linkAddress.getClass().getMethod("getNetworkPrefixLength");
                laGetNetworkPrefixLengthMethod.setAccessible(true);
            }
            // A null result makes the unboxing throw, and the catch below turns that into 0, the
            // same value as for a null address.
            return (Integer) (laGetNetworkPrefixLengthMethod.invoke(linkAddress));
        } catch (Throwable e) {
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    Collection<InetAddress> getDnses(LinkProperties properties) {
        if (properties == null) {
            return null;
        }
        try {
            if (lpGetDnsesMethod == null) {
                lpGetDnsesMethod = properties.getClass().getMethod("getDnses");
                lpGetDnsesMethod.setAccessible(true);
            }
            return (Collection) lpGetDnsesMethod.invoke(properties);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    void connect(WifiManager wifiManager, int networkId, Object actionListener) {
        if (wifiManager == null) {
            return;
        }
        try {
            if (wmConnect$NetworkIdActionListenerMethod == null) {
                // The two-argument connect(int, ActionListener) is found by reflection; invoke
                // accepts actionListener only when it is null or an instance of that listener
                // type.
                Class listenerCls = Class.forName("android.net.wifi.WifiManager$ActionListener");
                wmConnect$NetworkIdActionListenerMethod = wifiManager.getClass().getMethod("connect", int.class, listenerCls);
            }
            wmConnect$NetworkIdActionListenerMethod.invoke(wifiManager, networkId, actionListener);
        } catch (Throwable e) {
            e.printStackTrace();
            // On any failure, including a listener of the wrong type, the network is enabled with
            // the second argument true so the platform attempts to connect to it.
            wifiManager.enableNetwork(networkId, true);
        }
    }

    @Override
    int getDefaultDisableReason() {
        // 0, DISABLED_UNKNOWN_REASON, is what getDisableReason returns for a null configuration or
        // a failed read.
        return DISABLED_UNKNOWN_REASON;
    }
}
