/*
 * Scans a directory tree into in-memory lists grouped by file suffix, and opens a chosen entry
 * with a view intent or hands it to an installer. load clears the lists and then fills them in two
 * passes. filterSpecifiedFiles walks the whole tree and sorts the files it finds into the apk,
 * photo, video and music lists. filterChildren adds only the direct children of the root,
 * directories included, to the all list. All state lives in this singleton object, and the getters
 * return the live lists, so removals through the remove methods change what every holder of a list
 * sees. openFileItem dispatches on the same numeric type codes that toFileItemData assigns.
 */
package com.cytavel.launcher.file.usb

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.util.Log
import androidx.core.content.FileProvider
import com.elvishew.xlog.XLog
import com.cytavel.launcher.App
import com.cytavel.launcher.anyalytics.tea.TeaTrack
import com.cytavel.launcher.extensions.formatFileSize
import com.cytavel.launcher.extensions.getFileTime
import com.cytavel.launcher.file.FileItemData
import com.cytavel.launcher.file.UsbFileManager
import com.cytavel.log.Logger
import com.cytavel.pkginstaller.InstallManager
import java.io.File
import java.util.Locale

object UsbFileProvider {

    private const val TAG = "UsbFileProvider"
    /**
     * mVerifyKey and mPath remember the arguments of the last rescan, so load can skip a repeated
     * call with the same key and path.
     */
    private var mVerifyKey = ""
    private var mPath = ""
    /**
     * These lists are only appended to by the scans and emptied by clear. The getters hand out
     * these same instances rather than copies.
     */
    private val mApkList = mutableListOf<FileItemData>()
    private val mPhotoList = mutableListOf<FileItemData>()
    private val mVideoList = mutableListOf<FileItemData>()
    private val mMusicList = mutableListOf<FileItemData>()
    private val mAllList = mutableListOf<FileItemData>()

    fun getApks() = mApkList

    fun getPhotos() = mPhotoList

    fun getMusics() = mMusicList

    fun getVideos() = mVideoList

    fun getAll() = mAllList

    /**
     * An out-of-range position is ignored instead of throwing. For example, removeApkItem(5) on a
     * three-item list changes nothing.
     */
    fun removeApkItem(position: Int) {
        if (position in mApkList.indices) {
            mApkList.removeAt(position)
        }
    }

    fun removePhotoItem(position: Int) {
        if (position in mPhotoList.indices) {
            mPhotoList.removeAt(position)
        }
    }

    fun removeVideoItem(position: Int) {
        if (position in mVideoList.indices) {
            mVideoList.removeAt(position)
        }
    }

    fun removeMusicItem(position: Int) {
        if (position in mMusicList.indices) {
            mMusicList.removeAt(position)
        }
    }

    fun removeAllItem(position: Int) {
        if (position in mAllList.indices) {
            mAllList.removeAt(position)
        }
    }

    fun load(path: String, verifyKey: String = "") {
        // A rescan is skipped only when the key is non-empty and both key and path equal the
        // previous call. An empty key therefore always rescans. For example, load("/a","k") twice
        // scans once, while a following load("/b","k") scans again.
        if (verifyKey.isNotEmpty() && verifyKey == mVerifyKey && mPath == path) {
            if (Logger.isLoggable(Log.DEBUG)) {
                val msg = "verify key is same, do not filter."
                XLog.log(Log.DEBUG, if (TAG.isNotBlank()) "$TAG: $msg" else msg)
            }
        } else {
            mVerifyKey = verifyKey
            mPath = path
            // The scans only append, so clear has to run first. Without it, a rescan would
            // duplicate every entry.
            clear()
            filterSpecifiedFiles(path)
            filterChildren(path)
        }
    }

