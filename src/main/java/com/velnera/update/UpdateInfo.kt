package com.velnera.update

/**
 * What a check found: the offered build and where to fetch it.
 */
interface UpdateInfo {
    var versionCode: Int
    var message: String?
    var url: String?
    var fileMd5: String?
    var fileSize: Long

    fun hasUpdate(): Boolean
}
