// Stand-in for com.alibaba.sdk.android.httpdns.ILogger (Alibaba Cloud HTTPDNS SDK), which is not
// served: receives the resolver's log lines.
package com.alibaba.sdk.android.httpdns;

public interface ILogger {
    void log(String msg);
}
