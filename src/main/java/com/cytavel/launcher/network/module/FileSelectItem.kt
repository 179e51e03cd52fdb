package com.cytavel.launcher.network.module

/**
 * A picture file offered for the screensaver, and whether it is chosen.
 */
class FileSelectItem {
    var filePath: String? = null
    var isSelect: Boolean = false
}
