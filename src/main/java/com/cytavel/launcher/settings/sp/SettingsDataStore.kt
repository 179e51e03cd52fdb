/*
 * Keeps launcher settings in one preference store named "settings_cache", with each setting a
 * fixed key read with a default when nothing is stored yet. Instance members cover cache, dialog,
 * language, sleep, notice and privacy flags. The companion holds the shared CacheUtil, which every
 * member uses. For each mini player flag, a "Current" value is read once when the companion loads,
 * while the "Config" getter and setter read and write the store live, so a saved change shows in
 * "Config" at once but in "Current" only after the class loads again. uiStyle is derived from the
 * simple version flag, and setSimpleVer updates both.
 */
package com.cytavel.launcher.settings.sp

import android.content.SharedPreferences
import androidx.annotation.DrawableRes
import com.cytavel.launcher.App
import com.cytavel.launcher.BuildConfig
import com.cytavel.launcher.R
import com.cytavel.tvcore.util.CacheUtil

class SettingsDataStore {

    var isShowRecommend: Boolean
        get() = cacheUtil.getBoolean("is_auto_show_recommend", true)
        set(showRecommend) {
            cacheUtil.putBoolean("is_auto_show_recommend", showRecommend)
        }

    fun isCleanCache(): Boolean {
        return cacheUtil.getBoolean("is_clean_cache", false)
    }

    fun setCleanCache(cleanCache: Boolean): SharedPreferences.Editor {
        return cacheUtil.putBoolean("is_clean_cache", cleanCache)
    }

    fun cacheSize(): Long {
        // Returned only when "cache_size" has never been written; setCleanSize writes this same
        // key.
        return cacheUtil.getLong("cache_size", 0x1F400)
    }

    fun setCleanSize(cache: Long): SharedPreferences.Editor {
        return cacheUtil.putLong("cache_size", cache)
    }

    fun isShowUPanDialog(): Boolean {
        return cacheUtil.getBoolean("is_show_upan_dialog", true)
    }

    fun setShowUPanDialog(showUPan: Boolean): SharedPreferences.Editor {
        return cacheUtil.putBoolean("is_show_upan_dialog", showUPan)
    }

    fun isShowCache(): Boolean {
        return cacheUtil.getBoolean("is_auto_cache_app", true)
    }

    fun setCache(cleaCache: Boolean): SharedPreferences.Editor {
        return cacheUtil.putBoolean("is_auto_cache_app", cleaCache)
    }

    /**
     * Reads "zh" until a language has been saved.
     */
    var language: String
        get() = cacheUtil.getString("app_setting_language_type", "zh")!!
        set(lu) {
            cacheUtil.putString("app_setting_language_type", lu)
        }

    fun setSleepTime(sleepTime: Int): SharedPreferences.Editor {
        return cacheUtil.putInt("settings_sleep_time", sleepTime)
    }

    fun getSleepTime(): Int {
        return cacheUtil.getInt("settings_sleep_time", 10)
    }

    /**
     * A plain Kotlin getter for this property would compile to getSleepTime(), the same JVM
     * signature as the function above, so the JvmName gives it a different name; it returns the
     * same value, 10 when unset.
     */
    @get:JvmName("sleepTimeValue") val sleepTime: Int get() = getSleepTime()

    fun setShowSystemRecommendPic(showRecommend: Boolean): SharedPreferences.Editor {
        return cacheUtil.putBoolean("show_recommend_pic", showRecommend)
    }

    fun getShowSystemRecommendPic(): Boolean {
        return cacheUtil.getBoolean("show_recommend_pic", true)
    }

    var noticeData: String
        get() = cacheUtil.getString("notice", "")!!
        set(noticeData) {
            cacheUtil.putString("notice", noticeData)
        }

    /**
     * Reads 0 when no show time has been stored.
     */
    val lastNoticeShowTime: Long?
        get() = cacheUtil.getLong("lastNoticeShowTime", 0)

    fun putLastNoticeShowTime(noticeTime: Long): SharedPreferences.Editor {
        return cacheUtil.putLong("lastNoticeShowTime", noticeTime)
    }

    /**
     * Both privacy flags default to false, so they stay false until something calls their setter
     * with true.
     */
    fun isAgreement(): Boolean {
        return cacheUtil.getBoolean("is_privacy_agreement_page", false)
    }

    fun setAgreement(cleaCache: Boolean): SharedPreferences.Editor {
        return cacheUtil.putBoolean("is_privacy_agreement_page", cleaCache)
    }

