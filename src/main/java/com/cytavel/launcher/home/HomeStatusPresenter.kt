/*
 * Keeps an in-memory on/off flag for each home feature type, seeds it from a persisted boolean
 * cache, updates it from server function configs, and builds the home top menu from it. When the
 * object is first used, each known type reads its stored value, falling back to a default for that
 * type. updateStatusFuncConfigs maps each config's string key to a type with keyToType and writes
 * the flag to both the map and the cache. The theme key is the exception: it switches the theme
 * mode instead. getTopMenuList checks isEnable for every candidate entry, so flags must be updated
 * before the menu is rebuilt for a change to show.
 */
package com.cytavel.launcher.home

import android.content.Context
import com.cytavel.launcher.App
import com.cytavel.launcher.BuildConfig
import com.cytavel.launcher.R
import com.cytavel.launcher.file.UsbFileManager
import com.cytavel.launcher.network.module.AppData
import com.cytavel.launcher.network.module.FuncConfig
import com.cytavel.launcher.network.module.HomeTopItemData
import com.cytavel.launcher.network.module.HomeTopMenuItem
import com.cytavel.launcher.network.module.HomeWeatherInfo
import com.cytavel.launcher.network.module.WeatherResponse
import com.cytavel.tvcore.util.CacheUtil

object HomeStatusPresenter {

    const val TYPE_SEARCH = 10
    const val TYPE_CLEANUP = 20
    const val TYPE_SETTINGS = 30
    const val TYPE_FILE = 40
    const val TYPE_NETWORK = 50
    const val TYPE_THEME_MODE_SWITCH = 51
    const val TYPE_THEME_MODE = 52
    const val TYPE_REMOTE = 60
    const val TYPE_SCREEN = 70
    const val TYPE_WEATHER = 80

    const val TYPE_STARTUP = 101
    const val TYPE_SCREENSAVER = 100
    const val TYPE_APP_DIRECT = 102
    const val TYPE_NET_CHECK = 103
    const val TYPE_NET_SPEED_CHECK = 104
    const val TYPE_SAMPLE_HOME_FLOAT_APPS = 1000

    const val KEY_SEARCH = "search"
    const val KEY_NETWORK = "desktop_wifi"
    const val KEY_THEME_MODE_SWITCH = "theme_mode_switch"
    const val KEY_THEME_MODE = "theme_mode"
    const val KEY_REMOTE = "remote_push"
    const val KEY_SCREEN = "projection_screen_interaction"

    const val KEY_SCREENSAVER = "screen_saver"
    const val KEY_STARTUP = "boot_startup"

    const val KEY_APP_DIRECT = "application_direct"
    const val KEY_NET_CHECK = "network_detection"
    const val KEY_NET_SPEED_CHECK = "network_speed_measurement"
    const val KEY_SAMPLE_HOME_FLOAT_APPS = "sample_home_float_apps"

    /**
     * A type with no entry reads as disabled in isEnable. TYPE_THEME_MODE is never seeded and
     * never written here, so it always reads false.
     */
    private val configMap: MutableMap<Int, Boolean> = mutableMapOf()

    /**
     * Created on first access, which happens during init, so App.getInstance() must already be
     * usable when this object is first touched.
     */
    private val cacheUtil by lazy {
        CacheUtil("func_list", App.getInstance())
    }

    /**
     * A default applies only when the cache holds no value for the key; for example, search starts
     * off and cleanup starts on. CLEANUP, SETTINGS, FILE and WEATHER have no key in typeToKey, so
     * they always get their default and no server config can change them.
     */
    init {
        configMap[TYPE_SEARCH] = getCacheConfig(TYPE_SEARCH, false)
        configMap[TYPE_CLEANUP] = getCacheConfig(TYPE_CLEANUP, true)
        configMap[TYPE_SETTINGS] = getCacheConfig(TYPE_SETTINGS, true)
        configMap[TYPE_FILE] = getCacheConfig(TYPE_FILE, true)
        configMap[TYPE_NETWORK] = getCacheConfig(TYPE_NETWORK, true)
        configMap[TYPE_THEME_MODE_SWITCH] = getCacheConfig(TYPE_THEME_MODE_SWITCH, true)
        configMap[TYPE_REMOTE] = getCacheConfig(TYPE_REMOTE, false)
        configMap[TYPE_SCREEN] = getCacheConfig(TYPE_SCREEN, false)
        configMap[TYPE_WEATHER] = getCacheConfig(TYPE_WEATHER, true)

        configMap[TYPE_STARTUP] = getCacheConfig(TYPE_STARTUP, true)
        configMap[TYPE_SCREENSAVER] = getCacheConfig(TYPE_SCREENSAVER, true)
        configMap[TYPE_APP_DIRECT] = getCacheConfig(TYPE_APP_DIRECT, true)
        configMap[TYPE_NET_CHECK] = getCacheConfig(TYPE_NET_CHECK, true)
        configMap[TYPE_NET_SPEED_CHECK] = getCacheConfig(TYPE_NET_SPEED_CHECK, true)
        configMap[TYPE_SAMPLE_HOME_FLOAT_APPS] = getCacheConfig(TYPE_SAMPLE_HOME_FLOAT_APPS, false)
    }

