package com.cytavel.tvcore.cache

object DownloadFileUtil {
    fun getCheckMd5(url: String?, md5: String?): String {
        return if (md5 == null || md5.isBlank()) {
            getFileMd5ByUrl(url)
        } else {
            md5
        }
    }

    fun getFileMd5ByUrl(url: String?): String {
        // Takes the text between the last '/' and the last '.', so ".../ab12.mp4" gives "ab12"; a
        // '.' must follow the last '/'.
        return if (url == null || url.isBlank()) "" else url.substring(
            url.lastIndexOf('/') + 1,
            url.lastIndexOf('.')
        )
    }
}
