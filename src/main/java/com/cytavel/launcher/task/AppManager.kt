/*
 * Keeps the launcher's in-memory catalog of launchable installed apps: user apps in sortedApps,
 * system apps in sysApps, and one placeholder entry at the end of sortedApps that stands for the
 * whole system group. loadAllApps scans installed packages under syncLock, filters them, applies a
 * package blacklist read from HomeCacheManager, and then reorders sortedApps by positions saved in
 * KV_UTIL. addSortedApp saves a position for each package the first time it sees it, so later
 * loads can restore that order. The rest of the object answers voice-blacklist queries, builds
 * AppInfo from a package name or an archive path, and launches apps, recording a tracking event
 * first.
 */
package com.cytavel.launcher.task

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.provider.Settings

import com.elvishew.xlog.XLog
import com.cytavel.launcher.App
import com.cytavel.launcher.anyalytics.AppTrack
import com.cytavel.launcher.anyalytics.tea.TeaTrack
import com.cytavel.launcher.home.TransparentActivity
import com.cytavel.launcher.home.manager.HomeCacheManager
import com.cytavel.launcher.network.module.AppData
import com.cytavel.launcher.plugin.PluginManager
import com.cytavel.launcher.ui.drawable.LauncherDrawable
import com.cytavel.log.Logger
import com.cytavel.tvcore.ext.toast
import com.cytavel.tvcore.util.AppUtil
import com.cytavel.tvcore.util.CacheUtil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object AppManager {
    const val SYS_APP_NAME = "系统应用"
    private const val APP_SORT_NAME = "app_sort"
    const val TAG = "AppManager"
    /**
     * Stays null until a cached value is found, so while the cache has no entry the lookup in
     * appInBlackList is repeated on every call.
     */
    private var blackApps: List<String>? =null

    /**
     * 是否已经加载语音黑名单
     */
    private var isVoiceBlackLoaded = false
    /**
     * 语音黑名单APP
     */
    private var voiceBlackApps: List<String>? = null

    /**
     * Guards sysApps and sortedApps; synchronized is re-entrant, so loadAllApps can call
     * addSortedApp and addSysApp while already holding it.
     */
    private val syncLock = Object()

    //过滤掉不能启动的app，系统app将合并成item置于最后
    val sysApps = mutableListOf<AppInfo>()
    val sortedApps = mutableListOf<AppInfo>()
    /**
     * Because AppInfo compares by pkgName only, contains and remove match this placeholder by its
     * package name.
     */
    private val sysAppInfo = AppInfo(SYS_APP_NAME, "", 0, "", isSys = true)

    //key: 包名，value: 所在的index
    val KV_UTIL = CacheUtil(APP_SORT_NAME, App.instance)

    /**
     * Runs on the Default dispatcher and holds the lock for the whole scan. Repeated calls add no
     * duplicates, because the add methods check contains first, but a package that has since been
     * uninstalled stays in the lists.
     */
    suspend fun loadAllApps(ctx: Context = App.instance) {
        withContext(Dispatchers.Default) {
            synchronized(syncLock) {
                val packageManager = ctx.packageManager
                packageManager.getInstalledPackages(0).forEach {
                    val pkgName = it.packageName
                    // Skips this launcher's own package and any package that has no launch intent.
                    if (appIsMySelf(pkgName) || appCannotLaunch(ctx, pkgName)) return@forEach

                    val name = it.applicationInfo.loadLabel(packageManager).toString()
                    val versionCode = it.versionCode
                    val versionName = it.versionName ?: ""
                    val icon = packageManager.getApplicationIcon(it.applicationInfo).let { icon ->
                        if (icon is BitmapDrawable)
                            LauncherDrawable(icon)
                        else icon
                    }
                    val isSysApp = appIsSystem(it)
                    val appInfo = AppInfo(name, pkgName, versionCode, versionName, icon, false, isSysApp)
                    // A blacklisted package is removed from the list that matches its system flag.
                    // This is how a package blacklisted after an earlier load disappears on the
                    // next load.
                    if (appInBlackList(pkgName)) {
                        if (isSysApp) {
                            sysApps.remove(appInfo)
                        } else {
                            sortedApps.remove(appInfo)
                        }
                    } else {
                        if (!isSysApp) {
                            addSortedApp(appInfo, false)
                        } else {
                            addSysApp(appInfo)
                        }
                    }
                }

                // sortBy is stable, and a package with no saved position falls back to its index
                // field, which defaults to 0. Example: [a, b, c] with saved a→2, b→0 and nothing
                // saved for c gives keys [2, 0, 0], so the result is [b, c, a].
                if (KV_UTIL.hasKeys()) {
                    if (sortedApps.size > 1) {
                        sortedApps.sortBy {
                            KV_UTIL.getInt(it.pkgName, it.index)
                        }
                    }
                }

                //假如加载应用信息后 不先删除sysAppInfo的话，sysAppInfo有可能被顶到非末端位置，所以在保证末端位置时需要先删除sysInfo
                sortedApps.remove(sysAppInfo)
                // The placeholder is added only when there is at least one system app. Because it
                // has isSys set, addSortedApp simply appends it at the end.
                if (sysApps.isNotEmpty()) {
                    addSortedApp(sysAppInfo, true)
                }
            }
        }
    }

    /**
     * When the placeholder is absent, this returns the shared sortedApps itself, so changes made
     * to the result reach the catalog. Otherwise it returns a new copy without the placeholder.
     */
    val sortedUserApps: MutableList<AppInfo>
        get() {
            synchronized(syncLock) {
                var result = sortedApps
                if (sortedApps.contains(sysAppInfo)) {
                    result = mutableListOf<AppInfo>().apply {
                        addAll(sortedApps)
                        remove(sysAppInfo)
                    }
                }
                return result
            }
        }


    /**
     * The cached value is a list of package names separated by "#". For example, "a#b" becomes [a,
     * b], so only exact package names match.
     */
    fun appInBlackList(pkgName: String): Boolean {
        //配置的黑名单APP展示形式如：com.cytavel.ovo#com.cytavel.duojiao
        if (blackApps == null) {
            HomeCacheManager.getString("black_apps", null)?.let {
                blackApps = it.split("#".toRegex())
            }
        }
        blackApps?.let {
            if (it.isNotEmpty()) {
                return it.contains(pkgName)
            }
        }
        return false
    }

    /**
     * 默认语音黑名单为空
     */
    fun setVoiceBlackList(editor: SharedPreferences.Editor, values: List<String>?) {
        // This only writes to the given editor; the caller must commit or apply it. An empty or
        // null list is stored as null. The in-memory copy is updated at once and marked as loaded,
        // so appInVoiceBlackList will not read it again from the cache.
        if (values.isNullOrEmpty()) {
            editor.putString("voice_black_apps", null)
        } else {
            editor.putString("voice_black_apps", values.joinToString("#"))
        }
        voiceBlackApps = values
        isVoiceBlackLoaded = true
        if (Logger.isLoggable(4)) {
            val msg = "[setVoiceBlackList] current voice black list : $voiceBlackApps"
            XLog.log(4, if (TAG.isNotBlank()) "$TAG: $msg" else msg)
        }
    }

    /**
     * 是否在语音黑名单中
     */
    fun appInVoiceBlackList(pkgName: String?): Boolean {
        // A null or empty name returns false without loading the list.
        if (pkgName.isNullOrEmpty()) {
            if (Logger.isLoggable(4)) {
                val msg = "[appInVoiceBlackList] -> the param is null or empty,return false."
                XLog.log(4, if (TAG.isNotBlank()) "$TAG: $msg" else msg)
            }
            return false
        }
        // The list is loaded only once. Even when the cache has no entry, the flag is set and
        // voiceBlackApps stays null, so every later query returns false until setVoiceBlackList is
        // called.
        if (!isVoiceBlackLoaded) {
            voiceBlackApps = HomeCacheManager.getString("voice_black_apps", null)?.split("#")
            isVoiceBlackLoaded = true
        }
        val voiceBlack = voiceBlackApps?.contains(pkgName) ?: false
        if (Logger.isLoggable(4)) {
            val msg = "[appInVoiceBlackList] -> check pkg in voice black list \n$pkgName is ${if (voiceBlack) "in" else "not in"} voice black list : $voiceBlack"
            XLog.log(4, if (TAG.isNotBlank()) "$TAG: $msg" else msg)
        }
        return voiceBlack
    }

    /**
     * Matches a single fixed package name; loadAllApps uses this check to keep that package out of
     * the lists.
     */
    fun appIsMySelf(pkgName: String): Boolean {
        return "com.velnera.zhuomian" == pkgName
    }

    fun appCannotLaunch(ctx: Context = App.instance, pkgName: String): Boolean {
        // A package without a launch intent is treated as unable to launch, and loadAllApps leaves
        // it out.
        return ctx.packageManager.getLaunchIntentForPackage(pkgName) == null
    }

    fun appIsSystem(ctx: Context = App.instance, pkgName: String): Boolean {
        val pkgInfo = getPkgInfo(ctx, pkgName)
        // A package that is not installed yields false.
        return pkgInfo?.let { appIsSystem(it) } ?: false
    }

    fun appIsSystem(pkgInfo: PackageInfo): Boolean {
        // Tests the FLAG_SYSTEM bit of the application flags; the infix and is applied before the
        // != comparison.
        return pkgInfo.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0
    }

    /**
     * Adds no duplicates; entries are compared by package name.
     */
    fun addSysApp(appInfo: AppInfo) {
        synchronized(syncLock) {
            if (!sysApps.contains(appInfo))
                sysApps.add(appInfo)
        }
    }

    /**
     * The first time a package is seen, it records the package's current index (size - 1) as its
     * saved position, and a position that already exists is kept. When a user app is added with
     * fromAppMore set, the placeholder is moved back to the end. Example: [a, b, SYS] plus c
     * becomes [a, b, SYS, c], c is saved at 3 if new, and the list then becomes [a, b, c, SYS].
     */
    fun addSortedApp(appInfo: AppInfo, fromAppMore: Boolean) {
        synchronized(syncLock) {
            if (!sortedApps.contains(appInfo)) {
                sortedApps.add(appInfo)
                if ((KV_UTIL.getInt(appInfo.pkgName, -1)) == -1) {
                    KV_UTIL.putInt(appInfo.pkgName, sortedApps.size - 1)
                }
                if (fromAppMore && !appInfo.isSys) {
                    sortedApps.remove(sysAppInfo)
                    if (sysApps.isNotEmpty()) {
                        //把系统应用作为一个应用加到已排序里
                        sortedApps.add(sysAppInfo)
                    }
                }
            }
        }
    }

    /**
     * Returns null when the name is blank or when any call throws, for example when the package is
     * not installed. The icon is wrapped only when useLauncherIcon is set and the icon is a
     * bitmap.
     */
    fun getAppInfoFromPkgName(ctx: Context = App.instance, pkgName: String?, useLauncherIcon: Boolean = true): AppInfo? {
        try {
            if (pkgName.isNullOrBlank()) return null

            val packageManager = ctx.packageManager
            val packageInfo = packageManager.getPackageInfo(pkgName, 0)
            val applicationInfo = packageManager.getApplicationInfo(pkgName, 0)
            val icon = applicationInfo.loadIcon(packageManager).let {
                if (useLauncherIcon && it is BitmapDrawable)
                    LauncherDrawable(it)
                else it
            }
            val name = applicationInfo.loadLabel(packageManager).toString()
            val packageName = applicationInfo.packageName
            val versionCode = packageInfo.versionCode
            val versionName = packageInfo.versionName ?: ""
            val isSysApp = appIsSystem(packageInfo)
            return AppInfo(name, packageName, versionCode, versionName, icon, false, isSysApp)
        } catch (e: Throwable) {
            return null
        }
    }

    fun getAppInfoFromPkgPath(ctx: Context = App.instance, absPath: String): AppInfo? {
        val packageManager = ctx.packageManager
        // Reads a package archive that need not be installed. Setting sourceDir and
        // publicSourceDir to the file path lets the label and icon load from that archive. Returns
        // null when the file cannot be parsed, and exceptions from these calls are not caught
        // here.
        val packageInfo: PackageInfo? = packageManager.getPackageArchiveInfo(absPath, PackageManager.GET_ACTIVITIES)
        if (packageInfo == null) return null
        packageInfo.applicationInfo.sourceDir = absPath
        packageInfo.applicationInfo.publicSourceDir = absPath
        val applicationInfo = packageInfo.applicationInfo

        val name = packageManager.getApplicationLabel(applicationInfo).toString()
        val pkgName = packageInfo.packageName
        val versionCode = packageInfo.versionCode
        val versionName = packageInfo.versionName ?: ""
        val icon = packageManager.getApplicationIcon(applicationInfo)
        val isSysApp = appIsSystem(packageInfo)
        return AppInfo(name, pkgName, versionCode, versionName, icon, false, isSysApp)
    }

    /**
     * Returns whatever startActivity or toast returns. FLAG_ACTIVITY_NEW_TASK is needed because
     * the default context is the application rather than an activity.
     */
    fun gotoAppDetail(ctx: Context = App.instance, pkgName: String): Any? = try {
        val intent = Intent().apply {
            action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            data = Uri.fromParts("package", pkgName, null)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        ctx.startActivity(intent)
    } catch (e: Throwable) {
        ctx.toast("无法跳转到应用详情")
    }

    /**
     * The app_start event is recorded before the launch, even if the launch fails. The launch goes
     * through TransparentActivity, which receives the package in the "pkgName" extra. Any failure
     * is swallowed silently.
     */
    fun openApp(ctx: Context = App.instance, pkgName: String, from: String = "") {
        TeaTrack.trackNewAppEvent("app_start", mutableMapOf("from" to from, "appName" to pkgName))
        try {
            Intent(ctx, TransparentActivity::class.java).apply {
                putExtra("pkgName", pkgName)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                if (ctx !is Activity)
                    flags = flags.or(Intent.FLAG_ACTIVITY_NEW_TASK)
                ctx.startActivity(this)
            }
        } catch (ignore: Throwable) {
        }
    }

    /**
     * Generates Java overloads for the default context. Returns whatever AppUtil.openApp reports.
     */
    @JvmOverloads
    fun openApp(ctx: Context = App.instance, pkgName: String, channel: String, from: String): Boolean {
        TeaTrack.trackNewAppEvent("app_start", mutableMapOf("from" to from, "appName" to pkgName))
        return AppUtil.openApp(ctx, pkgName, channel)
    }

    /**
     * Does nothing when pkg is null. When jumpParams is non-blank and PluginManager.openVod
     * returns true, the launch is tracked here. Otherwise it falls back to the TransparentActivity
     * path, which records its own app_start event.
     */
    fun openApp(ctx: Context = App.instance, appData: AppData, from: String = "") {
        val pkg = appData.pkg ?: return
        val jumpParams = appData.jumpParams
        if (!jumpParams.isNullOrBlank() && PluginManager.openVod(pkgName = pkg, param = jumpParams, from = from)) {
            AppTrack.trackLaunch(pkgName = pkg)
            TeaTrack.trackNewAppEvent("app_start", mutableMapOf("from" to from, "appName" to pkg))
        } else {
            openApp(ctx, pkg, from)
        }
    }

    /**
     * Only NameNotFoundException is caught; in that case null is returned, which means the package
     * is not installed.
     */
    fun getPkgInfo(ctx: Context, pkgName: String): PackageInfo? {
        var pkgInfo: PackageInfo? = null
        try {
            pkgInfo = ctx.packageManager.getPackageInfo(pkgName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            //app not installed
        }
        return pkgInfo
    }

    /**
     * Equality and hashing use pkgName only, so name, icon and index are ignored by list contains
     * and remove. The index field is the fallback sort key in loadAllApps.
     */
    data class AppInfo(var name: String, var pkgName: String, var versionCode: Int, var versionName: String, var icon: Drawable? = null, var isAuto: Boolean = false, var isSys: Boolean = false, var isMoving: Boolean = false, var index: Int = 0) {
        override fun equals(other: Any?): Boolean {
            return this.pkgName == (other as? AppInfo)?.pkgName
        }

        override fun hashCode(): Int {
            return pkgName.hashCode()
        }
    }
}
