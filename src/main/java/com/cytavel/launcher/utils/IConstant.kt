/*
 * Gathers the launcher's shared string constants: store names and the keys under them, flag keys
 * for settings, three package names, two keys decoded from Base64 when the object is first loaded,
 * and service URLs. Each URL property is a getter, so every read calls
 * DomainUrlConfig.getDefaultConfig() again. A read uses the config's field when both the config
 * and that field are non-null, and otherwise decodes a built-in Base64 default. A config that
 * arrives later therefore takes effect on the next read. Apart from those getters, everything here
 * is a fixed value with no mutable state.
 */
package com.cytavel.launcher.utils

import com.cytavel.launcher.network.DomainUrlConfig
import com.cytavel.tvcore.util.StringUtil

object IConstant {
    /**
     * Constants ending in NAME are paired with the KEY constants listed after them; two constants
     * with the same text address the same entry in a store, so a new key needs a value not already
     * used there.
     */
    const val SP_TOP_CACHE_NAME = "launch_top_cache"
    const val SP_TOP_APP_KEY = "sp_top_app_key"

    const val SP_HOME_NAME = "sp_home"
    const val SP_HOME_BG_RES_MAIN = "sp_home_bg_res_main"
    const val SP_HOME_BG_RES_MINI = "sp_home_bg_res_mini"

    //缓存直接加载 packageName#className
    const val SP_DIRECT_CACHE_NAME = "launch_fast_cache"
    const val SP_AUTO_APP_NAME = "launch_auto_app_cache"
    const val SP_APP_UPGRADE_NAME = "launch_app_upgrade_cache"
    const val SP_AUTO_APP_KEY = "sp_auto_app_key"
    const val SP_APP_IGNORE_KEY = "sp_app_ignore_key"
    const val SP_USB_FLOAT_WINDOW_KEY = "sp_no_usb_tip_key"

    const val SP_SETTINGS_CACHE_NAME = "settings_cache"
    const val SP_MINI_VER_KEY = "sp_mini_ver"

    const val SP_HOME_VOICE_DID = "v_info"
    const val SP_HOME_WEATHER_CITY_CODE = "city_code"
    const val SP_HOME_WEATHER_PROVINCE_INDEX = "province_index"
    const val SP_HOME_WEATHER_CITY_INDEX = "city_index"

    /**
     * This is a prefix, not a whole key; the trailing underscore lets it be prepended to, or
     * matched against the start of, other key names.
     */
    const val SP_HOME_KEY_REMOVE_PRE = "ad_"
    const val SP_HOME_KEY_FIRST_CHANNEL = "first_channel"
    const val SP_HOME_KEY_NETWORKAPP = "networkapp"
    const val SP_HOME_KEY_SETTINGAPP = "settingapp"
    const val SP_HOME_KEY_VOICE_BLACK_APP_LIST = "voice_black_apps"
    const val SP_HOME_KEY_BLACK_APP_LIST = "black_apps"
    const val SP_HOME_KEY_WHITE_CHANNEL_FLAG = "white_channel"

    const val SP_HOME_KEY_DIFF_TIME = "diff_time"
    const val SP_HOME_KEY_CHANNEL = "channel"
    const val SP_HOME_KEY_CHANNEL_FLAG = "channel_flag"

    /*微信 QQ*/
    const val SP_HOME_KEY_QQ = "qq"
    const val SP_HOME_KEY_WECHAT = "wechat"

    /*火山引擎Key*/
    const val SP_HOME_KEY_VOLC_KEY = "volc_key"


    const val SP_NO_DELETE_INSTALL_PACKAGE_TIP_KEY = "sp_no_usb_tip_key"

    const val SP_KEY_TIME = "key_time"
    const val SP_KEY_NOTICE = "key_notice"
    const val SP_KEY_SEARCH = "key_search"

    const val SP_KEY_SEARCH_CONFIG = "key_search_config"
    const val SP_KEY_SCREEN_LATER = "key_screen_later"
    const val SP_KEY_CHANNELS = "key_channels"

    const val SP_KEY_HUB = "key_hub"
    const val SP_KEY_INTRANET_UPLOAD_HOST = "key_intranet_up_host"
    const val SP_KEY_DESKTOP_CONFIG_URL = "key_desktop_config_url"
    const val SP_KEY_FUNC_LIST_URL = "key_func_list_url"

    const val SP_KEY_IPINFO = "key_ipinfo"

    const val SP_APP_CONFIG_KEY_APP_LIST_CONFIG = "key_app_list_config"
    const val SP_APP_CONFIG_KEY_HOME_CONFIG = "key_home_config"
    const val SP_APP_CONFIG_KEY_UPGRADE = "key_upgrade"
    const val SP_APP_CONFIG_KEY_WEATHER_CONFIG = "key_weather_config"
    const val SP_APP_CONFIG_KEY_PLUGIN_CONFIG = "key_plugin_config"

    /**
     * These two keys hold the user's privacy choices, kept apart from the feature flags further
     * down.
     */
    const val IS_PERMISSION_KNOW = "is_privacy_permission_know"
    const val IS_PRIVACY_AGREEMENT = "is_privacy_agreement_page"

