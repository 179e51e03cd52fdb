package com.velnera.appengine.download;

import java.io.File;

/**
 * Download events, delivered on the main thread. Override the ones needed.
 */
public abstract class DownloadCallBack {
    public void onStarted() {
    }

    /**
     * Sent when the percentage changes, only when the total is known.
     */
    public void onLoading(long current, long total) {
    }

    public void onSuccess(File file) {
    }

    public void onCancelled() {
    }

    public void onError(Throwable throwable) {
    }
}
