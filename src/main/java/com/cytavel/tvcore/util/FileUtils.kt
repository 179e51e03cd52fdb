/*
 * Provides file helpers for app storage: recursive size and deletion, permission widening, a
 * free-space query, text read and write, a picture folder under filesDir, and a byte copy. Most
 * helpers swallow failures, returning an empty string or simply returning, so a caller cannot tell
 * a missing file from a failed operation. The methods share no state.
 */
package com.cytavel.tvcore.util

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

object FileUtils {

    const val DOWNLOAD_PATH = "dsj/pic/"

    /**
     * Adds the lengths of regular files and recurses into subdirectories; a null or missing
     * directory gives 0. For example, a 10-byte file plus a subfolder holding a 5-byte file gives
     * 15.
     */
    fun folderSize(directory: File?): Long {
        var length: Long = 0
        if (directory != null && directory.exists()) {
            for (file in directory.listFiles()) {
                length += if (file.isFile) file.length() else folderSize(file)
            }
        }
        return length
    }

    fun chmod777(file: File): Boolean {
        // The && chain short-circuits, so after the first failed step the rest are skipped. The
        // false second argument grants each permission to all users, not only the owner.
        return file.exists() && file.setReadable(true, false) && file.setWritable(true, false) && file.setExecutable(
            true,
            false
        )
    }

    /**
     * get available disk space
     *
     * @param context
     * context
     * @return available byte size
     */
    fun getDiskAvailableStorageSize(context: Context): Long {
        val sdcardPath = context.filesDir.absolutePath
        val stat = android.os.StatFs(sdcardPath)

        val blockSize: Long
        val availableBlocks: Long
        // API 18 added the Long getters. The older Int values are widened before multiplying:
        // 1,000,000 blocks of 4096 bytes is 4,096,000,000, which would overflow an Int.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = stat.blockSizeLong
            availableBlocks = stat.availableBlocksLong
        } else {
            blockSize = stat.blockSize.toLong()
            availableBlocks = stat.availableBlocks.toLong()
        }
        return availableBlocks * blockSize
    }

    /**
     * delete file or directory
     *
     * @param file
     * file or directory
     */
    fun delete(file: File) {
        // Deletion is depth-first because File.delete fails on a non-empty directory. A path that
        // is neither a file nor a directory is left alone.
        file.let {
            if (it.isFile) {
                it.delete()
                return
            }

            if (it.isDirectory) {
                val files = it.listFiles()
                if (files == null || files.isEmpty()) {
                    it.delete()
                    return
                }

                for (childFile in files) {
                    delete(childFile)
                }
                it.delete()
            }
        }

    }

    /**
     * A missing file and a read error both give "", the same result as an empty file. Kotlin's
     * readText decodes as UTF-8.
     */
    fun readText(file: File): String {
        return try {
            if (file.exists()) {
                file.readText()
            } else ""
        } catch (ex: Throwable) {
            ""
        }
    }

    fun writeText(file: File, content: String) {
        try {
            // Blank content returns before any write, so an existing file keeps its old text
            // instead of being emptied.
            if (content.isBlank()) {
                return
            }

            if (!file.exists()) {
                file.createNewFile()
            }

            file.writeText(content)
        } catch (ex: Throwable) {

        }
    }

    fun getPicFileLocation(context: Context): File {
        // The result of mkdirs is ignored, so the returned filesDir/dsj/pic folder may not exist.
        return File(context.filesDir, DOWNLOAD_PATH).let {
            if (!it.exists()) {
                it.mkdirs()
            }
            it
        }
    }

    fun copyFile(fromFile: File, toFile: File) {
        if (!fromFile.exists()) {
            return
        }
        if (!fromFile.isFile) {
            return
        }
        if (!fromFile.canRead()) {
            return
        }
        if (!toFile.parentFile.exists()) {
            toFile.parentFile.mkdirs()
        }
        if (toFile.exists()) {
            toFile.delete()
        }
        try {
            //use closes the streams
            FileInputStream(fromFile).use { fosfrom ->
                FileOutputStream(toFile).use { fosto ->
                    val bt = ByteArray(1024)
                    var c = fosfrom.read(bt)
                    // read returns -1 at end of stream. A 2500-byte file is copied in chunks of
                    // 1024, 1024 and 452 bytes.
                    while (c > 0) {
                        fosto.write(bt, 0, c)
                        c = fosfrom.read(bt)
                    }
                }
            }
        } catch (ex: FileNotFoundException) {
            // Errors are only printed, so a partly written target file may remain.
            ex.printStackTrace()
        } catch (ex: IOException) {
            ex.printStackTrace()
        }

    }
}