    /**
     * Throws for any key not listed, including the keys of cleanup, settings, file and weather;
     * updateStatusFuncConfigs catches this per config.
     */
    fun keyToType(key: String): Int {
        return when (key) {
            KEY_SEARCH -> TYPE_SEARCH
            KEY_NETWORK -> TYPE_NETWORK
            KEY_THEME_MODE_SWITCH -> TYPE_THEME_MODE_SWITCH
            KEY_THEME_MODE -> TYPE_THEME_MODE
            KEY_REMOTE -> TYPE_REMOTE
            KEY_SCREEN -> TYPE_SCREEN

            KEY_STARTUP -> TYPE_STARTUP
            KEY_SCREENSAVER -> TYPE_SCREENSAVER
            KEY_APP_DIRECT -> TYPE_APP_DIRECT
            KEY_NET_CHECK -> TYPE_NET_CHECK
            KEY_NET_SPEED_CHECK -> TYPE_NET_SPEED_CHECK

            KEY_SAMPLE_HOME_FLOAT_APPS -> TYPE_SAMPLE_HOME_FLOAT_APPS

            else -> throw RuntimeException("不支持的key=${key}")
        }
    }

    /**
     * Returns null for types that have no string key, which getCacheConfig treats as "use the
     * default".
     */
    fun typeToKey(type: Int): String? {
        return when (type) {
            TYPE_SEARCH -> KEY_SEARCH
            TYPE_NETWORK -> KEY_NETWORK
            TYPE_THEME_MODE_SWITCH -> KEY_THEME_MODE_SWITCH
            TYPE_THEME_MODE -> KEY_THEME_MODE
            TYPE_REMOTE -> KEY_REMOTE
            TYPE_SCREEN -> KEY_SCREEN

            TYPE_STARTUP -> KEY_STARTUP
            TYPE_SCREENSAVER -> KEY_SCREENSAVER
            TYPE_APP_DIRECT -> KEY_APP_DIRECT
            TYPE_NET_CHECK -> KEY_NET_CHECK
            TYPE_NET_SPEED_CHECK -> KEY_NET_SPEED_CHECK

            TYPE_SAMPLE_HOME_FLOAT_APPS -> KEY_SAMPLE_HOME_FLOAT_APPS

            else -> null
        }
    }


    /**
     * Uses the same string key that updateStatusFuncConfigs writes, so a value saved from a server
     * config is read back here the next time the process starts.
     */
    private fun getCacheConfig(type: Int, def: Boolean): Boolean {
        val key = typeToKey(type)
        return if (key != null) {
            cacheUtil.getBoolean(key, def)
        } else {
            def
        }
    }

