/*
 * A TimerTask that polls until the home page is online. Each run first cancels itself if
 * netConnected is already true. Otherwise, once connectivity appears, it sets the flag and posts
 * shortcut, channel, home-data and notice refreshes to the fragment's view thread. It then cancels
 * itself.
 */
package com.cytavel.launcher.home.fragment

import com.cytavel.launcher.App
import com.cytavel.launcher.task.ChannelDatasMananger
import com.cytavel.tvcore.util.NetworkUtil
import java.util.TimerTask

class NetworkStatusTimerTask(private val fragment: BaseHomeMainFragment) : TimerTask() {

    override fun run() {
        if (fragment.netConnected) {
            cancel()
        } else {
            if (NetworkUtil.isConnected(App.getInstance())) {
                fragment.netConnected = true
                // With no top activity or a detached fragment, the refresh is skipped.
                // netConnected stays true and the task still cancels, so the refresh is not
                // retried.
                if (App.getTopActivity() != null && fragment.activity != null) {
                    // The refreshes touch views, so they are posted to the view's thread rather
                    // than run on the timer thread.
                    fragment.mView.post {
                        fragment.refreshShortcutNetworkIv()
                        // Only a page that shows channels (HomeFragment) reloads them.
                        (fragment as? ChannelDatasMananger.ChannelDataCallBack)?.let {
                            ChannelDatasMananger.getInstance().loadData(it)
                        }
                        fragment.mHomeDataPresenter.initData(true)
                        fragment.mHomeDataPresenter.initNoticeConfig()
                    }
                }
                cancel()
            }
        }
    }
}
