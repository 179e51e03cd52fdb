/*
 * Extension functions that turn a File's metadata into display strings: the last-modified date as
 * year/month/day, and the byte length scaled to B, KB, MB or GB.
 */
package com.cytavel.launcher.extensions

import java.io.File
import java.text.DecimalFormat
import java.text.SimpleDateFormat

//文件的修改时间
fun File.getFileTime(): String {
    val simpleDateFormat = SimpleDateFormat("yyyy/MM/dd")
    return simpleDateFormat.format(this.lastModified())
}


//文件大小的显示方式
fun File.formatFileSize(): String {
    val unit: String?
    val decimalFormat = DecimalFormat("#.00")
    //格式化小数

    val size = this.length()
    //返回字节数
    if (size == 0L) {
        return "0B"
    } else if (size < 1024) {
        unit = "B"
        return decimalFormat.format(size) + unit
    } else if (size < 1048576) {
        unit = "KB"
        return decimalFormat.format(size.toDouble() / 1024) + unit
    } else if (size < 1073741824) {
        unit = "MB"
        return decimalFormat.format(size.toDouble() / 1048576) + unit
    }
    unit = "GB"
    return decimalFormat.format(size.toDouble() / 1073741824) + unit
}
