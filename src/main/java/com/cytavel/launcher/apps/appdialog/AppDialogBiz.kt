/*
 * Builds the option labels for a home-screen app slot from string resources. An occupied slot gets
 * replace and remove. A slot that is not a remote app also gets restore, but only when
 * AppInfoRepository holds data for that position.
 */
package com.cytavel.launcher.apps.appdialog

import android.content.Context
import com.cytavel.launcher.R
import com.cytavel.launcher.home.manager.AppInfoRepository
import com.cytavel.launcher.network.module.HomeAppData

/**
 * Builds the option menu shown for an app slot on the home screen.
 */
object AppDialogBiz {

    fun getHomeAppDialogMenus(context: Context, data: HomeAppData, position: Int): List<String> {
        val replaceList = ArrayList<String>()
        if (!data.isNullApp) {
            replaceList.add(context.getString(R.string.app_replace))
            replaceList.add(context.getString(R.string.app_remove))
        }
        if (!data.isRemoteApp) {
            // When nothing is stored for this position, the list returns without restore. A null,
            // non-remote slot with nothing stored therefore yields an empty list.
            AppInfoRepository.findHomeAppData(position) ?: return replaceList
            replaceList.add(context.getString(R.string.app_restore))
        }
        return replaceList
    }

}
