package com.cytavel.pkginstaller

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import android.os.Looper
import android.util.Log
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger

/**
 * Installs and uninstalls apps through PackageInstaller. With wait = true the call blocks until the
 * system reports the result and returns whether it succeeded; otherwise, and always on the main
 * thread (where the result arrives, so waiting there would never end), it returns false at once and
 * the result is only logged. When the system asks the user to confirm, the confirmation screen is
 * opened.
 */
object InstallManager {
    private const val TAG = "InstallManager"
    private const val ACTION_STATUS = "com.cytavel.pkginstaller.STATUS"
    private val requestCodes = AtomicInteger()

    @JvmStatic
    fun isAppInstalled(context: Context, packageName: String?): Boolean {
        if (packageName.isNullOrEmpty()) return false
        return try {
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    @JvmStatic
    @JvmOverloads
    fun installApp(context: Context, apk: File, wait: Boolean = false): Boolean {
        return try {
            val installer = context.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            installer.openSession(installer.createSession(params)).use { session ->
                apk.inputStream().use { input ->
                    session.openWrite("base.apk", 0, apk.length()).use { output ->
                        input.copyTo(output)
                        session.fsync(output)
                    }
                }
                commit(context, "install $apk", wait) { session.commit(it) }
            }
        } catch (e: Exception) {
            Log.w(TAG, "installApp: $apk", e)
            false
        }
    }

    @JvmStatic
    fun installApp(context: Context, path: String): Boolean = installApp(context, File(path))

    @JvmStatic
    fun installApk(context: Context, path: String): Boolean = installApp(context, File(path))

    @JvmStatic
    fun uninstallApp(context: Context, packageName: String, wait: Boolean): Boolean {
        return try {
            commit(context, "uninstall $packageName", wait) {
                context.packageManager.packageInstaller.uninstall(packageName, it)
            }
        } catch (e: Exception) {
            Log.w(TAG, "uninstallApp: $packageName", e)
            false
        }
    }

    /**
     * Hands send a status receiver and, when wait, waits for the final status.
     */
    private fun commit(context: Context, what: String, wait: Boolean, send: (IntentSender) -> Unit): Boolean {
        val app = context.applicationContext
        val code = requestCodes.incrementAndGet()
        val action = "$ACTION_STATUS.$code"
        val done = CountDownLatch(1)
        var success = false
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                // The system always names the status; Robolectric's PackageInstaller reports a
                // session that succeeds without one.
                val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
                if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    // The final status follows once the user has answered.
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                        ?.let { app.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                    return
                }
                success = status == PackageInstaller.STATUS_SUCCESS
                Log.i(TAG, "$what: status $status ${intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)}")
                app.unregisterReceiver(this)
                done.countDown()
            }
        }
        val filter = IntentFilter(action)
        if (Build.VERSION.SDK_INT >= 33) {
            app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            app.registerReceiver(receiver, filter)
        }
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0)
        try {
            send(PendingIntent.getBroadcast(app, code, Intent(action).setPackage(app.packageName), flags).intentSender)
        } catch (e: Exception) {
            app.unregisterReceiver(receiver)
            throw e
        }
        if (!wait || Looper.myLooper() == Looper.getMainLooper()) return false
        done.await()
        return success
    }
}
