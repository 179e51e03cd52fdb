/*
 * Receives voice-assistant semantic intents as a started service and turns them into launcher
 * actions. onStartCommand passes each non-null intent to handleIntent, which acts only on the
 * transmission action and then branches on the semantic_type extra. Live-TV requests go to
 * PluginManager, along with the top_pkg extra. For those, a channel name is tried first, then a
 * channel number, then a cmd word. Local-skill requests open the settings or boot-app screen from
 * the application context, or log an app name. Unknown types and commands are dropped without
 * error.
 */
package com.cytavel.launcher.data

import android.app.Activity
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.text.TextUtils
import com.elvishew.xlog.XLog
import com.cytavel.launcher.App
import com.cytavel.launcher.boot.BootAppActivity
import com.cytavel.launcher.plugin.PluginManager
import com.cytavel.launcher.settings.SettingsActivity
import com.cytavel.log.Logger

class DataService : Service() {

    companion object {
        const val TAG: String = "voice_cmd"

        // 直播
        // action
        private const val ACTION_TRANSMISSION = "com.iflytek.xiri.semantic.transmission"
        // type
        private const val KEY_TYPE = "semantic_type"
        private const val VALUE_TYPE_LIVE = "tv_live"
        private const val VALUE_TYPE_LOCAL_SKILL = "local_skill"
        // channel name
        private const val KEY_CHANNEL_NAME = "channel_name"
        // channel no
        private const val KEY_CHANNEL_NO = "channel_no"
        /**
         * Sentinel default for getIntExtra, so a channel_no extra that is absent cannot be told
         * apart from one that is really -1.
         */
        private const val UNKNOWN_VALUE = -1
        // pkg name
        private const val KEY_TOP_PKG = "top_pkg"
        // cmd
        private const val KEY_CMD = "cmd"
        // pre channel
        private const val VALUE_PRE_CHANNEL = "pre_channel"
        // next channel
        private const val VALUE_NEXT_CHANNEL = "next_channel"
        // open live
        private const val VALUE_OPEN_LIVE = "open_live"
        // open setting
        private const val VALUE_OPEN_SETTING = "system_setting"
        // top app
        private const val VALUE_TOP_APP = "top_app"
        // open boot setting
        private const val VALUE_OPEN_BOOT_SETTING = "boot_start"
    }

    /**
     * Returning null means clients cannot bind, so the service is reached only through
     * startService-style intents handled in onStartCommand.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Logger.i(TAG, "[onStartCommand] -> intent=$intent")
        // The system may hand a null intent when it restarts the service, so only non-null intents
        // are dispatched.
        intent?.let {
            handleIntent(intent)
        }
        // The return mode is whatever the base Service chooses, because no restart policy is set
        // here.
        return super.onStartCommand(intent, flags, startId)
    }

    private fun handleIntent(intent: Intent) {
        val action = intent.action
        Logger.d(TAG, "handleIntent: ${intent.action}")
        // Intents with any other action, including a null action, fall through and do nothing.
        if (ACTION_TRANSMISSION == action) {
            val type = intent.getStringExtra(KEY_TYPE)
            Logger.d(TAG, "type: $type")
            // After this check, type is smart-cast to a non-null String for the when below.
            if (type.isNullOrBlank()) return
            when (type) {
                VALUE_TYPE_LIVE -> {
                    // 根据频道名切台
                    var name = intent.getStringExtra(KEY_CHANNEL_NAME)
                    // A missing top_pkg becomes an empty string, so the PluginManager calls always
                    // receive a non-null package.
                    val pkg: String = intent.getStringExtra(KEY_TOP_PKG) ?: ""
                    Logger.d(TAG, "try name: $name, $pkg")
                    // Channel name wins over channel_no and cmd. For example, name "CCTV1" with
                    // channel_no 5 switches by name only.
                    if (!name.isNullOrBlank()) {
                        Logger.d(TAG, "change channel by name: $name")
                        PluginManager.openLiveByCne(pkg, name)
                    } else {
                        // 根据频道号切台
                        val no = intent.getIntExtra(KEY_CHANNEL_NO, UNKNOWN_VALUE)
                        Logger.d(TAG, "try no: $no, $pkg")
                        // Reached only when the name is null or blank. A channel_no of 5 is passed
                        // on as the string "5".
                        if (no != UNKNOWN_VALUE) {
                            Logger.d(TAG, "change channel by no: $no")
                            PluginManager.openLiveByCno(pkg, no.toString(), "语音换台")
                        } else {
                            // 根据命令切台
                            name = intent.getStringExtra(KEY_CMD)
                            Logger.d(TAG, "try cmd: $name, $pkg")
                            if (name.isNullOrBlank()) return
                            when (name) {
                                VALUE_OPEN_LIVE -> {
                                    Logger.d(TAG, "open live")
                                    PluginManager.openLive(pkg, "语音换台")
                                }
                                VALUE_PRE_CHANNEL -> {
                                    Logger.d(TAG, "pre channel")
                                    // The -1 and 1 offsets step one channel backward or forward.
                                    PluginManager.openLiveBySwitch(pkg, -1, "语音换台")
                                }
                                VALUE_NEXT_CHANNEL -> {
                                    Logger.d(TAG, "next channel")
                                    PluginManager.openLiveBySwitch(pkg, 1, "语音换台")
                                }
                            }
                        }
                    }
                }
                VALUE_TYPE_LOCAL_SKILL -> {
                    val cmd = intent.getStringExtra(KEY_CMD)
                    if (cmd.isNullOrBlank()) return
                    when (cmd) {
                        VALUE_OPEN_SETTING -> {
                            Logger.d(TAG, "open setting")
                            (App.getInstance() as Context).let {
                                // runCatching swallows any failure to start the activity, so a
                                // launch error leaves no trace and does not stop the service.
                                runCatching {
                                    val newIntent = Intent(it, SettingsActivity::class.java).apply {
                                        // Starting an activity from a non-Activity context such as
                                        // the Application requires FLAG_ACTIVITY_NEW_TASK. Without
                                        // it, startActivity throws.
                                        if (it !is Activity) {
                                            flags = flags or Intent.FLAG_ACTIVITY_NEW_TASK
                                        }
                                    }
                                    it.startActivity(newIntent)
                                }
                            }
                        }
                        VALUE_TOP_APP -> {
                            val app = intent.getStringExtra("app_name")
                            // TextUtils.isEmpty treats both null and an empty string as empty, so
                            // only a present, non-empty app_name is logged.
                            if (!TextUtils.isEmpty(app)) {
                                Logger.d(TAG, "top app: $app")
                            }
                        }
                        VALUE_OPEN_BOOT_SETTING -> {
                            Logger.d(TAG, "open boot setting")
                            (App.getInstance() as Context).let {
                                runCatching {
                                    val newIntent = Intent(it, BootAppActivity::class.java).apply {
                                        if (it !is Activity) {
                                            flags = flags or Intent.FLAG_ACTIVITY_NEW_TASK
                                        }
                                    }
                                    it.startActivity(newIntent)
                                }
                            }
                        }
                    }
                }
                else -> {}
            }
        }
    }
}
