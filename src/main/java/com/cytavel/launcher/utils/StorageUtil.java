/*
 * Finds a file named launcher.txt at the top level of a mounted storage volume. UsbFileManager's
 * volume list is searched first, then the visible directories under /storage except self and
 * emulated; both searches use findConfigFile. If both miss, the thread sleeps and the whole lookup
 * recurses until a static retry counter passes its limit. The counter is only ever increased, so
 * retries are used up across all calls in the process.
 */
package com.cytavel.launcher.utils;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.cytavel.launcher.biz.FlavorBizKt;
import com.cytavel.launcher.file.usb.MountedStorageVolumeInfo;
import com.cytavel.launcher.file.usb.UsbFileManager;

import java.io.File;
import java.util.List;

public class StorageUtil {

    /**
     * With isHeiHePackage true a miss can sleep 3 × 3000 ms = 9 s in total; otherwise 10 × 6000 ms
     * = 60 s.
     */
    private static int sMaxRetryCount = FlavorBizKt.isHeiHePackage() ? 3 : 10;
    private static long sCheckTimeDelay = FlavorBizKt.isHeiHePackage() ? 3000 : 6000;
    /**
     * Once this exceeds sMaxRetryCount, later calls make one attempt without sleeping.
     */
    private static int sCount = 0;


    public static File getConfigFileFromUsb(Context context) {
        File configFile = getConfigFileFromUsbApi(context);
        Log.i("UsbChannel", "getConfigFileFromUsbApi: configFile=" + configFile);
        if (configFile == null) {
            configFile = getConfigFileFromUsbPath();
            Log.i("UsbChannel", "getConfigFileFromUsbPath: configFile=" + configFile);
        }

        // Not found yet: wait and retry, the USB volume may still be mounting
        if (configFile == null) {
            sCount++;
            if (sCount <= sMaxRetryCount) {
                // Blocks the calling thread for the full delay before recursing.
                SystemClock.sleep(sCheckTimeDelay);
                Log.i("UsbChannel", "getConfigFileFromUsb  retry count" + sCount);
                return getConfigFileFromUsb(context);
            }
        }

        return configFile;
    }

    /**
     * Returns the first match in list order; any exception is printed and gives null, which sends
     * the caller to the path scan.
     */
    private static File getConfigFileFromUsbApi(Context context) {
        try {
            List<MountedStorageVolumeInfo> volumeInfoList = UsbFileManager.Companion.getMountedVolumeInfo(context);
            for (MountedStorageVolumeInfo loopVolumeInfo : volumeInfoList) {
                Log.i("UsbChannel", "getConfigFileFromUsbApi: loopVolumeInfo:" + loopVolumeInfo.getPath());
                File findConfigFileResult = findConfigFile(new File(loopVolumeInfo.getPath()));
                Log.i("UsbChannel", "getConfigFileFromUsbApi: findConfigFileResult:" + findConfigFileResult);
                if (findConfigFileResult != null) {
                    return findConfigFileResult;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static File getConfigFileFromUsbPath() {
        // A null listing (unreadable /storage) or an empty one both lead to null.
        File[] rootFiles = new File("/storage").listFiles();
        if (rootFiles != null && rootFiles.length != 0) {
            for (File storageFile : rootFiles) {
                if (!storageFile.isHidden() && storageFile.isDirectory()) {
                    String fileName = storageFile.getName();
                    if (!fileName.equals("self") && !fileName.equals("emulated")) {
                        File configFile = findConfigFile(storageFile);
                        if (configFile != null) {
                            return configFile;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Only direct children of usbRoot are checked; the name match is exact and case-sensitive, and
     * hidden entries or directories with that name are skipped.
     */
    private static File findConfigFile(File usbRoot) {
        File[] files = usbRoot.listFiles();
        if (files != null && files.length != 0) {
            for (File file : files) {
                if (!file.isHidden() && file.isFile() && file.getName().equals("launcher.txt")) {
                    Log.i("usb_rom_config", "bingo: " + file.getAbsolutePath());
                    return file;
                }
            }
        }
        return null;
    }

}
