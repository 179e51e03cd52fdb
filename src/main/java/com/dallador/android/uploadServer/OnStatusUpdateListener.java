/*
 * Callbacks for per-file upload and download results and for upload progress.
 */
package com.dallador.android.uploadServer;

import java.io.File;

public interface OnStatusUpdateListener {
    void onUploadingFile(File file, boolean success);

    void onDownloadingFile(File file, boolean success);

    void onUploadingProgressUpdate(int progress);
}
