/*
 * Manages four size- and count-limited file caches (apk, video, audio, network) under
 * filesDir/cache. initCache must run first: it builds every FileCacheConfigure that the path
 * getters read, then starts an IO coroutine that trims each cache once after a delay. cleanSync
 * deletes matching files oldest-first until the folder is within its byte and file-count limits,
 * while clearAllSync empties one cache folder; both lock on this object, so they never overlap.
 * The clearAllDataCache methods wipe app storage wholesale.
 */
package com.cytavel.tvcore.cache

import android.content.Context
import com.cytavel.tvcore.util.FileUtils
import com.cytavel.tvcore.util.IOUtil
import com.cytavel.tvcore.util.Md5Util
import java.io.File
import java.io.FileFilter
import java.util.Arrays
import java.util.Comparator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

object FileCacheManager {

    private const val CACHE_DIR = "cache"
    private const val APK_CACHE_FILE = "apk"
    private const val VIDEO_CACHE_FILE = "video"
    private const val NETWORK_CACHE_FILE = "network_cache"
    private const val AUDIO_CACHE_FILE = "audio"
    /**
     * Orders files by last-modified time ascending, so sorting puts the oldest first; a null on
     * either side returns -1.
     */
    class LastModifiedComparator : Comparator<File> {
        override fun compare(o1: File?, o2: File?): Int {
            if (null == o1 || null == o2) {
                return -1
            }
            val lastModified1 = o1.lastModified()
            val lastModified2 = o2.lastModified()
            return when {
                lastModified1 < lastModified2 -> {
                    -1
                }
                lastModified1 == lastModified2 -> {
                    0
                }
                else -> {
                    1
                }
            }
        }
    }

    /**
     * Accepts files whose name ends with the configure's fileSuffix; cleanSync only uses it when
     * that suffix is non-blank.
     */
    class FileSuffixFilter(private val fileCacheConfigure: FileCacheConfigure) : FileFilter {
        override fun accept(pathname: File?): Boolean {
            return null != pathname && pathname.name.endsWith(fileCacheConfigure.fileSuffix!!)
        }
    }

    /**
     * The four configures are set only by initCache; reading one before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mApkFileCacheConfigure: FileCacheConfigure

    private lateinit var mVideoCacheConfigure: FileCacheConfigure

    private lateinit var mAudioFileCacheConfigure: FileCacheConfigure

    private lateinit var mNetworkCacheConfigure: FileCacheConfigure

    /**
     * Returns an empty string for a null fileInfo, otherwise whatever saveTargetFileName gives for
     * its label.
     */
    fun getSaveApkTargetFile(fileInfo: IFileInfo?): String {
        return if (null == fileInfo) {
            ""
        } else mApkFileCacheConfigure.saveTargetFileName(fileInfo.label)
    }

    fun getSaveVideoTargetFile(fileInfo: IFileInfo?): String {
        return if (null == fileInfo) {
            ""
        } else mVideoCacheConfigure.saveTargetFileName(fileInfo.label)
    }

    fun getSaveAudioTargetFile(fileInfo: IFileInfo?): String {
        return if (null == fileInfo) {
            ""
        } else mAudioFileCacheConfigure.saveTargetFileName(fileInfo.label)
    }
    /**
     * Hashes the name with Md5Util so arbitrary keys become hash-based file names; a blank name
     * yields an empty string.
     */
    fun getNetworkCacheFile(name:String):String{
         return if (name.isBlank()) {
            ""
        } else mNetworkCacheConfigure.saveTargetFileName(Md5Util.getStrMD5(name))
    }
    fun initCache(context: Context) {
        val mainCacheDir = File(context.filesDir, CACHE_DIR)
        // 100 * 1024 * 1024 is 104857600 bytes, the byte cap for the apk and audio caches; each
        // also keeps at most 3 files.
        mApkFileCacheConfigure = FileCacheConfigure.Builder(context)
            .fileExtension("apk")
            .cacheFileDir(File(mainCacheDir, APK_CACHE_FILE))
            .diskCacheFileCount(3)
            .diskCacheSize(100 * 1024 * 1024)
            .build()

        mVideoCacheConfigure = FileCacheConfigure.Builder(context)
            .fileExtension("mp4")
            .cacheFileDir(File(mainCacheDir, VIDEO_CACHE_FILE))
            .diskCacheFileCount(3)
            .diskCacheSize(209717200)
            .build()

        mAudioFileCacheConfigure = FileCacheConfigure.Builder(context)
            .fileExtension("mp3")
            .cacheFileDir(File(mainCacheDir, AUDIO_CACHE_FILE))
            .diskCacheFileCount(3)
            .diskCacheSize(100 * 1024 * 1024)
            .build()

        // With Int.MAX_VALUE as the file count, only the 10 * 1024 * 1024 = 10485760 byte limit
        // can trigger cleaning here.
        mNetworkCacheConfigure = FileCacheConfigure.Builder(context)
            .fileExtension("0")
            .cacheFileDir(File(mainCacheDir, NETWORK_CACHE_FILE))
            .diskCacheFileCount(Int.MAX_VALUE)
            .diskCacheSize(10 * 1024 * 1024)
            .build()

        GlobalScope.launch (Dispatchers.IO){
            //延迟5分钟再开始清理
            delay(5 * 60 * 1000)
            // The caches are trimmed once per initCache call, in this order, each cleanSync
            // waiting for the object lock.
            yield()
            cleanSync(mApkFileCacheConfigure)
            cleanSync(mVideoCacheConfigure)
            cleanSync(mAudioFileCacheConfigure)
            cleanSync(mNetworkCacheConfigure)
        }
    }

