// Stand-in for com.alibaba.sdk.android.httpdns.log.HttpDnsLog (Alibaba Cloud HTTPDNS SDK, not
// served): hands the stand-in service's log lines to the logger it is given, else to android.util.Log.
package com.alibaba.sdk.android.httpdns.log;

import android.util.Log;

import com.alibaba.sdk.android.httpdns.ILogger;

public final class HttpDnsLog {
    private static volatile ILogger sLogger;

    private HttpDnsLog() {
    }

    public static void setLogger(ILogger logger) {
        sLogger = logger;
    }

    public static void d(String msg) {
        ILogger logger = sLogger;
        if (logger != null) {
            logger.log(msg);
        } else {
            Log.d("HttpDns", msg);
        }
    }
}
