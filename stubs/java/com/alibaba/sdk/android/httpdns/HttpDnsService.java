// Stand-in for com.alibaba.sdk.android.httpdns.HttpDnsService (Alibaba Cloud HTTPDNS SDK), which
// is not served. Instead of asking Alibaba's HTTPDNS servers it resolves with the system resolver
// on a background thread and keeps each IPv4 answer for 60 s, with the SDK's asynchronous
// contract: getIpByHostAsync answers from the cache at once (null on a miss) and starts a lookup
// when the host is missing or stale.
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

    private static final long TTL_MS = 60_000;

    private final Map<String, String> ips = new ConcurrentHashMap<>();
    private final Map<String, Long> resolvedAt = new ConcurrentHashMap<>();
    private final Map<String, Boolean> pending = new ConcurrentHashMap<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private volatile boolean expiredIpEnabled;

    HttpDnsService() {
    }

    public void setPreResolveHosts(ArrayList<String> hosts) {
        for (String host : hosts) {
            resolve(host);
        }
    }

    /**
     * With this on, a stale answer is still returned while it is refreshed.
     */
    public void setExpiredIPEnabled(boolean enabled) {
        expiredIpEnabled = enabled;
    }

    /**
     * The SDK signs its server requests with this time; the stand-in sends none.
     */
    public void setAuthCurrentTime(long time) {
    }

    public String getIpByHostAsync(String host) {
        String ip = ips.get(host);
        Long at = resolvedAt.get(host);
        boolean fresh = at != null && System.currentTimeMillis() - at < TTL_MS;
        if (!fresh) {
            resolve(host);
        }
        return fresh || expiredIpEnabled ? ip : null;
    }

    private void resolve(final String host) {
        if (pending.put(host, Boolean.TRUE) != null) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    for (InetAddress address : InetAddress.getAllByName(host)) {
                        if (address instanceof Inet4Address) {
                            ips.put(host, address.getHostAddress());
                            resolvedAt.put(host, System.currentTimeMillis());
                            HttpDnsLog.d("resolved " + host + " -> " + address.getHostAddress());
                            break;
                        }
                    }
                } catch (Exception e) {
                    HttpDnsLog.d("resolve " + host + " failed: " + e);
                } finally {
                    pending.remove(host);
                }
            }
        });
    }
}