    /**
     * This is the separator for joined values such as the packageName#className entries noted
     * above; Java package and class names cannot contain '#', so splitting on it gives back
     * exactly two parts.
     */
    const val SPLIT_SYMBOL = "#"
    const val APP_SETTING_LANGUAGE_TYPE = "app_setting_language_type"

    /**
     * This is decoded once, during the object's initialisation, unlike the URL getters below; the
     * decoded string is then kept for the life of the process.
     */
    val APP_CONFIG_KEY =
        StringUtil.getBase64DecodeStr("MFNtK2c4RHQwL0JwblZLQg==")


    val HOME_CONFIG_KEY =
        StringUtil.getBase64DecodeStr("Qjd1V3gqQF5NM09Nd3NLbA==")


    /**
     * These are application ids and must match an installed package exactly, since package names
     * are case-sensitive.
     */
    const val PKG_NAME_IQI = "com.gitvdemo.video"
    const val PKG_NAME_YK = "com.cibn.tv"
    const val PKG_NAME_TX = "com.ktcp.video"

    // Each URL is resolved on access: the remote config wins, otherwise the built-in default
    val SETTINGS_KEY_SEARCH_URL
        get() = (DomainUrlConfig.getDefaultConfig()?.search
            ?: StringUtil.getBase64DecodeStr("aHR0cDovL3NoLmFwaS5sZWppYXptLmNvbS9kZXNrdG9wL3NlYXJjaA=="))

    /**
     * This uses the same fallback as above; a non-null config whose searchConfig is null also
     * falls back, because the ?. chain yields null in both cases.
     */
    val SETTINGS_KEY_SEARCH_CONFIG_URL
        get() = (DomainUrlConfig.getDefaultConfig()?.searchConfig
            ?: StringUtil.getBase64DecodeStr("aHR0cDovL3NoLmFwaS5sZWppYXptLmNvbS9kZXNrdG9wL3NlYXJjaC9jb25maWc="))

    val SETTINGS_KEY_NOTICE_URL
        get() = (DomainUrlConfig.getDefaultConfig()?.notice
            ?: StringUtil.getBase64DecodeStr("aHR0cDovL3NoLmFwaS5sZWppYXptLmNvbS9kZXNrdG9wL25vdGljZQ=="))

    val SETTINGS_KEY_CHANNELDATAS_URL
        get() = (DomainUrlConfig.getDefaultConfig()?.channels
            ?: StringUtil.getBase64DecodeStr("aHR0cDovL3NoLmFwaS5sZWppYXptLmNvbS9kZXNrdG9wL2NoYW5uZWxz"))

    val SETTINGS_KEY_SCREEN_LATER_URL
        get() = (DomainUrlConfig.getDefaultConfig()?.screenLater
            ?: StringUtil.getBase64DecodeStr("aHR0cDovL3NoLmFwaS5sZWppYXptLmNvbS9kZXNrdG9wL3NjcmVlbi9sYXRlcg=="))


    /**
     * The hub address is overridable in the same way, so two reads can return different values if
     * the remote config changes between them.
     */
    val URL_DEFAULT_HUB
        get() = DomainUrlConfig.getDefaultConfig()?.hub ?: StringUtil.getBase64DecodeStr("aHR0cDovL2h1Yi5sZWppYXptLmNvbS9kZXNrdG9w")
    val URL_INTRANET_UPLOAD_HOST
        get() = DomainUrlConfig.getDefaultConfig()?.intranetUploadHost
            ?: StringUtil.getBase64DecodeStr("d3d3Lmxlamlhem0uY29t")

    /**
     * Unlike the getters above, this never consults DomainUrlConfig, so it returns the same string
     * whatever the remote config holds; the getter only repeats the decoding on each read.
     */
    val DEFAULT_CONFIG_URL
        get() = StringUtil.getBase64DecodeStr("aHR0cDovL3NoLmFwaS5sZWppYXptLmNvbS9kZXNrdG9wL2NvbmZpZw==")

    //是否自动在后台缓存app
    const val IS_AUTO_CACHE_APP = "is_auto_cache_app"
    const val IS_AUTO_PLAY = "is_auto_play"

    //是否启用迷你菜单
    const val MINI_PLAYER_MENU_ENABLE = "is_mini_player_menu_enable"

    //是否开启迷你菜单自动显示
    const val MINI_PLAYER_MENU_AUTO_SHOW = "is_mini_player_menu_auto_show"

    // 是否清理过缓存
    const val IS_CLEAN_CACHE = "is_clean_cache"

    // 是否显示U盘安装Dialog
    const val IS_SHOW_UPAN_DIALOG = "is_show_upan_dialog"

    //缓存大小
    const val CACHE_SIZE = "cache_size"

    // 开机桌面推荐tab
    const val IS_AUTO_SHOW_RECOMMEND = "is_auto_show_recommend"

    //  桌面推荐是否显示截图item
    const val SETTINGS_SHOW_RECOMMEND_SCREENT_PIC = "show_recommend_pic"

    //  睡眠时间选择
    const val SETTINGS_SLEEP_TIME = "settings_sleep_time"


}
