/*
 * Each startDownload call runs download on one of three pool threads. Every callback is posted to
 * a Handler on the main Looper, so events arrive in post order: onStarted, any onLoading, then
 * either onSuccess or onError. The body streams into a .tmp file beside the target while its MD5
 * is computed, and the temp file replaces the target only after the check passes. mRunningKeys
 * keeps two downloads with the same key from running at once.
 */
package com.velnera.appengine.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files on a small thread pool through the connections of the RequestFactory, checks
 * their MD5 and reports to a DownloadCallBack on the main thread.
 */
public class DownloadManager {
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile DownloadManager sInstance;
    /**
     * Read when each download begins its work, so a change affects only downloads that have not
     * yet reached that point.
     */
    private static volatile RequestFactory sRequestFactory;

    /**
     * At most three downloads run at once; the rest wait in the pool's queue.
     */
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(3);
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the keys of queued and running downloads. It is synchronized because callers add keys
     * while pool threads remove them.
     */
    private final Set<String> mRunningKeys = Collections.synchronizedSet(new HashSet<String>());

    private DownloadManager() {
    }

    /**
     * Without a factory, connections come from URL.openConnection.
     */
    public static void setRequestFactory(RequestFactory factory) {
        sRequestFactory = factory;
    }

    public static DownloadManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (DownloadManager.class) {
                if (sInstance == null) {
                    sInstance = new DownloadManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Downloads url to savePath. While a download with the same key runs, another is not started.
     * size stands in for the total when the server sends no length; an empty md5 is not checked.
     */
    public void startDownload(final String url, final String key, final String md5, final long size,
                              final String savePath, final Map<String, String> headers,
                              final DownloadCallBack callBack) {
        // add returns false for a key that is already present, and that call is dropped with no
        // callback at all.
        if (!mRunningKeys.add(key)) {
            return;
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Posted from the pool thread, so onStarted may run after the transfer has
                    // already begun.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onStarted();
                        }
                    });
                    final File file = download(url, md5, size, new File(savePath), headers, callBack);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onSuccess(file);
                        }
                    });
                } catch (final Throwable e) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onError(e);
                        }
                    });
                } finally {
                    // Frees the key however the download ended, so the same key can be downloaded
                    // again.
                    mRunningKeys.remove(key);
                }
            }
        });
    }

    private File download(String url, String md5, long size, File target, Map<String, String> headers,
                          final DownloadCallBack callBack) throws Exception {
        RequestFactory factory = sRequestFactory;
        // A URL that does not open an HttpURLConnection fails this cast, and the download ends in
        // onError.
        HttpURLConnection connection = factory != null ? factory.create(url)
                : (HttpURLConnection) new URL(url).openConnection();
        File temp = new File(target.getPath() + ".tmp");
        try {
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // getResponseCode sends the request, so the headers have to be set before it.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            final long length = connection.getContentLength();
            // getContentLength is -1 when the length is unknown. For example, no length with size
            // 4096 gives a total of 4096; with both missing the total is 0 and no onLoading is
            // sent.
            final long total = length > 0 ? length : size;
            File dir = target.getParentFile();
            if (dir != null && !dir.exists() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // The temp file sits beside the target, so the rename later stays in the same
            // directory.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                long current = 0;
                int lastPercent = -1;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                    current += read;
                    // For example, 512 of 2048 bytes gives 25. onLoading fires only when this
                    // whole-number percent changes.
                    int percent = total > 0 ? (int) (current * 100 / total) : -1;
                    if (percent >= 0 && percent != lastPercent) {
                        lastPercent = percent;
                        // Copied to a final local because the posted Runnable runs later, after
                        // current has moved on.
                        final long loaded = current;
                        post(new Runnable() {
                            @Override
                            public void run() {
                                callBack.onLoading(loaded, total);
                            }
                        });
                    }
                }
            }
            // BigInteger(1, …) reads the digest as a positive number, and %032x restores leading
            // zeros, giving 32 lowercase hex digits.
            String actual = String.format("%032x", new BigInteger(1, digest.digest()));
            if (md5 != null && !md5.isEmpty() && !md5.equalsIgnoreCase(actual)) {
                throw new IOException("MD5 mismatch for " + url + ": expected " + md5 + ", got " + actual);
            }
            // This parses as (exists && !delete) || !renameTo. An old target that can't be deleted
            // fails before the rename is tried; otherwise the rename itself must succeed.
            if (target.exists() && !target.delete() || !temp.renameTo(target)) {
                throw new IOException("Cannot move the download to " + target);
            }
            return target;
        } finally {
            connection.disconnect();
            // After a successful rename the temp file is gone, so this only clears what a failed
            // download left behind.
            if (temp.exists()) {
                temp.delete();
            }
        }
    }

    private void post(Runnable runnable) {
        // Every callback passes through here onto the main thread's queue, in the order posted.
        mMainHandler.post(runnable);
    }
}