    /**
     * Shares this object's monitor with clearAllSync, so trims and clears on any cache run one at
     * a time.
     */
    @Synchronized
    fun cleanSync(fileCacheConfigure: FileCacheConfigure?) {
        fileCacheConfigure ?: return
        val cacheDirFile = fileCacheConfigure.cacheDir
        //这个文件不存在或者不是一个目录
        cacheDirFile ?: return
        if (!cacheDirFile.exists() || !cacheDirFile.isDirectory) {
            return
        }
        //目录下的文件
        val files =
            if (fileCacheConfigure.fileSuffix.isNullOrBlank()) cacheDirFile.listFiles() else cacheDirFile.listFiles(
                FileSuffixFilter(fileCacheConfigure)
            )
        if (files.isNullOrEmpty()) {
            return
        }
        var currentSize = FileUtils.folderSize(fileCacheConfigure.cacheDir)
        // Nothing to do when under the byte limit and the count limit is either 0, treated here as
        // no limit, or not exceeded.
        if (currentSize <= fileCacheConfigure.diskCacheSize && (fileCacheConfigure.diskCacheFileCount == 0 || files.size <= fileCacheConfigure.diskCacheFileCount)) {
            return
        }
        // Oldest first, so the loop removes the least recently written files.
        Arrays.sort(files, LastModifiedComparator())
        var sizeOfFiles = files.size

        for (everyFile in files) {
            //这个文件是否存在
            if (null == everyFile || !everyFile.exists()) {
                continue
            }
            if (!fileCacheConfigure.fileSuffix.isNullOrBlank() && !everyFile.name.endsWith(fileCacheConfigure.fileSuffix!!)) {
                //文件的后缀名和设置的缓存文件后缀名不一致
                continue
            }
            // Example: limit 3 files, five matched files under the byte limit; the two oldest are
            // deleted, sizeOfFiles reaches 3, and the loop returns.
            if (currentSize <= fileCacheConfigure.diskCacheSize && sizeOfFiles <= fileCacheConfigure.diskCacheFileCount) {
                //满足了条件
                return
            }
            // The length is read before deleting, since length() of a removed file is 0; the
            // delete result is not checked.
            currentSize -= everyFile.length()
            everyFile.delete()
            //文件数量减1
            --sizeOfFiles
        }
    }

    /**
     * Deletes every direct entry of the cache folder, with no suffix filter; File.delete leaves
     * non-empty subdirectories in place.
     */
    @Synchronized
    fun clearAllSync(fileCacheConfigure: FileCacheConfigure?) {
        fileCacheConfigure ?: return
        val cacheDirFile = fileCacheConfigure.cacheDir
        //这个目录不存在
        cacheDirFile ?: return
        if (!cacheDirFile.exists()) {
            return
        }
        //目录下的文件
        val files = cacheDirFile.listFiles()
        if (files.isNullOrEmpty()) {
            return
        }
        for (everyFile in files) {
            everyFile.delete()
        }
    }

    /**
     * Removes filesDir, which holds the managed caches, cacheDir and the shared_prefs folder under
     * dataDir.
     */
    fun clearAllDataCache(context: Context) {
        IOUtil.deleteFileOrDir(context.filesDir)
        IOUtil.deleteFileOrDir(context.cacheDir)
        IOUtil.deleteFileOrDir(File(context.applicationInfo.dataDir, "shared_prefs"))
    }

    /**
     * Same as clearAllDataCache except filesDir goes through IOUtil.deleteFileOrDirFilter with
     * "mmkv".
     */
    fun clearAllDataCacheNoMMKV(context: Context) {
        IOUtil.deleteFileOrDirFilter(context.filesDir,"mmkv")
        IOUtil.deleteFileOrDir(context.cacheDir)
        IOUtil.deleteFileOrDir(File(context.applicationInfo.dataDir, "shared_prefs"))
    }
}
