// Stand-in for com.alibaba.sdk.android.httpdns.log.HttpDnsLog (Alibaba Cloud HTTPDNS SDK), which
// is not served: holds the logger that the stand-in HttpDnsService writes to.
package com.alibaba.sdk.android.httpdns.log;

import com.alibaba.sdk.android.httpdns.ILogger;

public final class HttpDnsLog {

    private static volatile ILogger logger;

    public static void setLogger(ILogger l) {
        logger = l;
    }

    public static void d(String msg) {
        ILogger l = logger;
        if (l != null) {
            l.log(msg);
        }
    }
}
