/*
 * Counts every byte each connection reads through a wrapped input stream, and during a POST turns
 * that count into a percentage for the listener. Progress state is kept per thread, because
 * NanoHTTPD runs the stream reads and serve for a connection on that connection's own thread. The
 * pages and the listener are volatile because background fetches and connection threads share
 * them. openStart must be called before the server listens. Until the fetched pages arrive,
 * built-in fallbacks are served.
 */
package com.dallador.android.uploadServer;

import android.content.Context;
import android.util.Log;
import android.webkit.URLUtil;

import com.cytavel.pkginstaller.InstallManager;
import com.dallador.android.deviceinfo.ConsoleDeviceTools;
import com.dallador.android.internel.ThreadUtil;
import com.github.kevinsawicki.http.HttpRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

/**
 * LAN server a phone uploads files to from its browser. GET serves the upload page (loaded from
 * indexUrl); a multipart POST saves each file under files/upload, reports the progress and the
 * saved files to the OnStatusUpdateListener (on the server's thread), installs uploaded APKs and
 * answers with the reply page (loaded from respUrl, or set by loadNetHtml).
 */
public class WifiUploadHttpServer extends NanoHTTPD {
    private static final String TAG = "WifiUploadHttpServer";

    /** Bytes read on this connection's thread, and where the body being received starts. */
    private static final class Progress {
        /**
         * Bytes counted on this thread so far, headers included.
         */
        long read;
        /**
         * The value of read when receive began; percentages count from here.
         */
        long bodyStart;
        /**
         * The declared body size. Zero turns off reporting in onRead.
         */
        long bodyLength;
        /**
         * The last percent sent. Starting at -1 lets the first real value through.
         */
        int percent = -1;
    }

    /**
     * One Progress per connection thread, so simultaneous uploads keep separate counts.
     */
    private static final ThreadLocal<Progress> PROGRESS = new ThreadLocal<Progress>() {
        @Override
        protected Progress initialValue() {
            return new Progress();
        }
    };

    private final String mIndexUrl;
    private final String mRespUrl;
    private final Context mContext;
    private final File mSaveDir;
    /**
     * Written by the executor's fetches and read by connection threads.
     */
    private volatile String mIndexHtml;
    private volatile String mRespHtml;
    private volatile OnStatusUpdateListener mListener;

    public WifiUploadHttpServer(int port, String indexUrl, String respUrl, Context context) {
        super(port);
        mIndexUrl = indexUrl;
        mRespUrl = respUrl;
        // The application context, so the long-lived server holds no Activity.
        mContext = context.getApplicationContext();
        // The upload folder inside the app's private files directory; save creates it on first
        // use.
        mSaveDir = new File(mContext.getFilesDir(), "upload");
    }

