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
        // Takes the text after the last '/' up to its last '.', so ".../ab12.mp4" gives "ab12";
        // a name with no '.' is taken whole.
        return if (url == null || url.isBlank()) "" else url.substringAfterLast('/').substringBeforeLast('.')
    }
}
