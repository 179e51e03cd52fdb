/*
 * Callbacks for moving, requesting or dropping focus, showing a left tip and starting a
 * recommended app download.
 */
package com.cytavel.launcher.ui

import android.view.View
import com.cytavel.launcher.network.module.AppData

interface TopViewFocus {
    fun viewDirection(direction: Int)

    fun viewRequest(view: View)

    fun viewDiscardFocus()

    fun showLeftTip()


    fun startDownloadRecommend(appData : AppData, from : String)

}
