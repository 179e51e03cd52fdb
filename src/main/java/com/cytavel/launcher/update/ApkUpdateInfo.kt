/*
 * Holds one parsed update description as returned by ApkUpdateParser.
 */
package com.cytavel.launcher.update

import com.velnera.update.UpdateInfo

class ApkUpdateInfo : UpdateInfo {

    var versionName: String? = null

    override var versionCode: Int = 0

    override var message: String? = null

    override var url: String? = null

    override var fileMd5: String? = null

    override var fileSize: Long = 0

    var isForceUpdate: Boolean = false

    override fun hasUpdate(): Boolean {
        // True only for codes above 55: 56 reports an update, while 55 and the default 0 do not.
        return versionCode > 55
    }
}
