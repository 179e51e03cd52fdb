/*
 * Reports Home and recent-apps key presses to registered IHomeCallBack listeners by listening for
 * ACTION_CLOSE_SYSTEM_DIALOGS and reading its reason extra. One receiver instance and the callback
 * list live in the companion object and are shared by all callers. The first registerHomeReceiver
 * call registers the receiver, and later calls only add callbacks. unregisterHomeReceiver drops
 * both the receiver and the callbacks.
 */
package com.cytavel.tvcore.home

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

class HomeReceiver : BroadcastReceiver() {

    companion object {
        private const val SYSTEM_DIALOG_REASON_KEY = "reason"
        private const val SYSTEM_DIALOG_REASON_HOME_KEY = "homekey"
        private const val SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps"
        private var mHomeReceiver: HomeReceiver? = null
        /**
         * Lazily created, and stays null until a non-null callback is registered.
         */
        private var mIHomeCallBacks: ArrayList<IHomeCallBack>? = null

        fun registerHomeReceiver(homeCallBack: IHomeCallBack?, context: Context?) {
            if (context == null) {
                return
            }

            // Callbacks are not deduplicated, so adding the same one twice makes it fire twice per
            // event.
            if (homeCallBack != null) {
                if (mIHomeCallBacks == null) {
                    mIHomeCallBacks = arrayListOf()
                }
                mIHomeCallBacks?.add(homeCallBack)
            }
            // Registered only once, with the context given on the first call that reaches here.
            if (mHomeReceiver == null) {
                val filter = IntentFilter().apply {
                    addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
                }
                mHomeReceiver = HomeReceiver().apply {
                    context.registerReceiver(this, filter)
                }
            }
        }

        fun unregisterHomeReceiver(context: Context?) {
            if (context == null) {
                return
            }

            // The shared receiver is released, and with it every callback: a later register adds
            // its own again.
            if (mHomeReceiver != null) {
                context.unregisterReceiver(mHomeReceiver)
                mHomeReceiver = null
            }
            mIHomeCallBacks?.clear()
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent!!.action == Intent.ACTION_CLOSE_SYSTEM_DIALOGS) {
            val currentReaseon = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY)
            // Any other reason, or a missing extra, notifies no one.
            if (SYSTEM_DIALOG_REASON_HOME_KEY == currentReaseon) {
                mIHomeCallBacks?.forEach {
                    it?.homeKey()
                }
            } else if (SYSTEM_DIALOG_REASON_RECENT_APPS == currentReaseon) {
                mIHomeCallBacks?.forEach {
                    it?.homeRecentApp()
                }
            }
        }
    }


}