    fun filterSpecifiedFiles(filePath: String) {

        if (Logger.isLoggable(Log.VERBOSE)) {
            val msg = "---- filterSpecifiedFiles($filePath) invoke --- "
            XLog.log(Log.VERBOSE, if (TAG.isNotBlank()) "$TAG: $msg" else msg)
        }
        val file = File(filePath)
        // A missing or unreadable root adds nothing, so after load's clear the lists stay empty.
        if (file.exists() && file.canRead()) {
            // listFiles returns null for a non-directory or on an I/O error. In that case no
            // entries are added.
            val files = file.listFiles()
            if (files != null) {
                if (Logger.isLoggable(Log.VERBOSE)) {
                    val msg = "filterSpecifiedFiles -> $file has ${files.size} child files. "
                    XLog.log(Log.VERBOSE, if (TAG.isNotBlank()) "$TAG: $msg" else msg)
                }
                val fileSupport = files
                    .filter { it.canRead() && !it.isHidden }
                if (Logger.isLoggable(Log.VERBOSE)) {
                    val msg = "filterSpecifiedFiles -> $file has ${fileSupport.size} child files after filter. "
                    XLog.log(Log.VERBOSE, if (TAG.isNotBlank()) "$TAG: $msg" else msg)
                }
                for (itemFile in fileSupport) {
                    if (Logger.isLoggable(Log.VERBOSE)) {
                        val msg = "filterSpecifiedFiles -> $itemFile"
                        XLog.log(Log.VERBOSE, if (TAG.isNotBlank()) "$TAG: $msg" else msg)
                    }
                    if (itemFile.isDirectory) {
                        if (Logger.isLoggable(Log.VERBOSE)) {
                            val msg = "filterSpecifiedFiles -> $itemFile -> is directory, recursively"
                            XLog.log(Log.VERBOSE, if (TAG.isNotBlank()) "$TAG: $msg" else msg)
                        }
                        // The recursion has no depth limit, and files from every subdirectory land
                        // in the same flat lists.
                        filterSpecifiedFiles(itemFile.path)
                    } else {
                        // The entry's type comes from its suffix alone. A file matching none of
                        // the suffix lists keeps FileItemData's default type and falls through the
                        // when below without being stored.
                        val fileItem = itemFile.toFileItemData(true)
                        if (Logger.isLoggable(Log.VERBOSE)) {
                            val msg = "filterSpecifiedFiles -> $itemFile -> type is ${fileItem.type}"
                            XLog.log(Log.VERBOSE, if (TAG.isNotBlank()) "$TAG: $msg" else msg)
                        }
                        // 1 apk, 2 photo, 3 video, 4 music
                        when (fileItem.type) {
                            1 -> mApkList.add(fileItem)
                            2 -> mPhotoList.add(fileItem)
                            3 -> mVideoList.add(fileItem)
                            4 -> mMusicList.add(fileItem)
                        }
                    }
                }
            }
            if (Logger.isLoggable(Log.VERBOSE)) {
                val msg = "---- filterSpecifiedFiles($filePath) complete --- "
                XLog.log(Log.VERBOSE, if (TAG.isNotBlank()) "$TAG: $msg" else msg)
            }
        } else {
            if (Logger.isLoggable(Log.VERBOSE)) {
                val msg = "filterSpecifiedFiles -> $file not exists or cant read. "
                XLog.log(Log.VERBOSE, if (TAG.isNotBlank()) "$TAG: $msg" else msg)
            }
        }
    }

    /**
     * Only the immediate children are added, with no recursion. Directories get type 5. With a
     * null destination the entries go to mAllList, otherwise only to the given list.
     */
    fun filterChildren(filePath: String, destination: MutableList<FileItemData>? = null) {
        val file = File(filePath)
        if (file.exists() && file.canRead()) {
            val files = file.listFiles()
            files?.filter {
                it.canRead() && !it.isHidden
            }?.forEach {
                if (destination == null) {
                    mAllList.add(it.toFileItemData())
                } else {
                    destination.add(it.toFileItemData())
                }
            }
        }
    }

