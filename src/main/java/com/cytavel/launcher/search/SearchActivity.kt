/*
 * Hosts the search screen: it builds a SearchView, fills it with recommendations and search
 * results, and downloads and installs apps the view asks for. At creation the view is added to the
 * layout, and once it is posted the search config is fetched on the IO dispatcher and shown as
 * recommendations or as the empty view. The view calls back into search() and startDownload()
 * through StartSearch. Each new search cancels the previous job, and results are shown only if the
 * input is still unchanged. Downloads report progress to the view, then install the APK and track
 * the event on a background thread.
 */
package com.cytavel.launcher.search

import android.os.Bundle
import android.widget.FrameLayout
import com.cytavel.launcher.App
import com.cytavel.launcher.R
import com.cytavel.launcher.anyalytics.tea.TeaTrack
import com.cytavel.launcher.base.CoroutineActivity
import com.cytavel.launcher.home.manager.HomeCacheManager
import com.cytavel.launcher.network.AppNetwork
import com.cytavel.launcher.network.HttpHeader
import com.cytavel.launcher.network.module.SearchBeanResponse
import com.cytavel.launcher.network.module.SearchConfigResponse
import com.cytavel.launcher.network.module.SearchDataBean
import com.cytavel.launcher.search.it.StartSearch
import com.cytavel.launcher.task.AppManager
import com.cytavel.launcher.utils.AuthUtil
import com.cytavel.pkginstaller.InstallManager
import com.cytavel.tvcore.ext.toast
import com.cytavel.tvcore.util.NetworkUtil
import com.velnera.appengine.download.DownloadCallBack
import com.velnera.appengine.download.DownloadManager
import java.io.File
import java.util.Locale
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SearchActivity : CoroutineActivity(), StartSearch {

    /**
     * Holds the most recent search coroutine so search() can cancel it before starting the next
     * one, leaving only one lookup in flight.
     */
    private var preSearchJob: Job? = null

    private var playRunnable: Runnable? = null
    /**
     * Creates the Runnable on first access and caches it, so onBackPressed removes the same
     * instance each time.
     */
    private val layoutRunnable
        get() = playRunnable ?: Runnable { layoutRunnableBlock() }.also {
            playRunnable = it
        }

    private lateinit var searchView: SearchView
    private lateinit var parent: FrameLayout
    /**
     * Absolute path of the last APK that finished downloading, written in onSuccess.
     */
    var tmpPath = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_search)
        parent = findViewById(com.velnera.zhuomian.R.id.fl_parent)
        layoutRunnableBlock()
    }

    /**
     * Registers this activity as the view's StartSearch callback before adding it to parent, so
     * search and download requests come back to the methods below.
     */
    private fun layoutRunnableBlock() {
        searchView = SearchView(this)
        searchView.setSearchCallBack(this)
        parent.addView(searchView)

        // Deferring with post lets the view attach before the network request starts and the
        // result is drawn.
        searchView.post {
            refreshRecommend()
        }
    }

    private fun refreshRecommend() = launch {
        val result = withContext(Dispatchers.IO) {
            getSearchConfig(HomeCacheManager.getSearchConfigUrl())
        }

        val repository = result?.data?.contentsMerge

        (if (repository == null || repository.isEmpty()) {
            searchView.showEmptyView()
        } else {
            searchView.freshRecommendDatas(repository)

            searchView.showRecommendView(true)
        })
    }

    /**
     * The request uses the lowercased key, but the staleness check compares the original key. For
     * example, if "Ab" is sent and the input is "Abc" by the time the result arrives, that result
     * is dropped.
     */
    private fun startSearch(key: String) = launch {
        val url = HomeCacheManager.getSearchUrl()
        val result = getSearch(url, key.lowercase(Locale.ROOT))

        // Ignore results for an input that has changed in the meantime
        if (key != searchView.getCurrentSearchInput()) {
            return@launch
        }

        val repository = result?.data
        (if (repository == null || repository !is ArrayList<*>) {
            searchView.showEmptyView()
        } else {
            searchView.freshSearchDatas(repository as List<SearchDataBean>)
        })
    }

    private suspend fun getSearch(url: String, key: String): SearchBeanResponse? {
        return AppNetwork.getSearchKeyCall(url, key)
    }

    private suspend fun getSearchConfig(url: String): SearchConfigResponse? {
        return AppNetwork.getSearchConfigCall(url)
    }

    /**
     * Cancelling first means a slow earlier query cannot overwrite the view after a newer one
     * starts.
     */
    override fun search(key: String) {
        preSearchJob?.cancel()
        preSearchJob = startSearch(key)
    }

    override fun startDownload(
        pkg: String,
        url: String,
        md5: String,
        name: String,
        size: Long,
        type: Int
    ) {
        // If any required field is blank, the method returns without any message or download.
        if (pkg.isBlank() || url.isBlank() || md5.isBlank() || name.isBlank()) {
            return
        }
        // The md5 is passed as the second and third arguments and also names the target file, so
        // an md5 of "a1b2" saves to filesDir/a1b2.apk.
        DownloadManager.getInstance(baseContext).apply {
            startDownload(
                AuthUtil.authUrl(url),
                md5,
                md5,
                size,
                filesDir.absolutePath + File.separator + "$md5.apk",
                HttpHeader.downloadHeader, object : DownloadCallBack() {
                    override fun onStarted() {
                        searchView.showDownloadView()
                    }

                    override fun onLoading(current: Long, total: Long) {
                        // Integer percentage of bytes received: 512 of 2048 gives 25.
                        searchView.showProgress((current * 100 / total).toInt(), name)
                    }

                    override fun onSuccess(file: File) {
                        tmpPath = file.absolutePath
                        // Tracking and installation run on a separate thread, and hideDownloadView
                        // below runs at once without waiting for them.
                        thread {
                            val map = mutableMapOf<String, String>()

                            // Type 1 and type 2 each map to a fixed label, and any other value
                            // maps to a third one, which is sent as "from".
                            val from = when (type) {
                                1    -> {
                                    "推荐频道"
                                }
                                2    -> {
                                    "推荐内容"
                                }
                                else -> {
                                    "搜索"
                                }
                            }
                            map["from"] = from
                            map["appPkg"] = pkg
                            map["appName"] = name

                            val event_name = "app_install"
                            TeaTrack.trackNewAppEvent(event_name, map)
                            InstallManager.installApp(App.instance, file, true)
                        }
                        searchView.hideDownloadView()
                    }

                    override fun onError(e: Throwable?) {
                        // The toast text depends on whether the device is still connected.
                        if (NetworkUtil.isConnected(App.instance)) {
                            toast(R.string.home_download_failed)
                        } else {
                            toast(R.string.home_download_failed_no_network)
                        }
                        searchView.hideDownloadView()
                        // If the package is already present even though the download failed, it is
                        // opened with the same source label used for tracking.
                        if (InstallManager.isAppInstalled(App.instance, pkg)) {
                            val from = when (type) {
                                1    -> {
                                    "推荐频道"
                                }
                                2    -> {
                                    "推荐内容"
                                }
                                else -> {
                                    "搜索"
                                }
                            }
                            AppManager.openApp(App.instance, pkg, from)
                        }
                    }

                    override fun onCancelled() {}
                })
        }
    }

    /**
     * While a keyword is present, back only deletes it. Only a press with no keyword removes the
     * pending layout callback and leaves the screen.
     */
    override fun onBackPressed() {
        if (searchView.hasKeyWord()) {
            searchView.deleteKeyWord()
            return
        }
        parent.removeCallbacks(layoutRunnable)

        super.onBackPressed()
    }
}
