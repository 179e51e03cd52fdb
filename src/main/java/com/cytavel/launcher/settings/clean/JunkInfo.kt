package com.cytavel.launcher.settings.clean

/**
 * One thing that can be cleaned: a process (packageName), a cache or a file (path), or a set of
 * them (children), with the bytes it holds.
 */
class JunkInfo(
    var packageName: String = "",
    var path: String? = null,
    var size: Long = 0L,
    var children: ArrayList<JunkInfo>? = null
)
