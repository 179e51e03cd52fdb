/*
 * Starts an update check and, once the new package has downloaded, decides whether to show the
 * upgrade dialog on the current top activity. checkUpdate hands the URL to ApkUpdateManager, and
 * its download callback leads to checkVersionInfo. That method reads the parsed info and the
 * version code saved under the ignore key. AppUpgradeDialog writes that same key when the user
 * ignores a version.
 */
package com.cytavel.launcher.update

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.cytavel.launcher.App
import com.cytavel.tvcore.util.CacheUtil
import android.content.Context
import java.io.File

class ApkCheckUpdate(private val ctx: Context) {

    fun checkUpdate(upgradeUrl: String?, isManual: Boolean = false) {
        ApkUpdateManager.checkUpdate(ctx, object : ApkUpdateManager.ApkUpdateListener {
            override fun onDownloadSuccess(file: File, updateInfo: ApkUpdateInfo) {
                // Any exception while showing the dialog, such as the FragmentActivity cast
                // failing, is printed and otherwise dropped.
                runCatching {
                    checkVersionInfo(file, updateInfo, isManual)
                }.onFailure { it.printStackTrace() }
            }

            override fun onCheckFinish() {
            }

        }, upgradeUrl, isManual)
    }

    private fun checkVersionInfo(
        file: File,
        updateInfo: ApkUpdateInfo,
        isManual: Boolean
    ) {
        val filePath = file.absolutePath
        val verName = updateInfo.versionName
        val verCode = updateInfo.versionCode
        val message = updateInfo.message
        val isForceUpdate = updateInfo.isForceUpdate
        // A blank name or message stops the dialog; the parser gives empty strings when those JSON
        // keys are missing.
        val isNonEmpty = !filePath.isNullOrBlank() && !verName.isNullOrBlank() && !message.isNullOrBlank()
        if (isNonEmpty) {
            val verCodeCache = CacheUtil("launch_app_upgrade_cache", App.getInstance()).getInt("sp_app_ignore_key", 0)
            // Manual checks always show the dialog. Automatic ones are skipped when the new code
            // equals the ignored one, e.g. ignored 60 and new 60.
            if (isManual || verCode != verCodeCache) {
                App.getTopActivity()?.apply {
                    this as FragmentActivity
                    val fm = this.supportFragmentManager
                    val fragment = fm.findFragmentByTag(AppUpgradeDialog.TAG)
                    if (fragment != null && fragment.isVisible) {
                        // This is a non-local return from checkVersionInfo, so a second dialog is
                        // never stacked on a visible one.
                        return
                    }
                    val dialog = AppUpgradeDialog(isManual)
                    val bundle = Bundle()
                    bundle.putString(AppUpgradeDialog.FILE_PATH, filePath)
                    bundle.putString(AppUpgradeDialog.VERSION_NAME, verName)
                    bundle.putInt(AppUpgradeDialog.VERSION_CODE, verCode)
                    bundle.putString(AppUpgradeDialog.FEATURE_CONTENT, message)
                    bundle.putBoolean(AppUpgradeDialog.IS_FORCE_UPDATE, isForceUpdate)
                    dialog.arguments = bundle
                    dialog.show(fm, AppUpgradeDialog.TAG)
                }
            }
        }
    }
}