    fun isPriKnow(): Boolean {
        return cacheUtil.getBoolean("is_privacy_permission_know", false)
    }

    fun setPriKnow(cleaCache: Boolean): SharedPreferences.Editor {
        return cacheUtil.putBoolean("is_privacy_permission_know", cleaCache)
    }

    companion object {

        private val DEF_AUTO_PLAY = BuildConfig.MINI_PLAYER_AUTO_PLAY_CONFIG

        private val DEF_MINI_MENU_ENABLED = BuildConfig.MINI_PLAYER_MENU_CONFIG

        private val DEF_AUTO_SHOW_MENU = BuildConfig.MINI_PLAYER_MENU_AUTO_SHOW_CONFIG

        /**
         * Companion properties are set up in the order they are declared, so this must come before
         * the "Current" snapshots below that read it; App.instance has to be available when the
         * companion is first used.
         */
        @JvmStatic
        internal var cacheUtil = CacheUtil("settings_cache", App.instance)

        /**
         * Fixed for the life of the loaded class: setMiniPlayerAutoPlayConfig(false) after load
         * makes isMiniPlayerAutoPlayConfig() return false, while isMiniPlayerAutoPlayCurrent()
         * keeps the value read at load.
         */
        private val miniPlayerAutoPlayCurrent = cacheUtil.getBoolean("is_auto_play", DEF_AUTO_PLAY)

        fun isMiniPlayerAutoPlayCurrent() = miniPlayerAutoPlayCurrent

        fun isMiniPlayerAutoPlayConfig() = cacheUtil.getBoolean("is_auto_play", DEF_AUTO_PLAY)

        fun setMiniPlayerAutoPlayConfig(value: Boolean) {
            cacheUtil.putBoolean("is_auto_play", value)
        }

        private val miniPlayerMenuEnableCurrent: Boolean = cacheUtil.getBoolean("is_mini_player_menu_enable", DEF_MINI_MENU_ENABLED)

        fun isMiniPlayerMenuEnableCurrent() = miniPlayerMenuEnableCurrent

        fun isMiniPlayerMenuEnableConfig() = cacheUtil.getBoolean("is_mini_player_menu_enable", DEF_MINI_MENU_ENABLED)

        fun setMiniPlayerMenuEnableConfig(value: Boolean) {
            cacheUtil.putBoolean("is_mini_player_menu_enable", value)
        }

        private val miniPlayerMenuAutoShowCurrent: Boolean = cacheUtil.getBoolean("is_mini_player_menu_auto_show", DEF_AUTO_SHOW_MENU)

        fun isMiniPlayerMenuAutoShowCurrent() = miniPlayerMenuAutoShowCurrent

        fun isMiniPlayerMenuAutoShowConfig() = cacheUtil.getBoolean("is_mini_player_menu_auto_show", DEF_AUTO_SHOW_MENU)

        fun setMiniPlayerMenuAutoShowConfig(value: Boolean) {
            cacheUtil.putBoolean("is_mini_player_menu_auto_show", value)
        }

        fun isUsbFloatWindowEnabled() = cacheUtil.getBoolean("sp_no_usb_tip_key", true)

        fun setUsbFloatWindowEnabled(value: Boolean) {
            cacheUtil.putBoolean("sp_no_usb_tip_key", value)
        }

        fun isSimpleVer() = cacheUtil.getBoolean("sp_mini_ver", BuildConfig.SIMPLE_VER_CONFIG)

        fun setSimpleVer(value: Boolean) {
            cacheUtil.putBoolean("sp_mini_ver", value)
            // Keeps the in-memory uiStyle matching the stored flag, since uiStyle is otherwise
            // computed only once when the companion loads.
            uiStyle = if(value) 2 else 1
        }

        // 2 for the simple version, 1 otherwise
        var uiStyle = if(isSimpleVer()) 2 else 1

        /**
         * Stores a drawable resource id as an Int, with a different default for the main and mini
         * layouts.
         */
        fun getHomeWindowBackgroundResMain() = cacheUtil.getInt("sp_home_bg_res_main", R.drawable.home_window_bg1)

        fun setHomeWindowBackgroundResMain(@DrawableRes value: Int) {
            cacheUtil.putInt("sp_home_bg_res_main", value)
        }

        fun getHomeWindowBackgroundResMini() = cacheUtil.getInt("sp_home_bg_res_mini", R.drawable.home_window_bg10)

        fun setHomeWindowBackgroundResMini(@DrawableRes value: Int) {
            cacheUtil.putInt("sp_home_bg_res_mini", value)
        }
    }
}
