// Stand-in for com.alibaba.sdk.android.httpdns.ILogger (Alibaba Cloud HTTPDNS SDK, not served): the SDK's log sink.
package com.alibaba.sdk.android.httpdns;

public interface ILogger {
    void log(String msg);
}
