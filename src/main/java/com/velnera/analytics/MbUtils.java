/*
 * Static helpers: an MD5 hex digest used as the upload checksum, a check that another app's
 * activity is on top, and a check that the current process is the app's main process.
 */
package com.velnera.analytics;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.List;

class MbUtils {

	public static String md5(String s) {
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			byte[] bytes = messageDigest.digest(s.getBytes());
			StringBuilder sb = new StringBuilder(2 * bytes.length);
			for (byte b : bytes) {
				// Masking gives 0 to 255 and padding keeps two digits per byte, e.g. 0x0A becomes
				// "0a", so the result is 32 characters; on any error it is "".
				int i = b & 0xFF;
				if (i < 0x10) {
					sb.append("0");
				}
				sb.append(Integer.toHexString(i));
			}
			return sb.toString();
		} catch (Throwable e) {
			return "";
		}
	}

	/**
	 * Returns true only when the top task's top activity belongs to a different package, and false
	 * when no task is reported.
	 */
	public static boolean isApplicationInBackground(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

		List<ActivityManager.RunningTaskInfo> taskList = activityManager.getRunningTasks(1);
		if (taskList != null && !taskList.isEmpty()) {
			ActivityManager.RunningTaskInfo runningTaskInfo = taskList.get(0);
			ComponentName topActivity = runningTaskInfo.topActivity;
			//通过比较当前的Activity的包名与主程序的包名是否相同来判断是否在主程序中
			return topActivity != null && !topActivity.getPackageName().equals(context.getPackageName());
		}
		return false;
	}

	public static boolean isMainProcess(Context context) {
		int pid = android.os.Process.myPid();
		String processName = "";
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
			// trim also strips the NUL padding that follows the name in cmdline, so the comparison
			// with the package name works.
			processName = reader.readLine();
			if (!TextUtils.isEmpty(processName)) {
				processName = processName.trim();
			}
		} catch (IOException e) {
			return true;// 遇到未知异常情况发生，导致程序运行不下去，则默认当前必需运行在主进行
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (Throwable e) {
				// Ignore
			}
		}
		// Secondary processes, named like "package:name", do not match and return false.
		return context.getPackageName().equals(processName);
	}

}
