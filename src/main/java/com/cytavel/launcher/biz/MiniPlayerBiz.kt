/*
 * Builds and maintains the mini player's recommendation list for the app held in appData, and
 * tracks which item has focus. loadRecommendData rebuilds recommendList in a fixed order: channel
 * ids from SurfacePlayManager, then default channels from ChannelDatasMananger or a single
 * app-named item, then home content entries, then a trailing type-3 item. It reports a focus
 * change through the callback when the first group's channels are not all in the previous list.
 * Number-key and return updates either move focus to a matching item or rebuild the list. Static
 * helpers gate mini-screen playback on the auto-play setting plus install state or version code.
 */
package com.cytavel.launcher.biz

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import com.elvishew.xlog.XLog
import com.cytavel.launcher.App
import com.cytavel.launcher.home.task.RecommendItemBean
import com.cytavel.launcher.network.module.AppData
import com.cytavel.launcher.network.module.HomeContentData
import com.cytavel.launcher.settings.sp.SettingsDataStore
import com.cytavel.launcher.task.ChannelDatasMananger
import com.cytavel.lib.util.areItemsEqual
import com.cytavel.log.Logger
import com.cytavel.pkginstaller.InstallManager
import com.cytavel.player.SurfacePlayManager
import com.cytavel.tvcore.util.getVersionCode

/**
 * callback is invoked only from setCurrentFocusItem, and only when the focused item actually
 * differs from the current one.
 */
