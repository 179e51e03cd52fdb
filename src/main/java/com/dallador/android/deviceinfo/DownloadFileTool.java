/*
 * Downloads a URL to a file named rb.apk on a new background thread and reports percentage
 * progress to an optional listener after each chunk. The constructor stores the URL in a static
 * field, so every instance shares the most recently given URL. Because isSandBox is true, run
 * saves into an apks_temp folder in the app's internal files directory. Set the listener before
 * beginDownload so that it sees every update.
 */
package com.dallador.android.deviceinfo;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadFileTool {
    private Context mContext = null;
    private String TAG = "DownloadFileTool:";
    /**
     * This is true and nothing here changes it, so the external-storage paths below are only
     * defaults.
     */
    private boolean isSandBox = true;
    /**
     * Computed once when the class loads.
     */
    private static String sdPath = Environment.getExternalStorageDirectory() + "/";
    private static String filePath = sdPath + "dsjapk/";
    private static String saveFileAllName = filePath + "rb.apk";
    private static String apkUrlParams = "";

    private FreshProgress callFresh;

    public interface FreshProgress {
        void freshPro(long progress);

    }

    public DownloadFileTool(String apkUrlParams, Context mContext) {
        DownloadFileTool.apkUrlParams = apkUrlParams;
        this.mContext = mContext;
    }

    private class DownloadFileThread implements Runnable {
        @Override
        public void run() {
            FileOutputStream fos = null;
            InputStream inputStream = null;
            try {
                URL url = new URL(apkUrlParams);// 将地址转换为URL
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();// 开启连接
                conn.setReadTimeout(5 * 1000);// 设置 读取超时(毫秒)
                conn.setConnectTimeout(5 * 1000);// 链接超时(毫秒)
                conn.setRequestProperty("Connection", "close");
                conn.connect();
                // This is -1 when the server sends no length, which makes the progress stay at 0.
                int contentLength = conn.getContentLength();
                int code = conn.getResponseCode();
                Log.v(TAG, "code=" + code + " contentLength:" + contentLength);
                //创建文件夹
                File file = new File(filePath);
                if (isSandBox) {
                    file = new File(mContext.getFilesDir().getAbsoluteFile() + "/apks_temp/");
                    // This overwrites a static field, so the new path is kept for every instance.
                    saveFileAllName = file.getAbsolutePath() + "/" + "rb.apk";
                }

                if (!file.exists()) {
                    // mkdir creates only the last folder, and it relies on the files directory
                    // already existing.
                    file.mkdir();
                }

                inputStream = conn.getInputStream();
                File apkFile = new File(saveFileAllName);
                // Opening the stream truncates any earlier rb.apk.
                fos = new FileOutputStream(apkFile);

                int len;
                byte[] buf = new byte[1024 * 4];
                long total = 0;
                long progress = 0;
                while ((len = inputStream.read(buf)) != -1) {
                    total = total + len;
                    // For example, with contentLength 10000 and 4096 bytes read, 409600 / 10000
                    // gives 40. The 100L keeps the multiplication in long.
                    progress = contentLength > 0 ? (total * 100L) / contentLength : 0;
                    fos.write(buf, 0, len);
                    if (callFresh != null) {
                        // The listener runs on the download thread, once per chunk, and may
                        // receive the same percentage several times.
                        callFresh.freshPro(progress);
                    }
                }

            } catch (Exception e) {
                Log.v(TAG, "run: fail:" + Log.getStackTraceString(e));
                // A download cut short leaves no partial apk behind.
                if (fos != null) {
                    // Only a failure after the file was opened deletes it.
                    new File(saveFileAllName).delete();
                }
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (Exception e) {
                    Log.v(TAG, "run: fail2:" + Log.getStackTraceString(e));
                }
            }
        }
    }

    public void beginDownload() {
        // Each call starts a separate thread and returns at once.
        Thread thread = new Thread(new DownloadFileThread());
        thread.start();
    }


    /**
     * Read on the download thread before each update.
     */
    public void setCallFresh(FreshProgress callFresh) {
        this.callFresh = callFresh;
    }


}
