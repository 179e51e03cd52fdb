/*
 * Finds leftover files that apps left on shared storage and deletes them on request. The
 * constructor records the external storage root only when both read and write storage permissions
 * are granted, and relative leftover paths are resolved against that root. scan merges the bundled
 * asset rules with remoteConfigs by package name and keeps the paths that exist. Each package with
 * at least one hit becomes an AppRubbish point whose size comes from calFileSize. handleCleanPoint
 * later takes such a point, recursively deletes its files on the IO dispatcher and moves its
 * status from cleaning to cleaned.
 */
package com.cytavel.system.cleaner

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Environment
import android.util.Log
import androidx.core.app.ActivityCompat
import java.io.File
import java.io.InputStreamReader
import java.util.Locale
import kotlin.io.deleteRecursively
import kotlin.io.forEachLine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 应用残留清理
 * 只会清理部分类型的残留
 */
class AppRubbishCleaner(private val context: Context, private val remoteConfigs: List<CleanPointCeil.RubbishConfig>) :
    FileCleaner(context) {
    /**
     * Roots that relative leftover paths are joined to; it is filled only in init and holds at
     * most the external storage path.
     */
    private val possibleRootPath = mutableListOf<String>()
    private val packageManager: PackageManager

    init {
        packageManager = context.applicationContext.packageManager

        // 只有当有这两个存储相关权限的时候才使用
        val externalStorageDirectory =
            if (ActivityCompat.checkSelfPermission(
                    context,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(
                    context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                Environment.getExternalStorageDirectory().absolutePath
            } else {
                ""
            }

        // Without both permissions no root is added, so every relative path later matches no file.
        if (externalStorageDirectory.isNotEmpty()) {
            possibleRootPath.add(externalStorageDirectory)
        }
    }

    override suspend fun scan(parent: CleanPoint): List<CleanPointCeil> {
        return withContext(Dispatchers.IO) {
            val result = mutableListOf<CleanPointCeil>()
            // Local rules are loaded first. A remote rule for a package already present is
            // combined with the local one via plus, and a remote-only package is added as is.
            // Remote rules do not pass the strategy and installed checks that local lines go
            // through.
            val localConfigs = loadLocalConfigs()

            for (config in remoteConfigs) {
                val localConfig = localConfigs[config.packageName]
                if (localConfig != null) {
                    localConfigs[config.packageName] = config.plus(localConfig)
                } else {
                    localConfigs[config.packageName] = config
                }
            }

            for (config in localConfigs.values) {
                val files = getAvailableFiles(config.paths)
                // Packages with no existing file produce no point, so the result lists only
                // leftovers actually present.
                if (files.isEmpty()) {
                    continue
                }

                val rubbish =
                    CleanPointCeil.AppRubbish(
                        parent,
                        name = config.name,
                        packageName = config.packageName,
                        files = files,
                        // A leftover is often a folder, so its size is what it holds.
                        size = files.sumOf { calFileSize(it) }
                    ).apply {
                        this.alias = config.alias
                        // The new point takes the parent's current selection state.
                        setSelected(parent.isSelected, false)
                    }

                result.add(rubbish)
            }

            result
        }
    }

    override suspend fun handleCleanPoint(point: CleanPointCeil) {
        try {
            // Points already cleaned or of another type are left untouched, status included.
            if (point.isCleaned || point !is CleanPointCeil.AppRubbish) {
                return
            }

            point.status = CLEAN_STATUS_CLEANING

            val files = point.files
            if (!files.isNullOrEmpty()) {
                withContext(Dispatchers.IO) {
                    // Each entry may be a folder, so its whole tree is removed, off the caller's
                    // thread.
                    files.forEach { it.deleteRecursively() }
                }
            }

            point.status = CLEAN_STATUS_CLEANED
        } catch (e: Throwable) {
            e.printStackTrace()
            // Any failure puts the point back to scanned instead of leaving it marked as cleaning.
            point.status = CLEAN_STATUS_SCANNED
        }
    }

    /**
     * 加载本地配置
     * cleanup/app_rubbish_path 数据格式(使用竖线"|"分隔)
     * 名称|包名|残留存储路径|备注|残留可清理规则(默认是看的卸载)
     */
    private fun loadLocalConfigs(): MutableMap<String, CleanPointCeil.RubbishConfig> {
        val map = mutableMapOf<String, CleanPointCeil.RubbishConfig>()
        var reader: InputStreamReader? = null
        try{
            reader = context.resources.assets.open("cleanup/app_rubbish_path")
                .reader()

            reader.forEachLine { line ->
                try {
                    // Fields are split on a literal bar and trailing empty fields are dropped, so
                    // "App|com.a|x/cache" yields three fields (name, package, path) with no note
                    // and no strategy.
                    val results = line.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

                    val path = results.getOrNull(2)
                    // A line without a path field is skipped; since the path is field 2, field 1
                    // is sure to exist for the lookup below.
                    if (path == null || path.isEmpty()) {
                        return@forEachLine
                    }

                    val packageName = results[1]
                    if (packageName.isEmpty()) {
                        return@forEachLine
                    }

                    val strategy = kotlin.run {
                        val cleanStrategy = results.getOrNull(4)
                        if (cleanStrategy == null || cleanStrategy.isEmpty()) {
                            return@run RubbishStrategy.UNINSTALL
                        }

                        try {
                            // The fifth field is matched to a RubbishStrategy name after
                            // upper-casing; a missing, empty or unknown value falls back to
                            // UNINSTALL.
                            RubbishStrategy.valueOf(cleanStrategy.uppercase(Locale.getDefault()))
                        } catch (e: Throwable) {
                            return@run RubbishStrategy.UNINSTALL
                        }
                    }

                    if (strategy == RubbishStrategy.DONTCLEAN) {
                        return@forEachLine
                    }

                    // 如果清理策略是卸载的话 则判定安装的情况
                    if (strategy == RubbishStrategy.UNINSTALL) {
                        // Under UNINSTALL, leftovers count only once the package is gone, so the
                        // line of an installed app is skipped.
                        if (isAppInstalled(packageName)) {
                            return@forEachLine
                        }
                    }

                    // Each line carries one path; the name is field 0 and the optional note is
                    // field 3.
                    val config = CleanPointCeil.RubbishConfig(
                        results[0],
                        packageName,
                        listOf(path),
                        results.getOrNull(3)
                    )

                    if (map.contains(config.packageName)) {
                        // Several lines for one package are folded together with plus, so each
                        // package ends up with a single config.
                        map[config.packageName] = config + map[config.packageName]!!
                    } else {
                        map[config.packageName] = config
                    }
                } catch (e: Throwable) {
                    // A line that throws is logged and skipped, and later lines still load.
                    Log.d("CleanProcessor", "AppRubbish  loadLocalConfigs -> 处理：$line 异常")
                }
            }
        } finally {
            try {
                // The reader is closed even when reading fails; a failure to close is only
                // printed.
                reader?.close()
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }

        return map
    }

    private fun getAvailableFiles(fileNames: List<String>): List<File> {
        val availableFiles = mutableListOf<File>()

        fileNames.forEach { fileName ->
            // 绝对路径
            if (fileName.startsWith(File.separatorChar)) {
                val file = File(fileName)
                if (file.exists() && file.length() > 0) {
                    availableFiles.add(file)
                }
            } else {
                possibleRootPath.forEach { root ->
                    val file = File(root.combinePath(fileName))
                    if (file.exists() && file.length() > 0) {
                        availableFiles.add(file)
                    }
                }
            }
        }

        return availableFiles
    }

    /**
     * Single-path form: null means an absolute path matched nothing or there is no root, while an
     * empty list means roots exist but none held the path.
     */
    private fun getAvailableFiles(fileName: String): List<File>? {
        // 绝对路径
        if (fileName.startsWith(File.separatorChar)) {
            val file = File(fileName)
            return if (file.exists() && file.length() > 0) {
                listOf(file)
            } else {
                null
            }
        }

        if (possibleRootPath.isEmpty()) {
            return null
        }

        return possibleRootPath
            .map { File(it.combinePath(fileName)) }
            .filter { it.exists() && it.length() > 0 }
    }

    private fun isAppInstalled(pkgName: String): Boolean {
        return try {
            // An unknown package throws NameNotFoundException, which is read as not installed.
            packageManager.getPackageInfo(pkgName, 0) != null
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}
