/*
 * Holds small string helpers: hex dumps of bytes, Base64 text decoding, and strings built from
 * character code numbers.
 */
package com.cytavel.tvcore.util

import android.util.Base64
import java.io.IOException

object StringUtil {

    @Throws(IOException::class)
    fun bytes2HexStr(data: ByteArray, separator: String = ""): String {
        // Each byte prints as two lowercase hex digits, with negative bytes shown as their
        // unsigned value, so -1 becomes ff.
        return data.joinToString(separator) { String.format("%02x", it) }
    }

    fun getBase64DecodeStr(str: String?): String {
        if (str.isNullOrBlank()) return ""
        // NO_WRAP expects input without line breaks. The decoded bytes are read as UTF-8 text.
        val bytes = Base64.decode(str, Base64.NO_WRAP)
        return bytes.toString(Charsets.UTF_8)
    }

    /**
     * 将 int 数字转为 ascii 码对应的字符
     */
    fun intArr2Str(vararg iArr: Int): String {
        val sb = StringBuilder()
        iArr.forEach { sb.append(it.toChar()) }
        return sb.toString()
    }

    /**
     * 将 八进制 int 数字转为 ascii 码对应的字符
     */
    fun int8Arr2Str(vararg iArr: Int): String {
        val sb = StringBuilder()
        // Each int's decimal digits are reread as octal, so 101 becomes 65, which gives 'A'.
        iArr.forEach { sb.append(it.toString().toInt(8).toChar()) }
        return sb.toString()
    }
}
