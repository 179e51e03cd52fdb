/*
 * Computes MD5 digests of files, strings and byte arrays as hex text through
 * StringUtil.bytes2HexStr, and checks a file against an expected hash. Every failure, including a
 * missing file, yields an empty string rather than an exception.
 */
package com.cytavel.tvcore.util

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

object Md5Util {

    fun checkFileMD5(file: File?, md5: String?): Boolean {
        if (file != null && file.exists() && !md5.isNullOrBlank()) {
            // The match ignores case. Because md5 is non-blank here, an empty result from
            // getFileMD5 never matches.
            return md5.equals(getFileMD5(file), ignoreCase = true)
        }
        return false
    }

    fun getFileMD5(file: File?): String {
        var md5 = ""
        if (file != null && file.exists()) {
            try {
                val messageDigest = MessageDigest.getInstance("MD5")
                val inStream = FileInputStream(file)
                try {
                    val buf = ByteArray(8192)
                    var len = inStream.read(buf)
                    // The file is streamed in 8 KB chunks so it need not fit in memory; read
                    // returns -1 at end of file.
                    while (len > 0) {
                        messageDigest.update(buf, 0, len)
                        len = inStream.read(buf)
                    }
                } finally {
                    IOUtil.closeSafely(inStream)
                }
                val digest = messageDigest.digest()
                md5 = StringUtil.bytes2HexStr(digest)
            } catch (ignore: Throwable) {
            }
        }
        return md5
    }


    fun getStrMD5(str: String): String {
        // Kotlin's toByteArray encodes as UTF-8.
        return getBytesMD5(str.toByteArray())
    }

    fun getBytesMD5(bytes: ByteArray): String {
        var md5 = ""
        try {
            val messageDigest = MessageDigest.getInstance("MD5")
            messageDigest.update(bytes)
            val digest = messageDigest.digest()
            md5 = StringUtil.bytes2HexStr(digest)
        } catch (ignore: Throwable) {
        }
        return md5
    }

}
