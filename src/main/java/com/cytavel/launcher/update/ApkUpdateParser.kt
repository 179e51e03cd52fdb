/*
 * Turns the JSON reply from the check URL into an ApkUpdateInfo, or into null when the reply's
 * code is not 0.
 */
package com.cytavel.launcher.update

import com.velnera.update.IParser
import com.velnera.update.UpdateInfo
import org.json.JSONObject

class ApkUpdateParser : IParser {

    override fun parse(content: String): UpdateInfo? {
        val json = JSONObject(content)
        val data = json.optJSONObject("data")
        // A missing code reads as 0. A success with no data object gives default fields, and their
        // version code 0 reports no update.
        return if (json.optInt("code") == 0) {
            ApkUpdateInfo().apply {
                data?.let {
                    versionName = it.optString("verName")
                    versionCode = it.optInt("verCode")
                    message = it.optString("message")
                    url = it.optString("fileUrl")
                    fileMd5 = it.optString("fileMd5")
                    fileSize = it.optLong("fileSize")
                    isForceUpdate = it.optBoolean("isForce")
                }
            }
        } else {
            null
        }
    }
}
