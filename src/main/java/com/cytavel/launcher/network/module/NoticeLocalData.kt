package com.cytavel.launcher.network.module

/**
 * How many times a notice's text has been shown today; kept as a JSON list in the settings.
 */
class NoticeLocalData {
    var content: String? = null
    var times: Int = 0
}
