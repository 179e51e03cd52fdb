package com.cytavel.tvcore.util

import android.os.Looper
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

object IOUtil {

    fun isMainThread(): Boolean {
        // A thread with no looper gets null and so reports false.
        return Looper.myLooper() == Looper.getMainLooper()
    }

    /**
     * Copy the content of the input stream into the output stream, using a
     * temporary 8 KB byte array buffer.
     *
     * @param ins the input stream to read from
     * @param ous the output stream to write to
     * @throws IOException In case of an I/O problem
     */
    @Throws(IOException::class)
    fun copyStream(ins: InputStream, ous: OutputStream) {
        // Copies in 8 KB chunks until read() returns -1; neither stream is closed here.
        val buf = ByteArray(1024 * 8)
        var read = ins.read(buf)
        while (read != -1) {
            ous.write(buf, 0, read)
            read = ins.read(buf)
        }
    }

    /**
     * Returns null for a null stream, Unit otherwise; any error from close() is ignored.
     */
    fun closeSafely(stream: Closeable?): Unit? {
        return stream?.let {
            try {
                it.close()
            } catch (ignore: Throwable) {
            }
        }
    }

    /**
     * Delete the file or directory.
     *
     * @param file the file or directory
     */
    fun deleteFileOrDir(file: File?) {
        // A null or missing file is a no-op; children are deleted before their directory.
        if (file != null && file.exists()) {
            if (file.isFile) {
                file.delete()
                return
            }

            if (file.isDirectory) {
                val files = file.listFiles()
                if (files == null || files.isEmpty()) {
                    file.delete()
                    return
                }

                for (childFile in files) {
                    deleteFileOrDir(childFile)
                }

                file.delete()
            }
        }
    }


    /**
     * Delete the file or directory
     *
     * @param filter
     * name of the child file or directory to keep
     * @param file
     * file or directory
     */
    fun deleteFileOrDirFilter(file: File?, filter: String? = null) {
        if (file != null && file.exists()) {
            if (file.isFile) {
                file.delete()
                return
            }

            if (file.isDirectory) {
                val files = file.listFiles()
                if (files == null || files.isEmpty()) {
                    file.delete()
                    return
                }

                for (childFile in files) {
                    // A direct child with this name is kept, so the directory itself is not
                    // removed by the delete below. With a null filter every child goes.
                    if (childFile.name != filter) {
                        deleteFileOrDir(childFile)
                    }
                }

                file.delete()
            }
        }
    }
}
