/*
 * Specialises the older adapter for platform level 28 and later, where a configuration's enabled
 * state and disable reason live in a nested NetworkSelectionStatus object instead of plain fields.
 * getNetworkSelectionStatusObj fetches that object through
 * WifiConfiguration.getNetworkSelectionStatus(). Each status-related method then calls a cached
 * reflective method on it, logging and returning a fallback when anything fails. Link details come
 * from ConnectivityManager and the public LinkProperties and LinkAddress methods, which is why the
 * constructor takes a Context. getAddresses and connect are inherited unchanged from the parent.
 */
package com.cytavel.system.wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.wifi.WifiConfiguration;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Collection;

class WifiApi28 extends WifiApi19 {

    public static final int NETWORK_SELECTION_ENABLE = 0;//是WifiConfiguration.NetworkSelectionStatus的内部的，隐藏了。

    /**
     * Selection-status scale returned by getNetworkSelectionStatusInt: 0 enabled, 1 temporarily
     * disabled, 2 permanently disabled.
     */
    public static final int NETWORK_SELECTION_ENABLED = 0;

    /**
     * This network is temporary disabled. it can be enabled after a time out
     */
    public static final int NETWORK_SELECTION_TEMPORARY_DISABLED = 1;

    /**
     * This network is permanently disabled.
     */
    public static final int NETWORK_SELECTION_PERMANENTLY_DISABLED = 2;

    /**
     * Maximum Network selection status
     */
    public static final int NETWORK_SELECTION_STATUS_MAX = 3;

    /**
     * True only when the status object's isNotRecommended() returns true; a missing status object
     * or any reflection failure gives false.
     */
    boolean isNetworkNotRecommended(WifiConfiguration wifiConfiguration) {
        try {
            Object wifiConfigurationNetworkSelectionStatusObj = getNetworkSelectionStatusObj(wifiConfiguration);
            if (wifiConfigurationNetworkSelectionStatusObj == null) {
                return false;
            }

            if (nssIsNotRecommendedMethod == null) {
                nssIsNotRecommendedMethod = wifiConfigurationNetworkSelectionStatusObj.getClass().getMethod("isNotRecommended");
            }
            // The cached Method is found on the class of the first status object seen and reused
            // for later ones.
            return (Boolean) nssIsNotRecommendedMethod.invoke(wifiConfigurationNetworkSelectionStatusObj);
        } catch (Throwable e) {
            log("isNetworkNotRecommended failed , e=" + e);
            e.printStackTrace();
        }
        return false;
    }