    /**
     * Returns true only when a viewer activity was started. An apk (type 1) is passed to
     * InstallManager and still returns false. Directories (type 5) and unknown types also return
     * false.
     */
    fun openFileItem(ctx: Context, itemData: FileItemData): Boolean {
        val file = File(itemData.path)
        return when (itemData.type) {
            0 -> openFile(ctx, file)
            2 -> playImage(ctx, file)
            3 -> playVideo(ctx, file)
            4 -> playMusic(ctx, file)
            1 -> {
                InstallManager.installApp(App.getInstance(), file)
                // The install event is tracked only for a non-empty title, which makes the title!!
                // below non-null.
                if (!TextUtils.isEmpty(itemData.title)) {
                    val params = mutableMapOf<String, Any?>("from" to "文件页面", "appName" to itemData.title!!)
                    TeaTrack.trackNewAppEvent("app_install", params)
                }
                false
            }
            else -> false
        }
    }

    fun clear() {
        this.mApkList.clear()
        this.mPhotoList.clear()
        this.mVideoList.clear()
        this.mMusicList.clear()
        this.mAllList.clear()
    }

    /**
     * When dontCheckDir is false, a directory becomes type 5 before any suffix test. Otherwise the
     * suffix is the text after the last dot, and a dotless name uses the whole name. For example,
     * "IMG.JPG" gives "JPG", which matches in isPhoto after lowercasing, so the type is 2.
     */
    private fun File.toFileItemData(dontCheckDir: Boolean = false): FileItemData {
        val fileItemData = FileItemData(
            title = name,
            path = absolutePath,
            modifyTime = this.getFileTime(),
            size = this.formatFileSize()
        )
        if (!dontCheckDir && isDirectory) {
            // directory
            fileItemData.type = 5
        } else {
            val fileSuffix = name.split(".").last()
            if (isApk(fileSuffix)) {
                fileItemData.type = 1
            } else if (isPhoto(fileSuffix)) {
                fileItemData.type = 2
            } else if (isVideo(fileSuffix)) {
                fileItemData.type = 3
            } else if (isMusic(fileSuffix)) {
                fileItemData.type = 4
            }
        }
        return fileItemData
    }

    /**
     * Lowercases with the default locale. A null suffix yields false because null never equals
     * "apk".
     */
    fun isApk(suffix: String?) = suffix?.lowercase(Locale.getDefault()) == "apk"

    fun isVideo(suffix: String?): Boolean {
        if (suffix.isNullOrEmpty()) {
            return false
        }

        // The format list is rebuilt on every call and matched against the lowercased suffix, so
        // "MKV" and "mkv" both count as video.
        val videoFormats = listOf(
            "mpeg",
            "mp4",
            "avi",
            "mov",
            "m4v",
            "flv",
            "mkv",
            "mpg",
            "rmvb",
            "3gp",
            "3gpp",
            "3gpp2",
            "3g2",
            "divx",
            "rm",
            "vob",
            "asf", "f4v", "swf"
        )
        return videoFormats.contains(suffix.lowercase(Locale.getDefault()))
    }

    /**
     * Follows the same rule as isVideo: null or empty returns false, and any other suffix is
     * lowercased before the lookup.
     */
    fun isPhoto(suffix: String?): Boolean {
        if (suffix.isNullOrEmpty()) {
            return false
        }

        val photoFormats = listOf(
            "jpg",
            "jpeg",
            "gif",
            "png",
            "bmp",
            "wbmp"
        )
        return photoFormats.contains(suffix.lowercase(Locale.getDefault()))
    }

    /**
     * Follows the same rule again, over audio, MIDI and playlist suffixes.
     */
    fun isMusic(suffix: String?): Boolean {
        if (suffix.isNullOrEmpty()) {
            return false
        }

        val musicFormats = listOf(
            "mp3",
            "m4a",
            "wav",
            "amr",
            "awb",
            "aac",
            "flac",
            // MIDI
            "mid",
            "midi",
            "xmf",
            "rtttl",
            "rtx",
            "ota",
            "wma",
            "ra",
            "mka",
            "m3u",
            "pls"
        )
        return musicFormats.contains(suffix.lowercase(Locale.getDefault()))
    }

