// Stand-in for com.bytedance.applog.InitConfig (Volcengine AppLog SDK, not served): keeps the settings it is given.
package com.bytedance.applog;

public class InitConfig {
    private final String aid;
    private final String channel;
    /**
     * Only stored here; the SDK uses uriConfig to pick report servers and the auto-track flags to
     * turn tracking on.
     */
    private int uriConfig;
    private boolean autoTrackEnabled;
    private boolean autoTrackFragmentEnabled;
    private boolean logEnable;
    private ILogger logger;

    public InitConfig(String aid, String channel) {
        this.aid = aid;
        this.channel = channel;
    }

    public String getAid() { return aid; }

    public String getChannel() { return channel; }

    public int getUriConfig() { return uriConfig; }

    public void setUriConfig(int uriConfig) { this.uriConfig = uriConfig; }

    public boolean isAutoTrackEnabled() { return autoTrackEnabled; }

    public void setAutoTrackEnabled(boolean enabled) { autoTrackEnabled = enabled; }

    public boolean isAutoTrackFragmentEnabled() { return autoTrackFragmentEnabled; }

    public void setAutoTrackFragmentEnabled(boolean enabled) { autoTrackFragmentEnabled = enabled; }

    public boolean isLogEnable() { return logEnable; }

    public void setLogEnable(boolean enable) { logEnable = enable; }

    public ILogger getLogger() { return logger; }

    public void setLogger(ILogger logger) { this.logger = logger; }
}
