/*
 * Fetches weather for a city code, working the code out when none is given. The one-argument
 * getWeather calls getCityCode, which first reads "city_code" from HomeCacheManager. Otherwise it
 * loads region data, asks for IP info and maps that info's geo field to a city code through
 * provinceList and regionMap. loadRegionData parses the "regions" asset into these two shared
 * fields, and later calls reuse them once both are set. If any step yields null, getWeather
 * returns null without requesting weather.
 */
package com.cytavel.launcher.home.manager

import android.util.Log
import com.elvishew.xlog.XLog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.cytavel.launcher.App
import com.cytavel.launcher.network.AppNetwork
import com.cytavel.launcher.network.module.IpResponse
import com.cytavel.launcher.network.module.RegionData
import com.cytavel.launcher.network.module.WeatherResponse
import com.cytavel.log.Logger
import com.cytavel.tvcore.ext.getAssetsData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object WeatherManager {

    var provinceList: List<RegionData>? = null

    var regionMap: Map<String, List<RegionData>>? = null

    suspend fun getWeather(url: String) : WeatherResponse? {
        val cityCode = getCityCode() ?: return null
        return getWeather(url, cityCode)
    }

    suspend fun getWeather(
        url: String,
        cityCode: String
    ): WeatherResponse? {
        return AppNetwork.getWeatherConfig(url, cityCode)
    }

    private suspend fun getCityCode(): String? {
        val cityCode = HomeCacheManager.getString("city_code", null)
        if (cityCode != null) return cityCode

        // The province and city lookups below rely on both region fields being set.
        if (loadRegionData().not()) return null

        val ipInfo: IpResponse = AppNetwork.getIPInfo() ?: return null
        Log.e("xp_Log", "get ipinfo: ${ipInfo}")
        val geo = ipInfo.geo ?: return null
        return try {
            // geo looks like "<x>.<province>.<city>"
            val (_, province, city) = geo.split(Regex("\\."))
            val provinceCode = province.toInt()
            val cityGeoCode = city.toInt()
            // With provinceCode 12, this finds the level-2 entry whose geoCode is 12. Its code
            // then selects the city list in regionMap, where the entry with geoCode 34 supplies
            // the returned code.
            val provinceData = provinceList!!.find { it.geoCode == provinceCode } ?: return null
            regionMap!![provinceData.code]!!.find { it.geoCode == cityGeoCode }?.code
        } catch (e: Throwable) {
            if (Logger.isLoggable(5)) {
                XLog.log(5, Unit.toString(), e)
            }
            null
        }
    }

    /**
     * Runs on Dispatchers.Default. The asset is parsed only while either field is null, and the
     * result is true once both are set.
     */
    suspend fun loadRegionData(): Boolean = withContext(Dispatchers.Default) {
        if (isRegionDataEmpty()) {
            getRegionData()
        }
        isRegionDataEmpty().not()
    }

    private fun isRegionDataEmpty(): Boolean {
        return provinceList == null ||
                regionMap == null
    }

    private suspend fun getRegionData() {
        val regionData = App.getInstance().getAssetsData("regions")
        val regionList: ArrayList<RegionData> = Gson().fromJson(
            regionData, object : TypeToken<ArrayList<RegionData>>() {}.type
        )

        val provinceList = arrayListOf<RegionData>()
        val regionMap = linkedMapOf<String, MutableList<RegionData>>()
        regionList.forEach {
            // Level 2 entries are provinces. Level 3 entries are cities grouped under their
            // parentCode, in asset order. Other levels are dropped.
            when (it.level) {
                2 -> provinceList.add(it)
                3 -> {
                    val list = regionMap[it.parentCode] ?: mutableListOf()
                    list.add(it)
                    regionMap[it.parentCode] = list
                }
            }
        }
        // The fields are set only after the whole parse succeeds, so a parse failure leaves them
        // null, and the next loadRegionData call retries.
        this@WeatherManager.provinceList = provinceList
        this@WeatherManager.regionMap = regionMap
    }
}