class MiniPlayerBiz(
    private val context: Context,
    private val callback: OnCurrentChannelIdChangedListener
) {

    interface OnCurrentChannelIdChangedListener {

        /**
         *
         * * 当前焦点的频道改变通知
         *
         * @param itemBean 当前焦点的频道
         *
         */
        fun onCurrentChannelIdChanged(itemBean: RecommendItemBean?)

    }

    companion object {

        /**
         * Only these two package names return true. loadRecommendData uses this to choose between
         * loading channels and adding a single app-named item.
         */
        fun isRecommendSupported(packageName: String): Boolean {
            return packageName == "com.fengyun.live" || packageName == "com.itv.live"
        }

        /**
         *
         *  是否支持小屏播放
         *
         *  同时满足
         *   1. 小屏自动播放已开启
         *   2. pkgName 已安装
         *
         * @return 是否支持小屏播放
         *
         */
        @JvmStatic
        fun isSupportSurfacePlay(pkgName: String): Boolean {
            // Both conditions are required; because of short-circuiting, the install check runs
            // only when the auto-play setting is on.
            return SettingsDataStore.isMiniPlayerAutoPlayCurrent() &&
                    InstallManager.isAppInstalled(App.instance, pkgName)
        }

        /**
         *
         * 是否支持小屏播放
         *
         * @return 小屏自动播放已开启, 且版本号不低于 minVerCode
         *
         */
        @Throws(PackageManager.NameNotFoundException::class)
        @JvmStatic
        fun canSurfacePlay(pkgName: String, minVerCode: Long): Boolean {
            // Returning here before the package lookup means a missing package only throws
            // NameNotFoundException when the setting is on.
            if (!SettingsDataStore.isMiniPlayerAutoPlayCurrent()) {
                return false
            }
            val info = App.instance.packageManager.getPackageInfo(pkgName, 0)
            // sdk 28 以下无getLongVersionCode() 方法, 所以需要 try-catch
            val longVersionCode =
                try {
                    // On API 28+ the long version code is used; below that the int versionCode is
                    // widened. Any throwable yields 0, so after a failure only minVerCode <= 0
                    // passes. Example: version 150 with minVerCode 153 gives false.
                    if (Build.VERSION.SDK_INT >= 28) {
                        info.longVersionCode
                    } else {
                        info.versionCode.toLong()
                    }
                } catch (e: Throwable) {
                    0L
                }
            return info?.run { longVersionCode >= minVerCode } ?: false
        }

        fun isNumChannelSwitchSupported(packageName: String): Boolean {
            return packageName == "com.fengyun.live" || packageName == "com.itv.live"
        }

        const val REFRESH_RECOMMEND_DELAY_TIME = 4000L

    }

    /**
     * appData is read at call time by isRecommendForbidden, loadRecommendData and
     * newRecommendItem. Items already built keep the package fields they copied, so setting
     * appData has no effect until the next loadRecommendData.
     */
    @JvmField
    var appData: AppData? = null

    fun setAppData(data: AppData?) {
        appData = data
    }

    /**
     * setCurrentFocusItem compares against this field, so assigning it directly can suppress a
     * later callback for the same item.
     */
    var currentFocusItemBean: RecommendItemBean? = null


    /**
     *
     *  推荐列表
     *
     */
    @JvmField
    val recommendList = mutableListOf<RecommendItemBean>()

    /**
     *
     *  当前焦点频道id, 对应当前焦点item的playSourceUrl
     *
     */
    private var currentFocusChannelId: String = ""

    fun getCurrentFocusChannelId(): String = currentFocusChannelId

    fun setCurrentFocusChannelId(channelId: String?) {
        currentFocusChannelId = channelId.orEmpty()
    }

    private var homeContentDatas: List<HomeContentData>? = null

    /**
     * An equal list leaves the field untouched. Nothing is reloaded here; new data only shows up
     * on the next loadRecommendData.
     */
    fun setPlayData(homeContentDatas: List<HomeContentData>?) {
        if (this.homeContentDatas.areItemsEqual(homeContentDatas)) {
            return
        }
        this.homeContentDatas = homeContentDatas
    }

    /**
     * Both version codes are read once at construction, and the first is narrowed to Int. After an
     * install or upgrade, the reFresh methods must be called, because isRecommendForbidden
     * compares these cached values.
     */
    private var yhVersionCode = context.getVersionCode("com.fengyun.live").toInt()
    var itvVersionCode = context.getVersionCode("com.itv.live")

    fun getYhVersionCode() = yhVersionCode

    fun reFreshYhCode(code: Int) {
        yhVersionCode = code
    }

    fun reFreshItvCode(code: Long) {
        itvVersionCode = code
    }


    /**
     * Forbidden only for the two listed packages when they are installed and the cached code is at
     * or below the threshold. Example: yhVersionCode 153 is forbidden and 154 is allowed;
     * itvVersionCode 1 is forbidden and 2 is allowed.
     */
    private val isRecommendForbidden: Boolean
        get() {
            val pkgName = appData?.pkg
            // appData为空, 不禁止推荐
            if (pkgName.isNullOrEmpty()) {
                return false
            }
            if (pkgName == "com.fengyun.live"
                && InstallManager.isAppInstalled(context, pkgName)
                && yhVersionCode <= 153
            ) {
                return true
            }
            if (pkgName == "com.itv.live"
                && InstallManager.isAppInstalled(context, pkgName)
                && itvVersionCode <= 1
            ) {
                return true
            }
            return false
        }

    fun isRecommendEnabled(): Boolean = !isRecommendForbidden

    /**
     *
     *  推荐列表是否自动显示
     *
     * @return 是否自动显示
     *
     */
    fun isAllowMenuAutoShow(): Boolean = SettingsDataStore.isMiniPlayerMenuAutoShowCurrent() && isMenuShowEnabled()

    /**
     *
     * 推荐列表层是否允许显示
     *
     * @return 是否允许显示
     *
     */
    fun isMenuShowEnabled(): Boolean = SettingsDataStore.isMiniPlayerMenuEnableCurrent() && recommendList.size > 2

    /**
     *
     *  云海频道的临时列表, 用于判断云海频道是否改变. 在添加默认频道和首页频道之前保存
     *
     */
    private val tempChannels = mutableListOf<RecommendItemBean>()


    /**
     * Each entry is split on "#". Part 0 becomes the channelId, and the optional part 1 is passed
     * as subType, which getPlayFromDesc maps to a label. Example: "101#2" gives channelId "101"
     * and subType "2". Entries whose id has no name are skipped. There is no dedupe or count limit
     * here.
     */
    private fun loadYunHaiChannels(target: MutableList<RecommendItemBean>) {
        val channelIds = SurfacePlayManager.disPlayChannelList
        log("loadYunHaiChannels --> $channelIds")
        if (channelIds.isNullOrEmpty()) {
            return
        }
        channelIds.forEach {
            val split = it.split("#")
            val channelData = ChannelDatasMananger.getInstance().queryDataById(split[0])
            val title = channelData?.name
            if (title.isNullOrEmpty()) {
                return@forEach
            }
            val playToUrl = split[0]
            val playFromUrl = split.getOrNull(1) ?: ""
            target.add(newRecommendItem(title, playToUrl, 1, playFromUrl))
        }
    }

    /**
     * Entries without "#" are ignored. An id already present in target is not added again, and a
     * missing name gives an empty title instead of a skip. The size check runs after each entry,
     * so the loop stops once target reaches maxCount. Example: one channel plus two defaults
     * reaches 3.
     */
    private fun loadDefaultChannels(target: MutableList<RecommendItemBean>, maxCount: Int) {
        val channels = ChannelDatasMananger.getInstance().defaultChannelData
        if (channels.isNullOrEmpty()) {
            return
        }
        channels.forEach {
            if (!it.contains("#")) {
                return@forEach
            }
            val split = it.split("#")
            // 去重
            if (!target.any { item -> item.channelId == split[0] }) {
                val channelData = ChannelDatasMananger.getInstance().queryDataById(split[0])
                val title = channelData?.name ?: ""
                val playToUrl = split[0]
                val playFromUrl = split.getOrNull(1) ?: ""
                target.add(newRecommendItem(title, playToUrl, 1, playFromUrl))
            }
            if (target.size >= maxCount) {
                return
            }
        }
    }


    /**
     * maxCount limits the whole target, not only home items. Example: with 3 channels already in
     * the list, at most 2 home entries are added. A null homeContentDatas adds nothing.
     */
    private fun loadHomeChannels(target: MutableList<RecommendItemBean>, maxCount: Int = 5) {
        homeContentDatas?.forEach {
            if (target.size >= maxCount) {
                return
            }
            target.add(
                RecommendItemBean(
                    title = it.title ?: "",
                    icon = it.icon ?: "",
                    cover = it.cover ?: "",
                    type = 2,
                    channelId = "",
                    packageName = it.pkgName ?: "",
                    md5 = it.apkMd5 ?: "",
                    apkSize = it.apkSize ?: 0L,
                    downloadUrl = it.downloadUrl ?: "",
                    link = it.link ?: "",
                    highFragment = it.highFragment ?: ""
                )
            )
        }
    }

    /**
     * Messages are written only when level 4 is loggable.
     */
    internal fun log(msg: String) {
        if (Logger.isLoggable(4)) {
            XLog.log(4, "MiniPlayer: biz-- $msg")
        }
    }

    /**
     *
     * 可推荐的包, 顺序: 1. 云海频道 2.内置频道 3.首页频道.
     *
     * 云海频道不足3个时, 追加默认频道补足3个
     *
     * 不可推荐的包, item为 应用名称
     *
     */
    fun loadRecommendData() {
        log("loadRecommendData")
        // This snapshot is taken before clearing, so the change check further down compares
        // against the previous contents.
        val prv = recommendList.toList()

        recommendList.clear()
        tempChannels.clear()
        val pkg = appData?.pkg
        // Both early returns leave recommendList empty and leave focus and callback untouched.
        if (pkg.isNullOrEmpty()) {
            log("pkg.isNullOrEmpty return")
            return
        }

        if (!isRecommendEnabled()) {
            log("!isRecommendEnabled() return")
            return
        }
        // 1. 云海频道
        // 2. 内置频道
        // 3. 首页频道
        if (isRecommendSupported(pkg)) {
            log("yunhai package: load channel")
            loadYunHaiChannels(recommendList)
            if (recommendList.isNotEmpty()) {
                tempChannels.addAll(recommendList)
            }

            log("yunhai package: load channel result=$recommendList")
            // Default channels only top up the list to 3 entries, counting the channels already
            // loaded.
            if (recommendList.size < 3) {
                log("yunhai package: the channel size is smaller than 3,load default channels.")
                loadDefaultChannels(recommendList, 3)
                log("yunhai package: default channel result = $recommendList.")
            }
        } else {
            log("not yunhai package: load default item")
            // 非推荐频道包名应用,载入 默认名称的Item
            recommendList.add(
                newRecommendItem(
                    title = appData?.name ?: "",
                    channelId = "",
                    type = 2
                )
            )
        }
        log("load home channels.")
        // 4. 首页频道
        loadHomeChannels(recommendList)
        log(" home channels result = $recommendList")
        // 5. 追加更多item
        if (recommendList.size > 1) {
            recommendList.add(
                RecommendItemBean(
                    title = "",
                    icon = "",
                    cover = "",
                    type = 3,
                    channelId = "",
                    packageName = "",
                    md5 = "",
                    apkSize = 0L,
                    downloadUrl = "",
                    link = "",
                    highFragment = ""
                )
            )
        }
        // 云海频道有变化时, 重置当前焦点
        if (tempChannels.isNotEmpty() && !prv.containsAll(tempChannels)) {
            log("yunhai package: channels =$tempChannels prv=$prv ")
            log("yunhai package: prv yunhai channels changed. set current focus ")
            setCurrentFocusItem(recommendList.first())
        }
    }

    private fun setCurrentFocusItem(item: RecommendItemBean?) {
        // A null item clears the channel id and still notifies, unless focus was already null.
        if (currentFocusItemBean == item) {
            return
        }
        currentFocusChannelId = item?.playSourceUrl ?: ""
        currentFocusItemBean = item
        callback.onCurrentChannelIdChanged(item)
    }

    /**
     *
     * 数字键切台后, 更新频道状态
     *
     * <br>更新后: layer内容列表内有数字键对应的item时, 当前焦点设置到数字键item上
     * <br>更新后: layer内容列表内 没有 数字键对应的item时, reload列表
     *
     * @param newChannelId 数字键对应的频道id
     *
     */
    fun updateCurrentChannelByNumberKey(newChannelId: String) {
        updateCurrentChannelByOtherImpl("NumberKey", newChannelId)
    }

    fun updateCurrentChannelByYunHaiReturn(channelId: String): Boolean {
        return updateCurrentChannelByOtherImpl("YunHaiReturn", channelId)
    }

    /**
     * Items are matched by playSourceUrl. Returns true only when the list is rebuilt, and a
     * rebuild sets focus only if the first-group channels changed. Returns false whenever a match
     * is found, even if focus was already on it.
     */
    private fun updateCurrentChannelByOtherImpl(tag: String, newChannelId: String): Boolean {
        val index = recommendList.indexOfFirst { newChannelId == it.playSourceUrl }
        log(
            "updateCurrentChannelByOtherImpl" +
                    " -> $tag" +
                    " newChannelId=$newChannelId" +
                    " index=$index"
        )
        // 列表中没有该频道时reload列表, 否则设置焦点
        if (index < 0) {
            log("updateCurrentChannelByOtherImpl -> $tag  reload recommend")
            loadRecommendData()
            return true
        } else {
            log("updateCurrentChannelByOtherImpl -> $tag set current")
            setCurrentFocusItem(recommendList[index])
        }
        return false
    }


    fun getPlayFromDesc(item: RecommendItemBean): String {
        // The subType values come from the "#" suffix in channel entries, or from the default "4"
        // in newRecommendItem.
        return when (item.subType) {
            "1" -> "上次播放频道"
            "2" -> "收藏"
            "3" -> "热播"
            "4" -> "默认"
            else -> ""
        }
    }

    /**
     * Package, cover, md5, size and url are copied from the current appData. icon, link and
     * highFragment are always empty.
     */
    private fun newRecommendItem(
        title: String,
        channelId: String,
        type: Int,
        subType: String = "4"
    ) = RecommendItemBean(
        title = title,
        icon = "",
        packageName = appData?.pkg ?: "",
        cover = appData?.img ?: "",
        type = type,
        md5 = appData?.md5 ?: "",
        apkSize = appData?.size ?: 0,
        downloadUrl = appData?.url ?: "",
        channelId = channelId,
        link = "",
        highFragment = "",
        subType = subType
    )

}
