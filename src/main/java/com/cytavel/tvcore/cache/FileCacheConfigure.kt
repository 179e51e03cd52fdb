/*
 * Holds the settings for an on-disk file cache: a total byte budget, a file count limit, a file
 * suffix and a directory. A Builder collects optional values from callers. Its build() fills in
 * any unset ones, deriving the byte budget from free disk space and creating the directory under
 * the app's files folder, before the configuration copies them. saveTargetFileName joins the
 * directory, a name and the suffix into a path.
 */
package com.cytavel.tvcore.cache

import android.content.Context
import android.text.TextUtils
import com.cytavel.tvcore.util.FileUtils
import java.io.File

/**
 * 文件下载配置项
 *
 */
class FileCacheConfigure(builder: Builder) {

    /**
     * 磁盘缓存的总大小，该大小是缓存文件大小的总和，默认100MB
     */
    var diskCacheSize = builder.mDiskCacheSize

    /**
     * 缓存文件的后缀名
     */
    var fileSuffix = builder.mFileSuffix

    /**
     * 文件的缓存目录
     */
    var cacheDir: File? = builder.mCacheDir

    /**
     * 缓存中可缓存的资源的最大个数
     */
    var diskCacheFileCount = builder.mDiskCacheFileCount

    /**
     * 缓存保存的文件名
     */
    fun saveTargetFileName(targetFile: String?): String {
        if (targetFile.isNullOrBlank()) {
            return ""
        }

        // With cacheDir at .../files/cache and suffix ".mp4", the name "ab12" gives
        // ".../files/cache/ab12.mp4"; a null cacheDir gives "".
        return cacheDir?.let {
            return "${it.absolutePath}${File.separator}${targetFile}${fileSuffix}"
        } ?: ""
    }

    class Builder(context: Context) {
        /**
         * Only the application context is kept, since build() reads its filesDir and free storage.
         */
        private val mContext = context.applicationContext
        var mDiskCacheSize = 0L
        var mFileSuffix: String? = null
        var mCacheDir: File? = null
        /**
         * build() gives this no default, so 0 means no count was given.
         */
        var mDiskCacheFileCount = 0
        var mCacheFileDirName: String? = null
        var mAvailableDiskStoragePercent = 0

        /**
         * 设置文件缓存大小，默认100M
         */
        fun diskCacheSize(maxCacheSize: Int): Builder {
            // The value is compared against free space and the 104857600 default, so it is read as
            // bytes; zero or negative leaves the size to be derived in build().
            mDiskCacheSize = maxCacheSize.toLong()
            return this
        }

        /**
         * 缓存文件后缀名
         */
        fun fileExtension(extension: String): Builder {
            if (!TextUtils.isEmpty(extension)) {
                // Both "mp4" and ".mp4" end up as ".mp4"; an empty extension leaves the suffix
                // unset, and build() then makes it "".
                mFileSuffix = if (!extension.startsWith(".")) {
                    ".${extension}"
                } else {
                    extension
                }
            }

            return this
        }

        /**
         * 设置缓存文件的存放文件夹名字
         *
         * @param cacheDirName         文件夹名字
         */
        fun cacheFileDirName(cacheDirName: String?): Builder {
            mCacheFileDirName = cacheDirName
            return this
        }

        /**
         * 设置缓存文件的存放文件夹
         *
         * @param cacheDir         缓存文件夹
         * 默认是 files 下以缓存文件夹名字命名的目录
         */
        fun cacheFileDir(cacheDir: File?): Builder {
            mCacheDir = cacheDir
            return this
        }

        /**
         * 设置磁盘缓存内可缓存的文件数
         *
         * @param maxFileCount         可缓存的文件个数
         */
        fun diskCacheFileCount(maxFileCount: Int): Builder {
            if (maxFileCount <= 0) {
                throw IllegalArgumentException("maxFileCount must be a positive number")
            }
            mDiskCacheFileCount = maxFileCount
            return this
        }

        /**
         * 设置可用空间的大小
         *
         * @param storagePercent         取磁盘剩余大小的百分比。
         */
        fun diskCacheStoragePercentage(storagePercent: Int): Builder {
            // Only 1 to 99 is accepted, so 0 keeps meaning "unset" for initDiskCacheSize.
            if (storagePercent <= 0 || storagePercent >= 100) {
                throw IllegalArgumentException("availableDiskStoragePercent must be in range (0  % < 100)")
            }
            mAvailableDiskStoragePercent = storagePercent
            return this
        }

        /**
         * 创建文件缓存配置
         */
        fun build(): FileCacheConfigure {
            // Defaults must be filled before the constructor runs, because FileCacheConfigure
            // copies the builder's fields only once.
            initEmptyFieldsWithDefaultValues()

            return FileCacheConfigure(this)
        }

        private fun initEmptyFieldsWithDefaultValues() {
            initDiskCacheSize()
            if (TextUtils.isEmpty(mCacheFileDirName)) {
                mCacheFileDirName = "cache"
            }
            if (TextUtils.isEmpty(mFileSuffix)) {
                mFileSuffix = ""
            }
            createCacheDir()
        }

        private fun initDiskCacheSize() {
            // The cases turn on which of size and percentage were given; a size above free space
            // is never kept.
            val availableSize = FileUtils.getDiskAvailableStorageSize(mContext)
            if(mDiskCacheSize > 0 && mAvailableDiskStoragePercent <= 0) {
                if(mDiskCacheSize > availableSize)
                    mDiskCacheSize = availableSize
                return
            }
            if(mDiskCacheSize <= 0 && mAvailableDiskStoragePercent > 0) {
                // For example, 2,000,000,000 bytes free at 10 percent gives 200,000,000.
                mDiskCacheSize = (availableSize * (mAvailableDiskStoragePercent / 100f)).toLong()
                return
            }
            if(mDiskCacheSize > 0 && mAvailableDiskStoragePercent > 0) {
                // When both are given, the explicit size stands unless it exceeds free space; then
                // the percentage of free space replaces it.
                if (mDiskCacheSize > availableSize)
                    mDiskCacheSize = (availableSize * (mAvailableDiskStoragePercent / 100f)).toLong()
                return
            }
            // 默认100MB，不超过磁盘剩余大小
            mDiskCacheSize =
                if (104857600L <= availableSize)
                    104857600L
                else
                    availableSize
        }

        private fun createCacheDir() {
            val cacheDirPath = "${mContext.filesDir}${File.separator}${mCacheFileDirName}"
            // A supplied directory is kept if it already exists as a directory or mkdirs creates
            // it; otherwise files/<dir name> is used.
            mCacheDir?.let {
                if(!it.exists()) {
                    if(!it.mkdirs()) {
                        mCacheDir = File(cacheDirPath)
                    }
                }else {
                    if(!it.isDirectory) {
                        mCacheDir =
                            File(cacheDirPath)
                    }
                }
            }?: kotlin.run {
                mCacheDir =
                    File(cacheDirPath)
            }
            // The fallback path may not exist yet; mkdir makes only its last level, under
            // filesDir.
            if (!mCacheDir!!.exists()) {
                mCacheDir!!.mkdir()
            }
            mCacheDir?.let {
                // The permission change is applied to whichever directory was chosen, including
                // one that already existed.
                FileUtils.chmod777(it)
            }
        }
    }

    fun createDefault(context: Context): FileCacheConfigure {
        // With nothing set, this gives 100MB capped by free space, the folder files/cache, an
        // empty suffix and a file count of 0.
        return Builder(context).build()
    }

}
