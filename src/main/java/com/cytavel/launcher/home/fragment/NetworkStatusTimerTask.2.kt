package com.cytavel.launcher.home.fragment

import com.cytavel.launcher.App
import com.cytavel.tvcore.util.NetworkUtil
import java.util.TimerTask

internal class NetworkStatusTimerTask(
    private val fragment: MiniHomeFragment
) : TimerTask() {
    /**
     * Cancels itself on the first run that finds the fragment connected, so the reload below runs
     * at most once per task.
     */
    override fun run() {
        if (fragment.netConnected) {
            cancel()
        } else if (NetworkUtil.isConnected(App.instance)) {
            fragment.netConnected = true
            if (App.topActivity != null && fragment.activity != null) {
                // The timer runs on a background thread, so the refresh is posted to the view's
                // thread.
                fragment.mView.post {
                    fragment.refreshShortcutNetworkIv()
                    fragment.mHomeDataPresenter.initData(true)
                    fragment.mHomeDataPresenter.initNoticeConfig()
                }
            }
            cancel()
        }
    }
}
