/*
 * Holds one file entry for display: its path, an optional title, preformatted size and
 * modified-time strings, and a type code that defaults to OTHER.
 */
package com.cytavel.launcher.file

class FileItemData(var type:Int = 0,
                   val title:String ?= null,
                   val path:String,
                   val size:String = "0",
                   val modifyTime:String) {
    companion object {
        const val OTHER= 0
        const val APK = 1
        const val PIC = 2
        const val VIDEO = 3
        const val MUSIC = 4
        const val FILE = 5
    }
}
