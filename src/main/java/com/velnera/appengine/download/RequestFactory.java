package com.velnera.appengine.download;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Opens the connection DownloadManager downloads through.
 */
public interface RequestFactory {
    HttpURLConnection create(String url) throws IOException;
}