    @Override
    int getNetworkSelectionStatusInt(WifiConfiguration wifiConfiguration) {
        // A missing status object or a failed call gives 0, which isNetworkEnabled reads as
        // enabled; a null configuration also reaches the catch, because invoking on a null
        // receiver throws.
        try {
            Object wifiConfigurationNetworkSelectionStatusObj = getNetworkSelectionStatusObj(wifiConfiguration);
            if (wifiConfigurationNetworkSelectionStatusObj == null) {
                return 0;
            }
            if (nssGetNetworkSelectionStatusMethod == null) {
                nssGetNetworkSelectionStatusMethod = wifiConfigurationNetworkSelectionStatusObj.getClass().getMethod("getNetworkSelectionStatus");
            }
            return (Integer) nssGetNetworkSelectionStatusMethod.invoke(wifiConfigurationNetworkSelectionStatusObj);
        } catch (Throwable e) {
            log("getNetworkSelectionStatusInt failed , e=" + e);
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Used only by getLinkProperties to reach ConnectivityManager; WifiApiCompat passes in its
     * stored application context.
     */
    private final Context mContext;

    public WifiApi28(Context context) {
        mContext = context;
    }

    @Override
    boolean isNetworkEnabled(WifiConfiguration network) {
        int state = getNetworkSelectionStatusInt(network);
        // Example: status 1 or 2 gives false and only 0 gives true, whereas the parent counts
        // anything but DISABLED as enabled.
        return state == NETWORK_SELECTION_ENABLED;
    }

    /**
     * Reflective handles cached after their first lookup; they are separate from the parent's
     * fields, which these overrides do not use.
     */
    private Method wcGetNetworkSelectionStatusMethod = null;
    private Method nssGetNetworkSelectionDisableReasonMethod = null;
    private Method nssSetNetworkSelectionDisableReasonMethod = null;
    private Method nssGetNetworkDisableReasonStringStaticMethod = null;
    private Method nssGetNetworkDisableReasonStringMethod = null;
    private Method nssGetNetworkSelectionStatusMethod = null;
    private Method nssIsNotRecommendedMethod = null;

    @Override
    int getDisableReason(WifiConfiguration configuration) {
        try {
            if (configuration == null) {
                return getDefaultDisableReason();
            }
            // Both the nested object and its getter must exist; if either is missing, the call
            // throws and the catch returns the default reason.
            final Object wifiConfigurationNetworkSelectionStatusObj = getNetworkSelectionStatusObj(configuration);
            if (wifiConfigurationNetworkSelectionStatusObj == null) {
                return getDefaultDisableReason();
            }

            if (nssGetNetworkSelectionDisableReasonMethod == null) {
                nssGetNetworkSelectionDisableReasonMethod = wifiConfigurationNetworkSelectionStatusObj.getClass().getMethod("getNetworkSelectionDisableReason");
            }
            Object invoke = nssGetNetworkSelectionDisableReasonMethod.invoke(wifiConfigurationNetworkSelectionStatusObj);
            // The platform's value is returned unconverted, on the scale of this class's DISABLED_
            // constants rather than the parent's codes 0 to 4.
            return (int) invoke;
        } catch (Throwable e) {
            log("getDisableReason failed,defValue=" + getDefaultDisableReason() + " e=" + e);
            e.printStackTrace();
        }
        return getDefaultDisableReason();
    }

    @Override
    void setDisableReason(WifiConfiguration configuration, int reason) {
        if (configuration == null) {
            return;
        }
        try {
            Object wifiConfigurationNetworkSelectionStatusObj = getNetworkSelectionStatusObj(configuration);
            if (wifiConfigurationNetworkSelectionStatusObj == null) {
                return;
            }
            if (nssSetNetworkSelectionDisableReasonMethod == null) {
                // Looked up with an int parameter to match setNetworkSelectionDisableReason(int);
                // on failure the error is logged and the configuration is left untouched.
                nssSetNetworkSelectionDisableReasonMethod = wifiConfigurationNetworkSelectionStatusObj.getClass().getMethod("setNetworkSelectionDisableReason", int.class);
            }
            nssSetNetworkSelectionDisableReasonMethod.invoke(wifiConfigurationNetworkSelectionStatusObj, reason);
        } catch (Throwable e) {
            log("setDisableReason failed,reason=" + reason + " e=" + e);
            e.printStackTrace();
        }

    }

    /**
     * The checked exceptions pass to the callers, and each caller wraps this call in a catch-all
     * and chooses its own fallback; the status getter is resolved once and kept.
     */
    private Object getNetworkSelectionStatusObj(WifiConfiguration configuration) throws InvocationTargetException, IllegalAccessException, NoSuchMethodException {
        initGetNetworkSelectionStatusMethod();
        return wcGetNetworkSelectionStatusMethod.invoke(configuration);
    }

    @Override
    String getDisableReasonString(Context context, WifiConfiguration configuration) {
        // context is not used here; the text comes from the platform's status object instead of
        // the app's string resources as in the parent.
        if (configuration == null) {
            return null;
        }
        try {
            final Object wifiConfigurationNetworkSelectionStatusObj = getNetworkSelectionStatusObj(configuration);
            if (wifiConfigurationNetworkSelectionStatusObj == null) {
                return null;
            }
            if (nssGetNetworkDisableReasonStringMethod == null) {
                nssGetNetworkDisableReasonStringMethod = wifiConfigurationNetworkSelectionStatusObj.getClass().getMethod("getNetworkDisableReasonString");
            }
            return (String) nssGetNetworkDisableReasonStringMethod.invoke(wifiConfigurationNetworkSelectionStatusObj);
        } catch (Throwable e) {
            log("getDisableReasonString failed,configuration=" + configuration + " e=" + e);
            e.printStackTrace();
        }
        return null;
    }

    @Override
    String getDisableReasonString(Context context, int reason) {
        try {
            if (nssGetNetworkDisableReasonStringStaticMethod == null) {
                // The nested class is named with $ because Class.forName needs the binary name;
                // the method is static, so the call below passes a null receiver.
                nssGetNetworkDisableReasonStringStaticMethod = Class.forName("android.net.wifi.WifiConfiguration$NetworkSelectionStatus").getMethod("getNetworkDisableReasonString", int.class);
            }
            return (String) nssGetNetworkDisableReasonStringStaticMethod.invoke(null, reason);
        } catch (Throwable e) {
            log("getDisableReasonString static failed,reason=" + reason + " e=" + e);
            e.printStackTrace();
        }
        return null;
    }

    @Override
    int getDefaultDisableReason() {
        // 0, which also means enabled on the selection scale, is the fallback for every null or
        // failed read in getDisableReason.
        return NETWORK_SELECTION_ENABLE;
    }

    /**
     * This network is temporary disabled due to-
     * a bad link because of which internet connectivity is poor.
     */
    public static final int DISABLED_BAD_LINK = 1;

    /**
     * This network is temporary disabled because multiple association rejects were
     * received from the AP. e.g. Due to incorrect password
     */
    public static final int DISABLED_ASSOCIATION_REJECTION = 2;

    /**
     * This network is temporary disabled because multiple authentication failure
     * received from the AP
     */
    public static final int DISABLED_AUTHENTICATION_FAILURE = 3;

    /**
     * DHCP failure
     */
    public static final int DISABLED_DHCP_FAILURE = 4;
    /**
     * DNS failure
     */
    public static final int DISABLED_DNS_FAILURE = 5;

    /**
     * No internet for a temporary disable
     */
    public static final int DISABLED_NO_INTERNET_TEMPORARY = 6;

    /**
     * WPS triggered disable
     */
    public static final int DISABLED_WPS_START = 7;

    /**
     * TLS version of the network is incompatible
     */
    public static final int DISABLED_TLS_VERSION_MISMATCH = 8;

    /**
     * This network is disabled due to absence of user credentials
     */
    public static final int DISABLED_AUTHENTICATION_NO_CREDENTIALS = 9;

    /**
     * This network is permanently disabled due to absence of Internet access and user opted out
     */
    public static final int DISABLED_NO_INTERNET_PERMANENT = 10;

    /**
     * This network is disabled because WiFi has been turned off.  Only used for
     * temporary lockdown.
     */
    public static final int DISABLED_BY_WIFI_MANAGER = 11;

    /**
     * This network is disabled due to WifiConfiguration being updated by the user.  Should
     * only be used for temporary lockdowns.
     */
    public static final int DISABLED_DUE_TO_USER_SWITCH = 12;

    /**
     * 密码错误
     */
    public static final int DISABLED_BY_WRONG_PASSWORD = 13;


    /**
     * Names without the WifiApi19 prefix resolve to this class's constants, which hide the
     * parent's fields of the same name: here DISABLED_DHCP_FAILURE is 4 and DISABLED_DNS_FAILURE
     * is 5, where the parent uses 2 and 1. Example mapping: 2 and 4 return 4; 3, 8 and 9 return 3;
     * 5 returns 5; 10 and 11 return 11; 13 returns 13; 6, 7, 12 and any unlisted value such as 1
     * return 0.
     */
    private int transformDisableReason(int disableReason) {
        if (disableReason == DISABLED_ASSOCIATION_REJECTION) {
            return WifiApi19.DISABLED_ASSOCIATION_REJECT;
        } else if (disableReason == DISABLED_AUTHENTICATION_FAILURE) {
            return WifiApi19.DISABLED_AUTH_FAILURE;
        } else if (disableReason == DISABLED_DHCP_FAILURE) {
            return WifiApi19.DISABLED_ASSOCIATION_REJECT;
        } else if (disableReason == DISABLED_DNS_FAILURE) {
            return DISABLED_DNS_FAILURE;
        } else if (disableReason == DISABLED_NO_INTERNET_TEMPORARY) {
            return WifiApi19.DISABLED_UNKNOWN_REASON;
        } else if (disableReason == DISABLED_WPS_START) {
            return WifiApi19.DISABLED_UNKNOWN_REASON;
        } else if (disableReason == DISABLED_TLS_VERSION_MISMATCH) {
            return WifiApi19.DISABLED_AUTH_FAILURE;
        } else if (disableReason == DISABLED_AUTHENTICATION_NO_CREDENTIALS) {
            return WifiApi19.DISABLED_AUTH_FAILURE;
        } else if (disableReason == DISABLED_NO_INTERNET_PERMANENT) {
            return DISABLED_BY_WIFI_MANAGER;
        } else if (disableReason == DISABLED_BY_WIFI_MANAGER) {
            return DISABLED_BY_WIFI_MANAGER;
        } else if (disableReason == DISABLED_DUE_TO_USER_SWITCH) {
            return WifiApi19.DISABLED_UNKNOWN_REASON;
        } else if (disableReason == DISABLED_BY_WRONG_PASSWORD) {
            return DISABLED_BY_WRONG_PASSWORD;
        }
        return WifiApi19.DISABLED_UNKNOWN_REASON;
    }


    /**
     * Resolves the public no-argument getter on WifiConfiguration once; if it is absent,
     * NoSuchMethodException reaches the callers' catch blocks.
     */
    private void initGetNetworkSelectionStatusMethod() throws NoSuchMethodException {
        if (wcGetNetworkSelectionStatusMethod != null) {
            return;
        }
        wcGetNetworkSelectionStatusMethod = WifiConfiguration.class.getMethod("getNetworkSelectionStatus");
    }

    @Override
    LinkProperties getLinkProperties(WifiConfiguration configuration) {
        if (configuration == null) {
            return null;
        }
        // configuration is used only for the null check; the result describes whichever network is
        // active at the time, or is null when there is none.
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network defaultNetwork = connectivityManager.getActiveNetwork();
        if (defaultNetwork != null) {
            return connectivityManager.getLinkProperties(defaultNetwork);
        }
        return null;
    }

    @Override
    boolean hasIPv6Address(LinkProperties properties) {
        for (LinkAddress item : properties.getLinkAddresses()) {
            InetAddress inetAddress = item.getAddress();
            if (inetAddress instanceof Inet6Address) {
                return true;
            }
        }
        return false;
    }

    @Override
    int getNetworkPrefixLength(LinkAddress linkAddress) {
        return linkAddress.getPrefixLength();
    }

    @Override
    Collection<InetAddress> getDnses(LinkProperties properties) {
        // Uses the public getDnsServers instead of the parent's reflective getDnses and returns
        // the list as the platform gives it.
        return properties.getDnsServers();
    }
}
