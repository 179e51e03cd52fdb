// Stand-in for com.alibaba.sdk.android.httpdns.HttpDnsService (Alibaba Cloud HTTPDNS SDK, not
// served): resolves through the system resolver (InetAddress) on a background thread and caches
// the first address for a minute. As in the SDK, getIpByHostAsync never waits: it answers from the
// cache (null when nothing usable is there) and starts a lookup when the entry is missing or old;
// an expired address is still returned when setExpiredIPEnabled(true).
package com.alibaba.sdk.android.httpdns;

import com.alibaba.sdk.android.httpdns.log.HttpDnsLog;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpDnsService {
    private static final long TTL_MS = 60_000L;

    private final String accountId;
    private final Map<String, String> ips = new ConcurrentHashMap<>();
    private final Map<String, Long> resolvedAt = new ConcurrentHashMap<>();
    private final Map<String, Boolean> pending = new ConcurrentHashMap<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "httpdns");
        t.setDaemon(true);
        return t;
    });
    private volatile boolean expiredIpEnabled;
    private volatile long authTimeOffset;

    HttpDnsService(String accountId) {
        this.accountId = accountId;
    }

    public void setPreResolveHosts(List<String> hosts) {
        for (String host : hosts) {
            resolveLater(host);
        }
    }

    public void setExpiredIPEnabled(boolean enabled) {
        expiredIpEnabled = enabled;
    }

    public void setAuthCurrentTime(long time) {
        authTimeOffset = time - System.currentTimeMillis();
        HttpDnsLog.d("account " + accountId + " auth time offset " + authTimeOffset);
    }

    public String getIpByHostAsync(String host) {
        String ip = ips.get(host);
        Long at = resolvedAt.get(host);
        boolean fresh = at != null && System.currentTimeMillis() - at < TTL_MS;
        if (ip == null || !fresh) {
            resolveLater(host);
        }
        return ip != null && (fresh || expiredIpEnabled) ? ip : null;
    }

    private void resolveLater(String host) {
        if (pending.put(host, Boolean.TRUE) != null) {
            return;
        }
        executor.execute(() -> {
            try {
                String ip = InetAddress.getByName(host).getHostAddress();
                ips.put(host, ip);
                resolvedAt.put(host, System.currentTimeMillis());
                HttpDnsLog.d("resolved " + host + " -> " + ip);
            } catch (Exception e) {
                HttpDnsLog.d("resolve " + host + " failed: " + e);
            } finally {
                pending.remove(host);
            }
        });
    }
}
