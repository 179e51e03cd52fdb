package com.cytavel.launcher.settings.task

import com.cytavel.launcher.settings.clean.JunkInfo

/**
 * Reports a junk scan; every call comes on the main thread.
 */
interface IScanCallback {
    fun onBegin()

    fun onProgress(info: JunkInfo)

    fun onFinish(junks: ArrayList<JunkInfo>)
}
