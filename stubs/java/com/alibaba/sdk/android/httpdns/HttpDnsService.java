// Stand-in for com.alibaba.sdk.android.httpdns.HttpDnsService (Alibaba Cloud HTTPDNS SDK), which
// is not served. Instead of asking Alibaba's HTTPDNS servers it resolves with the system resolver
// on a background thread, keeping the SDK's asynchronous contract: getIpByHostAsync answers from
// the cache at once, and on a miss returns null and starts a lookup. Answers are kept for the
// life of the process.
package com.alibaba.sdk.android.httpdns;

import com.alibaba.sdk.android.httpdns.log.HttpDnsLog;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpDnsService {

    private final Map<String, String> ips = new ConcurrentHashMap<>();
    private final Map<String, Boolean> pending = new ConcurrentHashMap<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    HttpDnsService() {
    }

    public void setPreResolveHosts(ArrayList<String> hosts) {
        for (String host : hosts) {
            resolve(host);
        }
    }

    /**
     * Answers never expire here, so there is nothing to allow.
     */
    public void setExpiredIPEnabled(boolean enabled) {
    }

    /**
     * The SDK signs its server requests with this time; the stand-in sends none.
     */
    public void setAuthCurrentTime(long time) {
    }

    public String getIpByHostAsync(String host) {
        String ip = ips.get(host);
        if (ip == null) {
            resolve(host);
        }
        return ip;
    }

    private void resolve(final String host) {
        if (ips.containsKey(host) || pending.put(host, Boolean.TRUE) != null) {
            return;
        }
        executor.execute(() -> {
            try {
                for (InetAddress address : InetAddress.getAllByName(host)) {
                    if (address instanceof Inet4Address) {
                        ips.put(host, address.getHostAddress());
                        HttpDnsLog.d("resolved " + host + " -> " + address.getHostAddress());
                        break;
                    }
                }
            } catch (Exception e) {
                HttpDnsLog.d("resolve " + host + " failed: " + e);
            } finally {
                pending.remove(host);
            }
        });
    }
}
