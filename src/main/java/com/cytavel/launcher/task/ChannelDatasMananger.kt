/*
 * Keeps one shared list of channel records fetched from the network and looks records up by number
 * or code. loadData clears the list, fetches it on an IO coroutine, stores the response data and
 * then calls back on the main thread. Every reader returns null while the list is null or empty.
 */
package com.cytavel.launcher.task

import android.text.TextUtils

import com.cytavel.launcher.home.manager.HomeCacheManager
import com.cytavel.launcher.network.AppNetwork
import com.cytavel.launcher.network.module.ChannelData
import com.cytavel.launcher.network.module.ChannelDataResponse

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChannelDatasMananger private constructor() {

    companion object {
        // 单例模式
        val instance: ChannelDatasMananger = ChannelDatasMananger()
        @JvmName("requireInstance") fun getInstance() = instance
    }

    private var channelDatas: List<ChannelData>? = null

    interface ChannelDataCallBack {
        fun dataSuccess()
    }

    fun loadData(callBack: ChannelDataCallBack) {
        // The list is cleared first, so lookups return null while a fetch is in flight rather than
        // serving the previous list.
        channelDatas = null
        GlobalScope.launch(Dispatchers.IO) {
            val channelDataResponse = getChanneldatas()
            channelDatas = channelDataResponse?.data
            // The callback runs even when the response or its data is null, and in that case every
            // lookup keeps returning null.
            withContext(Dispatchers.Main) { callBack.dataSuccess() }
        }
    }

    suspend fun getChanneldatas(): ChannelDataResponse? {
        return AppNetwork.getChannelDatas(HomeCacheManager.channelDatasUrl)
    }

    fun queryDataByNumber(num: Int): ChannelData? {
        if (channelDatas == null || channelDatas != null && channelDatas!!.size == 0) {
            return null
        }

        // A linear scan that returns the first record whose channelNum equals num, or null if none
        // matches.
        channelDatas?.forEach { temp ->
            if (temp.channelNum != null && temp.channelNum == num) {
                return temp
            }
        }
        return null
    }

    fun queryDataById(channelId: String): ChannelData? {
        if (channelDatas == null || channelDatas != null && channelDatas!!.size == 0) {
            return null
        }
        // An empty channelId returns null before the scan, and records with an empty code are
        // skipped, so the first exact code match wins.
        if (TextUtils.isEmpty(channelId)) {
            return null
        }
        channelDatas?.forEach { temp ->
            if (!TextUtils.isEmpty(channelId) && !TextUtils.isEmpty(temp.code) && TextUtils.equals(temp.code, channelId)) {
                return temp
            }
        }
        return null
    }

    /**
     * 默认的频道数据
     */
    val defaultChannelData: List<String>?
        get() {
            if (channelDatas == null || channelDatas != null && channelDatas!!.size == 0) {
                return null
            }
            val list: MutableList<String> = ArrayList()
            channelDatas?.forEach { temp ->
                if (TextUtils.equals("kb-cctv1", temp.code) || TextUtils.equals("kb-cctv5", temp.code) || TextUtils.equals(
                        "kb-cctv13",
                        temp.code
                    )
                ) {
                    // Each match gets the suffix #4, so kb-cctv5 becomes kb-cctv5#4. Entries
                    // follow the list's order, not the order of the three codes.
                    list.add(temp.code + "#4")
                }
            }
            // 没有匹配的频道时取前三个
            if (list.isEmpty()) {
                // When no named code is present, the first records are taken instead, up to three,
                // so a two-record list yields two entries.
                for (temp in channelDatas!!) {
                    if (list.size >= 3) {
                        break
                    }
                    list.add(temp.code + "#4")
                }
            }
            return list
        }
}