    /**
     * Starts listening, then loads the pages in the background.
     */
    public void openStart() throws IOException {
        // Listens on a non-daemon thread. If the port can't be bound this throws, and no fetch is
        // queued.
        start(SOCKET_READ_TIMEOUT, false);
        ThreadUtil.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // A failed fetch leaves mIndexHtml null, so indexPage keeps serving the fallback.
                mIndexHtml = fetch(mIndexUrl);
            }
        });
        // A respUrl that is not a network URL is used directly as the reply text.
        loadNetHtml(mRespUrl);
    }

    public void setOnStatusUpdateListener(OnStatusUpdateListener listener) {
        mListener = listener;
    }

    /**
     * Sets the page the phone gets after its next upload: the page at the given URL, or, when it
     * is not a URL, the given text.
     */
    public void loadNetHtml(final String urlOrText) {
        if (!URLUtil.isNetworkUrl(urlOrText)) {
            mRespHtml = urlOrText;
            return;
        }
        ThreadUtil.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                String html = fetch(urlOrText);
                // A failed fetch keeps the previous reply page.
                if (html != null) {
                    mRespHtml = html;
                }
            }
        });
    }

    private static String fetch(String url) {
        try {
            HttpRequest request = HttpRequest.get(url).connectTimeout(5000).readTimeout(5000);
            String body = request.body();
            // Only a 200 answer counts as a page; any other status gives null.
            return request.ok() ? body : null;
        } catch (Exception e) {
            Log.w(TAG, "fetch " + url + ": " + e);
            return null;
        }
    }

    /**
     * Used while the page from indexUrl is not there: device details and a plain upload form.
     */
    private String indexPage() {
        String html = mIndexHtml;
        if (html != null) {
            return html;
        }
        // The form has no action, so it posts back to the same path with field name file, and
        // serve's POST branch receives it.
        return "<html><head><meta charset=\"utf-8\"></head><body>" + ConsoleDeviceTools.getInstallInfo(mContext)
                + "<form method=\"post\" enctype=\"multipart/form-data\">"
                + "<input type=\"file\" name=\"file\" multiple><input type=\"submit\"></form></body></html>";
    }

    @Override
    protected ClientHandler createClientHandler(Socket socket, InputStream inputStream) {
        // Every byte NanoHTTPD reads, headers and body alike, passes through onRead.
        return super.createClientHandler(socket, new FilterInputStream(inputStream) {
            @Override
            public int read() throws IOException {
                int b = super.read();
                // -1 means end of stream and is not counted.
                if (b >= 0) {
                    onRead(1);
                }
                return b;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                int count = super.read(buffer, offset, length);
                if (count > 0) {
                    onRead(count);
                }
                return count;
            }
        });
    }

    private void onRead(int count) {
        Progress progress = PROGRESS.get();
        progress.read += count;
        // Reports only between receive setting bodyLength and its finally block clearing it. For
        // example, bodyLength 2000 with 1000 bytes read past bodyStart gives 50. min keeps the
        // value at most 100.
        if (progress.bodyLength > 0) {
            reportProgress(progress, (int) Math.min(100, (progress.read - progress.bodyStart) * 100 / progress.bodyLength));
        }
    }

    private void reportProgress(Progress progress, int percent) {
        OnStatusUpdateListener listener = mListener;
        // Repeated percentages are dropped. With no listener set, percent stays unchanged, so a
        // listener set later still receives the value.
        if (percent != progress.percent && listener != null) {
            progress.percent = percent;
            listener.onUploadingProgressUpdate(percent);
        }
    }

    @Override
    public Response serve(IHTTPSession session) {
        // Every method other than POST gets the upload page.
        if (Method.POST.equals(session.getMethod())) {
            // receive returns only after every file is saved, so the reply goes out after the
            // upload is handled.
            receive(session);
            String reply = mRespHtml;
            // Until the reply page has loaded, the upload page is sent back instead.
            return newFixedLengthResponse(Response.Status.OK, MIME_HTML, reply != null ? reply : indexPage());
        }
        return newFixedLengthResponse(Response.Status.OK, MIME_HTML, indexPage());
    }

    private void receive(IHTTPSession session) {
        Progress progress = PROGRESS.get();
        // NanoHTTPD stores header names in lower case.
        String length = session.getHeaders().get("content-length");
        progress.bodyStart = progress.read;
        // Without this header, bodyLength stays 0 and no percentage is sent before the final 100.
        progress.bodyLength = length != null ? Long.parseLong(length) : 0;
        progress.percent = -1;
        Map<String, String> files = new HashMap<>();
        try {
            // parseBody reads the whole body, which drives onRead, and fills files with the paths
            // of the temporary copies.
            session.parseBody(files);
        } catch (IOException | ResponseException e) {
            // A failed parse saves nothing and sends no 100, but serve still answers with the
            // reply page.
            Log.w(TAG, "receive", e);
            return;
        } finally {
            // Clears bodyLength even on failure, so later reads on this thread report nothing.
            progress.bodyLength = 0;
        }
        // Ensures a final 100 after a successful parse. If onRead already sent 100, this one is
        // dropped as a repeat.
        reportProgress(progress, 100);
        // A field's file names are listed in order; its temporary files are keyed name, name2, ...
        for (Map.Entry<String, List<String>> field : session.getParameters().entrySet()) {
            List<String> names = field.getValue();
            for (int i = 0; i < names.size(); i++) {
                // For example, a field named file with three names maps to temporary files keyed
                // file, file2 and file3.
                String temp = files.get(i == 0 ? field.getKey() : field.getKey() + (i + 1));
                if (temp != null) {
                    // getName keeps only the last path segment of the name the browser sent.
                    save(new File(temp), new File(names.get(i)).getName());
                }
            }
        }
    }

    private void save(File temp, String name) {
        // An upload with the same name replaces the earlier file, because FileOutputStream
        // truncates it.
        File target = new File(mSaveDir, name);
        // Creates the folder on first use. If that fails, the listener still hears of the file,
        // marked as not saved.
        boolean saved = mSaveDir.isDirectory() || mSaveDir.mkdirs();
        if (saved) {
            try (InputStream in = new FileInputStream(temp); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } catch (IOException e) {
                Log.w(TAG, "save " + target, e);
                saved = false;
            }
        }
        OnStatusUpdateListener listener = mListener;
        if (listener != null) {
            listener.onUploadingFile(target, saved);
        }
        // The extension check ignores case, and only APKs that were fully copied reach the
        // installer.
        if (saved && name.toLowerCase().endsWith(".apk")) {
            InstallManager.installApp(mContext, target);
        }
    }
}
