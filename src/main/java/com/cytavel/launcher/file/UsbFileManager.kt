/*
 * Finds mounted removable storage, scans its folders into typed lists, and opens chosen entries in
 * other apps through VIEW intents. Mount state comes from a volume helper and from hidden
 * StorageManager and VolumeInfo methods reached by reflection, and reloadMountedVolumes also
 * rewrites the shared usb_path. Scanning appends to the public lists held by this object, so
 * callers run clearFile before a fresh scan or entries pile up. An entry's numeric type picks the
 * launch route in operationFileItem. Each launch builds its Uri through getUri, and openFile also
 * looks up a MIME type in the extension table near the end.
 */
package com.cytavel.launcher.file

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import android.util.Log
import androidx.core.content.FileProvider
import com.elvishew.xlog.XLog
import com.cytavel.launcher.App
import com.cytavel.launcher.anyalytics.tea.TeaTrack
import com.cytavel.launcher.extensions.formatFileSize
import com.cytavel.launcher.extensions.getFileTime
import com.cytavel.launcher.file.usb.MountedStorageVolumeInfo
import com.cytavel.log.Logger
import com.cytavel.pkginstaller.InstallManager
import java.io.File
import java.lang.reflect.Method

object UsbFileManager {
    //文件类型 1 安装包 2 图片 3 视频 4音乐 5 文件夹

    val mApkList = mutableListOf<FileItemData>()
    /**
     * This list, the video and music lists below, and mApkList above are filled only by
     * filterFileType, one category each. It only appends to them, and only clearFile empties them.
     */
    val mPhotoList = mutableListOf<FileItemData>()
    val mVideoList = mutableListOf<FileItemData>()
    val mMusicList = mutableListOf<FileItemData>()
    /**
     * Flat listing of one directory level, built by filterAllFileType when it is given no target
     * list. Folders and untyped files land here too.
     */
    val mAllList = mutableListOf<FileItemData>()
    private val TAG = "UsbFileManager"
    /**
     * Path of the preferred mounted volume, or empty when none is found. reloadMountedVolumes
     * rewrites it on every mount check, and each assignment passes through the logging setter
     * below.
     */
    var usb_path = ""
        set(value) {
            // The log message is built only when the logger allows level 3, so the string is not
            // formatted otherwise.
            if (Logger.isLoggable(3)) {
                val message = "修改了UsbPath = $value"
                XLog.log(3, "TTTUUU: $message")
            }
            field = value
        }
    /**
     * Read by both mount checks. isMountedQuickly trusts a non-empty usb_path without rescanning
     * only when this is true. While it is false, both checks reduce to a plain isMounted call.
     */
    private var hasCallMounted = false

    //快速判断
    fun isMountedQuickly() = (hasCallMounted && usb_path.isNotEmpty()) || isMounted()

    /**
     * The opposite shortcut to isMountedQuickly: once the flag is true, an empty usb_path answers
     * false without a rescan. Otherwise the answer is whatever isMounted finds. Example: flag true
     * with path "" gives false at once, while flag false gives isMounted().
     */
    fun isMountedV2() = (!hasCallMounted || usb_path.isNotEmpty()) && isMounted()

    /**
     * 更新Mounted Volumes，并更新usb_path挂载盘为优先Volume
     */
    fun reloadMountedVolumes(): List<MountedStorageVolumeInfo> {
        // Calls the helper in the usb package, which has the same simple name as this object, so
        // it must be fully qualified here.
        val mountedVolumes = com.cytavel.launcher.file.usb.UsbFileManager.getMountedVolumeInfo(App.getInstance())
        // The preferred volume's path replaces usb_path. With no volumes, or no preferred one, it
        // becomes empty, so a stale path does not survive a rescan.
        usb_path = com.cytavel.launcher.file.usb.UsbFileManager.getPreferredVolume(mountedVolumes)?.path ?: ""
        return mountedVolumes
    }

    //是否有挂载
    fun isMounted(): Boolean {
        // Each call rescans the volumes and resets usb_path as a side effect, so this is not a
        // cheap read.
        return reloadMountedVolumes().isNotEmpty()
    }

