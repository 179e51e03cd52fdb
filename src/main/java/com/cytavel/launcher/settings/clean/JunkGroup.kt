package com.cytavel.launcher.settings.clean

/**
 * A kind of junk shown and cleaned together (processes, caches, apks, temporary files, logs).
 */
class JunkGroup {
    var name: String? = null
    var size: Long = 0L
    var children: ArrayList<JunkInfo>? = ArrayList()
}
