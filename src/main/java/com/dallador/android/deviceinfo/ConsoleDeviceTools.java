/*
 * Builds a plain-text report of the device brand, model, Android release and SDK level, then adds
 * this app's first-install and last-update times, each rendered by formatTime. Lines are separated
 * with CRLF, and the report ends with HTML break and rule tags.
 */
package com.dallador.android.deviceinfo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ConsoleDeviceTools {


    public static String getInstallInfo(Context ctx) {
        StringBuilder sb = new StringBuilder();
        sb.append("设备信息:");
        sb.append( "品牌：" + android.os.Build.BRAND + "  型号："
                + android.os.Build.MODEL);
        sb.append("\r\n");
        sb.append( "系统版本：android_" + android.os.Build.VERSION.RELEASE + "_(" + android.os.Build.VERSION.SDK_INT+")");
        // If the package lookup fails, the exception is swallowed and the report holds only the
        // device lines, with no times and no HTML tags.
        try {
            sb.append("\r\n");
            // The package name comes from the context itself, and flags 0 ask for no extra package
            // details.
            PackageInfo info = ctx.getPackageManager().getPackageInfo(
                    ctx.getPackageName(), 0);
            long firstInstallTime = info.firstInstallTime;
            long lastInstallTime = info.lastUpdateTime;
            sb.append("安装时间:" + formatTime(firstInstallTime) + "\r\n"+"更新时间:"
                    + formatTime(lastInstallTime));
            sb.append("\r\n");

            sb.append("\r\n");
            sb.append("<br>");
            sb.append("<hr>");
        } catch (PackageManager.NameNotFoundException e) {

        }
        return sb.toString();
    }

    public static String formatTime(long ss) {
        Date date = new Date(ss);
        // Each call gets a new formatter in the device's default time zone and locale, so the same
        // timestamp can print differently on another device.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return dateFormat.format(date);
    }


}
