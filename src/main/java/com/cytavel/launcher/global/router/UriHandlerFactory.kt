/*
 * Finds the handler for a Uri by the key host+path and caches one instance per key. getOrPut
 * creates a handler on first use and returns the same instance afterwards. An unknown key throws
 * UnHandledActionException and is not cached. One handler opens the quick cleanup screen. The
 * other starts an app either by intent action or by package name with an optional class from query
 * parameters. Both handlers catch failures and return false, and UriHandler.handleOrThrow turns
 * that into an exception.
 */
package com.cytavel.launcher.global.router

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.cytavel.launcher.anyalytics.Tracker
import com.cytavel.lib.core.app.AnonyContext
import com.cytavel.system.cleaner.CleanupQuicklyActivity

object UriHandlerFactory {

    /**
     * Holds one handler per key; entries are never removed.
     */
    private val handlers = mutableMapOf<String, UriHandler>()

    private const val KEY_CLEANUP_QUICKLY = "systemcleanup_quick"
    private const val KEY_PACKAGE_STARTUP = "pkgstartup"

    fun getOrPut(uri: Uri): UriHandler {
        return getOrPut(getHandlerKey(uri))
    }

    fun getOrPut(key: String): UriHandler {
        // createInternal throws before anything is stored, so an unknown key throws again on every
        // call.
        return handlers.getOrPut(key) {
            createInternal(key)
        }
    }

    private fun createInternal(key: String): UriHandler {
        return when (key) {
            KEY_CLEANUP_QUICKLY -> CleanupQuickHandler()
            KEY_PACKAGE_STARTUP -> PackageStartupHandler()
            else -> throw UnHandledActionException("无法创建UriHandler：$key，请检查协议是否正确。")
        }
    }

    private fun getHandlerKey(uri: Uri): String {
        // For example, host "pkgstartup" with an empty path gives "pkgstartup", while a path such
        // as "/x" gives "pkgstartup/x", which matches no handler. A null host or path becomes the
        // text "null".
        return uri.host + uri.path
    }

    private class CleanupQuickHandler : UriHandler {

        override fun handle(ctx: AnonyContext, uri: Uri): Boolean {
            return invoke(ctx)
        }

        operator fun invoke(ctx: AnonyContext): Boolean {
            return try {
                val cxt = ctx.realCtx
                // Failures while starting the activity are ignored, so the result is true whenever
                // realCtx could be read.
                try {
                    val intent = Intent(cxt, CleanupQuicklyActivity::class.java)
                    // A context that is not an Activity needs NEW_TASK to start an activity.
                    if (cxt !is Activity) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    cxt.startActivity(intent)
                } catch (e: Throwable) {
                    // ignore
                }
                true
            } catch (e: Throwable) {
                e.printStackTrace()
                false
            }
        }

    }

    private class PackageStartupHandler : UriHandler {

        override fun handle(ctx: AnonyContext, uri: Uri): Boolean {
            return try {
                // A non-empty "action" parameter takes priority, and "pkgname" is used only when
                // it is missing.
                val action = uri.getQueryParameter("action")
                val trackFrom = UriResolver.getTrackFrom(uri)
                if (action.isNullOrEmpty()) {
                    packageNameStartup(ctx, uri)
                } else {
                    val intent = Intent(action)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // Resolving first turns an action with no matching activity into an exception,
                    // which the catch below reports as false.
                    val resolveInfo = intent.resolveActivity(ctx.realCtx.packageManager)
                    if (resolveInfo == null) {
                        throw IllegalStateException("无法打开${action}所指意图")
                    }else {
                        ctx.startActivity(intent)
                        // The launch is recorded only after startActivity returns without
                        // throwing.
                        Tracker.openAppByAction(ctx.realCtx, action, trackFrom)
                    }
                }
                true
            } catch (e: Throwable) {
                e.printStackTrace()
                false
            }
        }

        private fun packageNameStartup(ctx: AnonyContext, uri: Uri) {
            // A missing or empty pkgname, or a package with no usable intent, throws, and handle
            // catches that and returns false.
            uri.getQueryParameter("pkgname")?.takeIf { it.isNotEmpty() }?.let {
                ctx.startActivity(getPkgIntentOrThrow(ctx.realCtx, uri))
            } ?: throw UnHandledActionException(uri)
        }

        private fun getPkgIntentOrThrow(ctx: Context, uri: Uri): Intent {
            return getPkgIntent(ctx, uri) ?: throw UnHandledActionException(uri)
        }

        private fun getPkgIntent(ctx: Context, uri: Uri): Intent? {
            val pkgName = uri.getQueryParameter("pkgname") ?: return null
            if (pkgName.isEmpty()) {
                return null
            }
            return newPkgIntent(ctx, pkgName, uri.getQueryParameter("classname"))
        }

        private fun newPkgIntent(ctx: Context, pkgName: String, clsName: String?): Intent? {
            // With no classname, the package manager's launch intent is used, which is null if the
            // package has none.
            return if (clsName.isNullOrEmpty()) {
                val intent = LauncherIntent(ctx, pkgName)
                if (intent != null) {
                    intent.addNewFlagIfExternalIntent(ctx, pkgName)
                } else {
                    null
                }
            } else {
                // An explicit component is kept only if it resolves to an activity; otherwise the
                // result is null.
                LauncherIntent(pkgName, clsName).addNewFlagIfExternalIntent(ctx, pkgName).takeIf { intent ->
                    intent.canResolved(ctx)
                }
            }
        }

        private fun Intent.addNewFlagIfExternalIntent(ctx: Context, pkgName: String): Intent {
            // Starting another package gets NEW_TASK; the app's own package keeps the caller's
            // task.
            if (pkgName != ctx.packageName) {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            return this
        }

        private fun LauncherIntent(pkgName: String, clsName: String): Intent {
            return Intent().setComponent(ComponentName(pkgName, clsName))
        }

        private fun LauncherIntent(ctx: Context, pkgName: String): Intent? {
            return ctx.packageManager.getLaunchIntentForPackage(pkgName)
        }

        private fun Intent.canResolved(ctx: Context): Boolean {
            return resolveActivity(ctx.packageManager) != null
        }

    }

}
