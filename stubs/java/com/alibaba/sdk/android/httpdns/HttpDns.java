// Stand-in for com.alibaba.sdk.android.httpdns.HttpDns (Alibaba Cloud HTTPDNS SDK, not served):
// one service per account id.
package com.alibaba.sdk.android.httpdns;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class HttpDns {
    private static final Map<String, HttpDnsService> sServices = new HashMap<>();

    private HttpDns() {
    }

    public static synchronized HttpDnsService getService(Context context, String accountId) {
        HttpDnsService service = sServices.get(accountId);
        if (service == null) {
            service = new HttpDnsService(accountId);
            sServices.put(accountId, service);
        }
        return service;
    }
}