    fun isExternalStorageMounted(context: Context): Boolean {
        try {
            val mStorageManager: StorageManager = context.getSystemService(Context.STORAGE_SERVICE) as StorageManager
            // getVolumeList is called by reflection, and each returned volume is probed through
            // its own getPath and isMounted methods. A missing method or a failed cast lands in
            // the catch and yields false.
            val storageVolumeElement = mStorageManager.javaClass.getMethod("getVolumeList").invoke(mStorageManager) as Array<Any>
            var mounted: Boolean
            for (storageVolume in storageVolumeElement) {
                val result = storageVolume.javaClass.getMethod("getPath").invoke(storageVolume) as String
                // Only a volume whose path equals the primary external storage directory is
                // considered. The loop returns true at the first such volume that reports mounted.
                if (isExternalStorage(result)) {
                    mounted = storageVolume.javaClass.getMethod("isMounted").invoke(storageVolume) as Boolean
                    if (mounted) {
                        return true
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    private fun isExternalStorage(path: String): Boolean {
        // Exact string match on the absolute path, so a trailing slash or another alias for the
        // same mount point does not count.
        return Environment.getExternalStorageDirectory().absolutePath == path
    }


    /**
     * 获取已挂载的外置存储路径
     *
     * @param context
     * @return 外置存储路径集合，失败时为 null
     */
    fun getUsbName(context: Context): Set<String>? {
        // LinkedHashSet keeps volumes in the order they are reported and drops a path reported
        // twice.
        val getVolumeplist = LinkedHashSet<String>()
        val mStorageManager = context.getSystemService(Context.STORAGE_SERVICE)
        try {
            val getVolumeInfoplist: Method
            val getVolumeListplist: Method
            val class_volumedisk: Class<*>
            val isMountedReadablePlist: Method
            val getTypeVolumePlist: Method
            val getPathplist: Method
            val localobject: List<*>
            // VolumeInfo and the StorageManager methods below are looked up by name at run time.
            // If any lookup or the getVolumes call fails, the outer catch returns null rather than
            // an empty set.
            class_volumedisk = Class.forName("android.os.storage.VolumeInfo")
            getVolumeInfoplist = StorageManager::class.java.getMethod("getBestVolumeDescription", class_volumedisk)
            getVolumeListplist = StorageManager::class.java.getMethod("getVolumes")
            isMountedReadablePlist = class_volumedisk.getMethod("isMountedReadable")
            getTypeVolumePlist = class_volumedisk.getMethod("getType")
            getPathplist = class_volumedisk.getMethod("getPath")
            localobject = getVolumeListplist.invoke(mStorageManager) as List<*>
            // A failure while walking the list returns the paths gathered so far. Callers can
            // therefore get a partial set from here, but null only from the outer catch.
            try {
                for (obj in localobject) {
                    if (obj == null)
                        continue
                    val isMountedReadable: Boolean = isMountedReadablePlist.invoke(obj) as Boolean
                    // A volume counts only if it is mounted readable and its type is 0. Its File
                    // path is then added to the set.
                    if (isMountedReadable) {
                        val myType: Int = getTypeVolumePlist.invoke(obj) as Int
                        if (myType == 0) {
                            val vo_path: String = (getPathplist.invoke(obj) as File).path
                            getVolumeplist.add(vo_path)
                            // getBestVolumeDescription is invoked only to feed this debug log.
                            Log.d("ABC", "-----------path1-----------------" + getVolumeInfoplist.invoke(mStorageManager, obj))
                            Log.d("ABC", "-----------path2 @@@@@-----------------$vo_path")
                        }
                    }
                }
                return getVolumeplist
            } catch (e: Exception) {
                e.printStackTrace()
                return getVolumeplist
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }

    }

    /**
     * Returns true only for two fixed pairs of Build.BRAND and Build.MODEL. Any other device gives
     * false.
     */
    private fun deviceLetvModule(): Boolean {
        return if ("Letv" == Build.BRAND && "Letv U4" == Build.MODEL) {
            true
        } else "TencentBox" == Build.BRAND && "A4111".equals(Build.MODEL)
    }

    /**
     * Empties all five lists. Run it before rescanning, because both filter methods only append.
     */
    fun clearFile() {
        mApkList.clear()
        mPhotoList.clear()
        mVideoList.clear()
        mMusicList.clear()
        mAllList.clear()
    }

    /**
     * Lists one directory level without recursing. Unreadable and hidden entries are skipped, and
     * each remaining entry goes to listData when given, else to mAllList. A null from listFiles,
     * as for a missing path or a plain file, adds nothing.
     */
    fun filterAllFileType(filePath: String, listData: MutableList<FileItemData>? = null) {
        File(filePath).listFiles()?.forEach {
            if (!it.canRead()) return@forEach

            if (it.isHidden) return@forEach

            val data = FileItemData(
                 title = it.name,
                 path = it.absolutePath,
                 modifyTime = it.getFileTime(),
                 size = it.formatFileSize()
            )
            // Folders get type 5 and files get 1 to 4 by extension. A file matching none of the
            // checks keeps whatever default type FileItemData gives it.
            if (it.isDirectory) {
                data.type = 5
            } else {
                val fileName = it.name
                // Takes the text after the final dot: "clip.final.MP4" gives "MP4", which matches
                // video once lowercased. "README" has no dot, so the whole name is tested and
                // matches nothing.
                val extension = fileName.split(".").last()
                if (isApk(extension)) {
                    data.type = 1
                } else if (isPhoto(extension)) {
                    data.type = 2
                } else if (isVideo(extension)) {
                    data.type = 3
                } else if (isMusic(extension)) {
                    data.type = 4
                }
            }
            if (listData == null) {
                mAllList.add(data)
            } else {
                listData.add(data)
            }

        }
    }

    /**
     * Walks the whole tree below filePath depth first, skipping hidden files and hidden folders
     * with their contents. Each file is sorted into one of the four category lists, while files of
     * other extensions are dropped and folders themselves are not listed. Nothing is cleared here,
     * so a second call without clearFile adds every file again.
     */
    fun filterFileType(filePath: String) {
        File(filePath).listFiles()?.forEach {
            if (it.isHidden) return@forEach
            if (it.isDirectory) {
                filterFileType(it.path)
            } else {
                val fileName = it.name
                val extension = fileName.split(".").last()

                val data = FileItemData(
                     title = it.name,
                     path = it.absolutePath,
                     modifyTime = it.getFileTime(),
                     size = it.formatFileSize()
                )

                // The checks run in this order and stop at the first match, so each file joins at
                // most one list.
                if (isApk(extension)) {
                    data.type = 1
                    mApkList.add(data)
                } else if (isPhoto(extension)) {
                    data.type = 2
                    mPhotoList.add(data)
                } else if (isVideo(extension)) {
                    data.type = 3
                    mVideoList.add(data)
                } else if (isMusic(extension)) {
                    data.type = 4
                    mMusicList.add(data)
                }
            }
        }
    }

    /**
     * This check and the three below take the bare extension without its dot, lowercase it and
     * compare it against a fixed set. A null input gives false.
     */
    private fun isApk(paramString: String?): Boolean {
        if (paramString == null) {
            return false
        }
        val str = paramString.lowercase()
        return when {
            str == "apk" -> true
            else -> false
        }
    }

    private fun isVideo(paramString: String?): Boolean {
        if (paramString == null) {
            return false
        }
        val str = paramString.lowercase()
        return when {
            str == "mpeg" || str == "mp4" || str == "mov" || str == "m4v" -> true
            str == "3gp" || str == "3gpp" || str == "3g2" || str == "3gpp2" -> true
            str == "avi" || str == "divx" || str == "divx" -> true
            str == "asf" || str == "flv" || str == "mkv" -> true
            str == "mpg" || str == "rmvb" || str == "rm" || str == "vob" || str == "f4v" -> true
            str == "swf" -> true
            else -> false
        }
    }

    fun isPhoto(paramString: String?): Boolean {
        if (paramString == null) {
            return false
        }
        val str = paramString.lowercase()
        return when {
            str == "jpg" || str == "jpeg" || str == "gif" -> true
            str == "png" || str == "bmp" || str == "wbmp" -> true
            else -> false
        }
    }

    private fun isMusic(paramString: String?): Boolean {
        if (paramString == null) {
            return false
        }
        val str = paramString.lowercase()
        return when {
            str == "mp3" || str == "m4a" || str == "wav" || str == "amr" || str == "awb" -> true
            str == "aac" || str == "flac" -> true
            str == "mid" || str == "midi" || str == "xmf" || str == "rtttl" || str == "rtx" || str == "ota" -> true
            str == "wma" || str == "ra" || str == "mka" -> true
            str == "m3u" || str == "pls" -> true
            else -> false
        }
    }


    /**
     * 操作文件
     * 0 按类型打开 1 安装包 2 图片 3 视频 4音乐
     */
    fun operationFileItem(ctx: Context, itemData: FileItemData): Boolean {
        // Returns whether a viewer was started. Type 0 goes through openFile and its MIME table,
        // and 2 to 4 use fixed wildcard types. Type 5 (folder) and unknown types return false.
        val file = File(itemData.path)
        return when (itemData.type) {
            0 -> {
                openFile(ctx, file)
            }
            1 -> {
                // The install starts with the application instance rather than ctx. This branch
                // returns false whatever the install does.
                InstallManager.installApp(App.getInstance(), file)
                // The install event is tracked only when the entry has a non-empty title, which is
                // then sent as appName.
                if (!itemData.title.isNullOrEmpty()) {
                    val map = mutableMapOf(
                        "from" to "u盘安装",
                        "appName" to itemData.title!!
                    )
                    TeaTrack.trackNewAppEvent("app_install", map)
                }
                false
            }
            2 -> {
                playImage(ctx, file)
            }
            3 -> {
                playVideo(ctx, file)
            }
            4 -> {
                playMusic(ctx, file)
            }
            else -> false
        }
    }

    fun openFile(paramContext: Context, paramFile: File): Boolean {
        // A missing file returns false before any intent is built.
        if (!paramFile.exists()) {
            return false
        }
        val localIntent = Intent()
        localIntent.action = "android.intent.action.VIEW"
        localIntent.addCategory("android.intent.category.DEFAULT")
        localIntent.addFlags(1)
        localIntent.addFlags(268435456)
        val arrayOfString = getMIMEType(paramFile.absolutePath).toString()
        // getUri runs before the try block, so an exception it throws is not turned into false
        // here.
        localIntent.setDataAndType(getUri(paramContext, paramFile), arrayOfString)
        Log.e("ABC", "str = $arrayOfString")
        // If startActivity throws, for example because no activity handles the type, the method
        // returns false instead of propagating.
        return try {
            paramContext.startActivity(localIntent)
            true
        } catch (localException: Exception) {
            false
        }

    }

    private fun playVideo(paramContext: Context, paramFile: File?): Boolean {
        val intent = Intent("android.intent.action.VIEW")
        var result = true
        try {
            // Uri creation and the launch share one try, so a failure in either is printed and
            // reported as false.
            intent.setDataAndType(getUri(paramContext, paramFile), "video/*")
            intent.addCategory("android.intent.category.DEFAULT")
            intent.addFlags(1)
            intent.addFlags(268435456)
            paramContext.startActivity(intent)
        } catch (localException: Exception) {
            localException.printStackTrace()
            result = false
        }

        return result
    }

    fun playMusic(paramContext: Context, paramFile: File?): Boolean {
        return try {
            val localIntent = Intent()
            localIntent.action = "android.intent.action.VIEW"
            localIntent.addCategory("android.intent.category.DEFAULT")
            localIntent.setDataAndType(getUri(paramContext, paramFile), "audio/*")
            localIntent.addFlags(1)
            localIntent.addFlags(268435456)
            paramContext.startActivity(localIntent)
            true
        } catch (localException1: Exception) {
            playVideo(paramContext, paramFile)
        }

    }

    fun playImage(paramContext: Context, paramFile: File?): Boolean {
        try {
            val localIntent = Intent()
            localIntent.action = "android.intent.action.VIEW"
            localIntent.addCategory("android.intent.category.DEFAULT")
            localIntent.setDataAndType(getUri(paramContext, paramFile), "image/*")
            localIntent.addFlags(1)
            localIntent.addFlags(268435456)
            // Unlike the other launchers, this one checks for a matching default activity first.
            // With none, it returns false without calling startActivity.
            val appList = paramContext.packageManager.queryIntentActivities(localIntent, PackageManager.MATCH_DEFAULT_ONLY)
            if ((appList != null) && (appList.isNotEmpty())) {
                paramContext.startActivity(localIntent)
                return true
            }
        } catch (localException: Exception) {

        }
        // Reached when no activity matches or when an exception was swallowed silently.
        return false
    }

    fun getMIMEType(paramString: String): String {
        var str2 = "*/*"
        val i = paramString.lastIndexOf(".")
        if (i < 0) {
            return str2
        }
        val str1 = paramString.substring(i, paramString.length).lowercase()
        if ("" == str1) {
            return str2
        }
        // The scan does not stop at a match, so if two rows shared an extension, the later row
        // would win.
        for (j in mimeMapTable.indices) {
            if (str1 == mimeMapTable[j][0]) {
                str2 = mimeMapTable[j][1]
            }
        }
        return str2
    }

    /**
     * Rows used by the table below: extension with its leading dot, then MIME type. The table
     * keeps these array references from initialisation. Assigning a new array to one of these vars
     * leaves lookups unchanged, while changing an element of an existing array does change them.
     */
    var arrayOfString1 = arrayOf(".3gp", "video/3gpp")
    var arrayOfString2 = arrayOf(".apk", "application/vnd.android.package-archive")
    var arrayOfString3 = arrayOf(".bin", "application/octet-stream")
    var arrayOfString4 = arrayOf(".bmp", "image/bmp")
    var arrayOfString5 = arrayOf(".docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document")
    var arrayOfString6 = arrayOf(".xls", "application/vnd.ms-excel")
    var arrayOfString7 = arrayOf(".exe", "application/x-msdownload")
    var arrayOfString8 = arrayOf(".gif", "image/gif")
    var arrayOfString9 = arrayOf(".gtar", "application/x-gtar")
    var arrayOfString10 = arrayOf(".gz", "application/x-gzip")
    var arrayOfString11 = arrayOf(".htm", "text/html")
    var arrayOfString12 = arrayOf(".html", "text/html")
    var arrayOfString13 = arrayOf(".jar", "application/java-archive")
    var arrayOfString14 = arrayOf(".jpeg", "image/jpeg")
    var arrayOfString15 = arrayOf(".jpg", "image/jpeg")
    var arrayOfString16 = arrayOf(".js", "application/x-javascript")
    var arrayOfString17 = arrayOf(".log", "text/plain")
    var arrayOfString18 = arrayOf(".m3u", "audio/x-mpegurl")
    var arrayOfString19 = arrayOf(".m4a", "audio/mp4a-latm")
    var arrayOfString20 = arrayOf(".m4b", "audio/mp4a-latm")
    var arrayOfString21 = arrayOf(".m4u", "video/vnd.mpegurl")
    var arrayOfString22 = arrayOf(".m4v", "video/x-m4v")
    var arrayOfString23 = arrayOf(".mp2", "audio/x-mpeg")
    var arrayOfString24 = arrayOf(".mp3", "audio/x-mpeg")
    var arrayOfString25 = arrayOf(".mp4", "video/mp4")
    var arrayOfString26 = arrayOf(".mpc", "application/vnd.mpohun.certificate")
    var arrayOfString27 = arrayOf(".mpe", "video/mpeg")
    var arrayOfString28 = arrayOf(".mpeg", "video/mpeg")
    var arrayOfString29 = arrayOf(".mpg", "video/mpeg")
    var arrayOfString30 = arrayOf(".mpg4", "video/mp4")
    var arrayOfString31 = arrayOf(".mpga", "audio/mpeg")
    var arrayOfString32 = arrayOf(".msg", "application/vnd.ms-outlook")
    var arrayOfString33 = arrayOf(".ogg", "audio/ogg")
    var arrayOfString34 = arrayOf(".pdf", "application/pdf")
    var arrayOfString35 = arrayOf(".pps", "application/vnd.ms-powerpoint")
    var arrayOfString36 = arrayOf(".pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation")
    var arrayOfString37 = arrayOf(".prop", "text/plain")
    var arrayOfString38 = arrayOf(".rc", "text/plain")
    var arrayOfString39 = arrayOf(".rmvb", "audio/x-pn-realaudio")
    var arrayOfString40 = arrayOf(".rtf", "application/rtf")
    var arrayOfString41 = arrayOf(".sh", "text/plain")
    var arrayOfString42 = arrayOf(".txt", "text/plain")
    var arrayOfString43 = arrayOf(".wav", "audio/x-wav")
    var arrayOfString44 = arrayOf(".wmv", "audio/x-ms-wmv")
    var arrayOfString45 = arrayOf(".wps", "application/vnd.ms-works")
    var arrayOfString46 = arrayOf(".xml", "text/plain")
    var arrayOfString47 = arrayOf(".z", "application/x-compress")
    var arrayOfString48 = arrayOf("", "*/*")
    /**
     * Searched linearly by getMIMEType on the first element of each pair. Order matters only if a
     * key appears twice.
     */
    private val mimeMapTable = arrayOf(
        arrayOfString1, arrayOfString2, arrayOf(".asf", "video/x-ms-asf"), arrayOf(".avi", "video/x-msvideo"),
        arrayOfString3, arrayOfString4, arrayOf(".c", "text/plain"), arrayOf(".class", "application/octet-stream"),
        arrayOf(".conf", "text/plain"), arrayOf(".cpp", "text/plain"), arrayOf(".doc", "application/msword"),
        arrayOfString5, arrayOfString6,
        arrayOf(".xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"),
        arrayOfString7, arrayOfString8, arrayOfString9, arrayOfString10, arrayOf(".h", "text/plain"),
        arrayOfString11, arrayOfString12, arrayOfString13, arrayOf(".java", "text/plain"),
        arrayOfString14, arrayOfString15, arrayOfString16, arrayOfString17, arrayOfString18, arrayOfString19,
        arrayOfString20, arrayOf(".m4p", "audio/mp4a-latm"), arrayOfString21, arrayOfString22,
        arrayOf(".mov", "video/quicktime"), arrayOfString23, arrayOfString24, arrayOfString25, arrayOfString26,
        arrayOfString27, arrayOfString28, arrayOfString29, arrayOfString30, arrayOfString31, arrayOfString32,
        arrayOfString33, arrayOfString34, arrayOf(".png", "image/png"), arrayOfString35,
        arrayOf(".ppt", "application/vnd.ms-powerpoint"), arrayOfString36, arrayOfString37, arrayOfString38,
        arrayOfString39, arrayOfString40, arrayOfString41, arrayOf(".tar", "application/x-tar"),
        arrayOf(".tgz", "application/x-compressed"), arrayOfString42, arrayOfString43,
        arrayOf(".wma", "audio/x-ms-wma"), arrayOfString44, arrayOfString45, arrayOfString46, arrayOfString47,
        arrayOf(".zip", "application/x-zip-compressed"), arrayOfString48
    )

    private fun getUri(paramContext: Context, paramFile: File?): Uri? {
        var uri: Uri? = null
        if (paramFile != null) {
            // Below API 24, or when the app targets below it, a plain file Uri is used. Otherwise
            // FileProvider builds a content Uri, which requires the file to lie under a path
            // configured for that provider. A null file gives a null Uri.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                uri = Uri.fromFile(paramFile)
            } else if (paramContext.applicationInfo.targetSdkVersion < Build.VERSION_CODES.N) {
                uri = Uri.fromFile(paramFile)
            } else {
                uri = FileProvider.getUriForFile(paramContext, getFileProviderAuthority(paramContext), paramFile)
            }
        }
        return uri

    }

    private fun getFileProviderAuthority(paramContext: Context): String {
        return try {
            // This looks up a provider registered under the androidx FileProvider class
            // name. If none exists, the authority falls back to packageName + ".provider", which
            // must match the manifest for getUriForFile to work.
            val str: String = paramContext.packageManager.getProviderInfo(ComponentName(paramContext.packageName, "androidx.core.content.FileProvider"), 65536).authority
            str
        } catch (localException: Exception) {
            localException.printStackTrace()
            paramContext.packageName + ".provider"
        }

    }
}