    /**
     * Configs are handled one at a time; a failure is printed and only that config is skipped. If
     * a key appears twice, the later config wins in both the map and the cache.
     */
    fun updateStatusFuncConfigs(configs: List<FuncConfig>) {
        configs.forEach {
            try {
                it.key?.let { funcName ->
                    if (funcName.isNullOrEmpty()) {
                        return@forEach
                    }

                    // The theme key goes to the App's theme switch and is not stored in configMap
                    // or the cache; a status other than 0, 1 or 2 leaves the theme unchanged.
                    if (funcName == KEY_THEME_MODE) {
                        try {
                            // status 2: dark, 1: light, 0: build default
                            if (it.status == 2) {
                                App.getInstance().changeThemeMode(true)
                            } else if (it.status == 1) {
                                App.getInstance().changeThemeMode(false)
                            } else if (it.status == 0) {
                                App.getInstance().changeThemeMode(BuildConfig.SIMPLE_VER_CONFIG)
                            }
                        } catch (t: Throwable) {
                            t.printStackTrace()
                        }
                        return@forEach
                    }
                    // An unsupported key throws here and is caught below, so neither the map nor
                    // the cache is touched for it.
                    val type = keyToType(funcName)
                    val isEnable = it.isEnable()

                    configMap[type] = isEnable

                    cacheUtil.putBoolean(funcName, isEnable)
                }
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }
    }

    /**
     * Unknown or unseeded types count as disabled.
     */
    fun isEnable(type: Int): Boolean {
        return configMap[type] ?: false
    }

    /**
     * Entries are added in display order, and each one is skipped when its type is disabled. The
     * file entry comes first with the USB icon when storage is mounted; otherwise it comes after
     * settings with the plain file icon.
     */
    fun getTopMenuList(context: Context, weatherRes: WeatherResponse?, screenpostData:AppData?): List<HomeTopMenuItem> {
        val hasUsb = UsbFileManager.isMounted()

        val homeTopList = mutableListOf<HomeTopMenuItem>()
        if (hasUsb) {
            addMenuItem(
                homeTopList, TYPE_FILE,context.resources.getString(R.string.overlay_menu_filema),
                R.drawable.ic_usb_focused, true, 40
            )
        }
        addMenuItem(
            homeTopList, TYPE_SEARCH,context.resources.getString(R.string.overlay_menu_search),
            R.drawable.ic_search, true, 10
        )
        addMenuItem(
            homeTopList, TYPE_CLEANUP,context.resources.getString(R.string.overlay_menu_clear),
            R.drawable.ic_cleanup_quick, false, 20
        )
        addMenuItem(
            homeTopList, TYPE_SETTINGS,context.resources.getString(R.string.overlay_menu_lset),
            R.drawable.ic_system_settings, true, 30
        )
        if (!hasUsb) {
            addMenuItem(
                homeTopList, TYPE_FILE,context.resources.getString(R.string.overlay_menu_filema),
                R.drawable.ic_file_focused, true, 40
            )
        }
        // For these entries the sort number is the type constant itself; network, for example,
        // gets 50.
        addMenuItem(homeTopList, TYPE_NETWORK,context.resources.getString(R.string.overlay_menu_nset),
            R.drawable.ic_wireless_net_focused, false, TYPE_NETWORK)
        addMenuItem(homeTopList, TYPE_THEME_MODE_SWITCH,context.resources.getString(R.string.overlay_menu_mchange),
            R.drawable.ic_theme_mode, false, TYPE_THEME_MODE_SWITCH)
        addMenuItem(homeTopList, TYPE_REMOTE,context.resources.getString(R.string.overlay_menu_rpush),
            R.drawable.ic_remote_focused, false, TYPE_REMOTE)

        val screenName = context.resources.getString(R.string.overlay_menu_pscreen)
        // The projection entry needs both non-null screenpostData and an enabled flag, and it uses
        // the data's name unless that name is null or blank.
        if (screenpostData != null) {
            addMenuItem(
                homeTopList,
                TYPE_SCREEN,
                screenpostData.name.takeIf { !it.isNullOrBlank() } ?: screenName,
                R.drawable.ic_projection_focused,
                false,
                TYPE_SCREEN
            )
        }

        if (isEnable(TYPE_WEATHER)) {
            // For a city "A" with weather "B" the text is "A  B", with two spaces; with no
            // response it shows the no-network string and an empty temperature.
            val weatherText = weatherRes?.let { "${weatherRes.city}  ${weatherRes.weather}" }
                ?: context.resources.getString(R.string.overlay_menu_nonet)
            homeTopList.add(
                HomeWeatherInfo(
                    TYPE_WEATHER,
                    weatherRes?.temp ?: "",
                    weatherText,
                    true,
                    TYPE_WEATHER
                )
            )
        }

        return homeTopList
    }

    private fun addMenuItem(
        list: MutableList<HomeTopMenuItem>,
        type: Int,
        label: String,
        resId: Int,
        showInShortcut: Boolean,
        sortNum: Int
    ) {
        // The sortNum passed in is stored as given; this method does not reorder the list.
        if (isEnable(type)) list.add(HomeTopItemData(type, label, resId, showInShortcut, sortNum))
    }

    /**
     * Ignores type and always returns def.
     */
    fun getRemoteName(type: Int, def: String): String {
        return def
    }
}