    /**
     * Any exception from building the URI or from startActivity, such as having no matching
     * activity, turns the result into false.
     */
    fun playVideo(paramContext: Context, paramFile: File?): Boolean {
        val videoIntent = Intent(Intent.ACTION_VIEW)
        var result = true
        try {
            videoIntent.setDataAndType(getUri(paramContext, paramFile), "video/*")
            videoIntent.addCategory(Intent.CATEGORY_DEFAULT)
            videoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            videoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            paramContext.startActivity(videoIntent)
        } catch (e: Exception) {
            e.printStackTrace()
            result = false
        }
        return result
    }

    fun playMusic(paramContext: Context, paramFile: File?): Boolean {
        var result = true
        try {
            val localIntent = Intent()
            localIntent.action = "android.intent.action.VIEW"
            localIntent.addCategory("android.intent.category.DEFAULT")
            localIntent.setDataAndType(getUri(paramContext, paramFile), "audio/*")
            localIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            paramContext.startActivity(localIntent)
        } catch (e: Exception) {
            // When no audio activity can be started, the same file is retried as video, and that
            // attempt's outcome becomes the result.
            result = playVideo(paramContext, paramFile)
        }
        return result
    }

    fun playImage(paramContext: Context, paramFile: File?): Boolean {
        var result = false
        try {
            val localIntent = Intent()
            localIntent.action = "android.intent.action.VIEW"
            localIntent.addCategory("android.intent.category.DEFAULT")
            localIntent.setDataAndType(getUri(paramContext, paramFile), "image/*")
            localIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Unlike the video and music paths, this one checks that an activity can handle the
            // intent before launching it. Without a handler it returns false instead of throwing,
            // and any exception is swallowed with a false result.
            val list = paramContext.packageManager.queryIntentActivities(
                localIntent,
                PackageManager.MATCH_DEFAULT_ONLY
            )
            if (!list.isNullOrEmpty()) {
                paramContext.startActivity(localIntent)
                result = true
            }
        } catch (e: Exception) {
        }
        return result
    }

    fun openFile(paramContext: Context, paramFile: File): Boolean {
        // A missing file returns false before any intent is built.
        if (!paramFile.exists()) return false
        val intent = Intent()
        intent.action = "android.intent.action.VIEW"
        intent.addCategory("android.intent.category.DEFAULT")
        // 设置intent的data和Type属性。
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The MIME type comes from UsbFileManager based on the path, so which apps are offered
        // depends on its mapping.
        val str = UsbFileManager.getMIMEType(paramFile.absolutePath)
        intent.setDataAndType(getUri(paramContext, paramFile), str)
        Log.e("ABC","str = $str")
        // Only the launch itself is guarded: if no activity accepts the intent, the method returns
        // false.
        return try {
            paramContext.startActivity(intent)
            true
        } catch (e: java.lang.Exception) {
            false
        }
    }

    private fun getUri(paramContext: Context, paramFile: File?): Uri? {
        var uri: Uri? = null
        // A null file yields a null URI, so the intent carries a MIME type but no data.
        if (paramFile == null) return null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && paramContext.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.N) uri =
            FileProvider.getUriForFile(paramContext, getFileProviderAuthority(paramContext), paramFile) else uri =
            Uri.fromFile(paramFile)
        return uri
    }

    /**
     * Reads the authority of the androidx FileProvider declared in this package's manifest. If the
     * lookup throws, it falls back to the package name plus ".provider", which works only if the
     * manifest uses that authority.
     */
    private fun getFileProviderAuthority(paramContext: Context): String {
        return try {
            paramContext.packageManager.getProviderInfo(
                ComponentName(
                    paramContext.packageName,
                    "androidx.core.content.FileProvider"
                ), PackageManager.MATCH_DEFAULT_ONLY
            ).authority
        } catch (e: Exception) {
            e.printStackTrace()
            paramContext.packageName + ".provider"
        }
    }

}
