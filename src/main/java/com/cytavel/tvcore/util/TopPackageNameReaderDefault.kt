/*
 * Reports the process name of the first running app process at foreground importance as the top
 * app, or null when none matches, the activity service is missing, or anything throws.
 */
package com.cytavel.tvcore.util

import android.app.ActivityManager
import android.content.Context
import android.util.Log

class TopPackageNameReaderDefault : TopPackageNameReader {
    override fun get(context: Context): String? {
        try {
            val mActivityManager: ActivityManager? = context.applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
            if (mActivityManager != null) {
                // The first foreground process is taken as the top one
                return mActivityManager.runningAppProcesses.find {
                    // Only exact foreground importance matches; when several processes qualify,
                    // list order decides.
                    it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                }.let { it?.processName }
            }
        } catch (e: Throwable) {
            Log.e("TopPackageNameReader", "[TopPackageNameReaderDefault] get top package name fail. $e", e)
        }
        return null
    }

}
