/*
 * Implements a TV search panel in which a number pad feeds characters into a text field, and a
 * text watcher debounces each change by 200 ms before handing the keyword to an external
 * StartSearch. Results passed to freshSearchDatas fill a four-column grid, or an empty or error
 * panel when there are none. While the field is empty, a two-column recommendation grid filled by
 * freshRecommendDatas is shown instead. Both grid adapters report focus, click and border events
 * back to this view. The view moves focus to the delete key, animates the left panel's width, and
 * on click opens an installed app or asks StartSearch to download it. Download state is set from
 * outside and blocks a second download while it is on.
 */
package com.cytavel.launcher.search

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.leanback.widget.Presenter
import androidx.leanback.widget.VerticalGridView

import com.bytedance.applog.tracker.Tracker
import com.elvishew.xlog.XLog
import com.cytavel.launcher.App
import com.cytavel.launcher.R
import com.cytavel.launcher.anyalytics.tea.TeaTrack
import com.cytavel.launcher.network.module.ChannelsBean
import com.cytavel.launcher.network.module.ContentsBean
import com.cytavel.launcher.network.module.SearchDataBean
import com.cytavel.launcher.plugin.PluginManager
import com.cytavel.launcher.search.it.SearchNumCallback
import com.cytavel.launcher.search.it.StartSearch
import com.cytavel.launcher.ui.view.SearchNumView
import com.cytavel.launcher.ui.view.TextProgressBar
import com.cytavel.launcher.utils.AnimateUtils
import com.cytavel.log.Logger
import com.cytavel.pkginstaller.InstallManager
import com.cytavel.tvcore.ext.toast
import com.cytavel.tvcore.recyclerview.interfaces.OnItemViewClickedListener
import com.cytavel.tvcore.recyclerview.interfaces.OnItemViewFocusedListener
import com.cytavel.tvcore.recyclerview.interfaces.OverstepBorderListener
import com.cytavel.tvcore.util.HandlerUtil
import com.cytavel.tvcore.util.NetworkUtil
import com.velnera.analytics.Moneyball
import com.velnera.uicompat.scale.ScaleCalculator
import java.util.Locale

class SearchView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RelativeLayout(context, attrs, defStyleAttr), OverstepBorderListener, OnItemViewFocusedListener, OnItemViewClickedListener {

    /**
     * Recommendation grid, assigned in initViews during init, so it is always set before any other
     * method can run.
     */
    private lateinit var contentRecommendGv: VerticalGridView

    private var resultGv: VerticalGridView? = null

    private var del: View? = null

    private var rlLeft: RelativeLayout? = null

    private var editText: EditText? = null

    private var txtProgressBar: TextProgressBar? = null

    private var searchResultAdapter: SettingResultAdapter? = null

    private var settingVodAdapter: SettingVodAdapter? = null

    private var centerLine: View? = null

    private var startSearch: StartSearch? = null

    private var callback: SearchNumCallback? = null

    private var searchNumView: SearchNumView? = null
    private var llVodRecommend: LinearLayout? = null
    private var errorTip: TextView? = null
    private var resultTv: TextView? = null
    private var remoteName: TextView? = null
    private var llResult: FrameLayout? = null
    private var linearTip: LinearLayout? = null
    private var llremoteTip: LinearLayout? = null
    /**
     * Set only by showDownloadView and hideDownloadView; while true, onItemClicked refuses to
     * start another download for an uninstalled item.
     */
    private var isDownloading: Boolean = false
    private var emptyView: LinearLayout? = null
    /**
     * Created once by getSearchRunnable and reused, so removeCallbacks always finds the same
     * instance that postDelayed queued.
     */
    private var searchRunnable: Runnable? = null
    /**
     * Mirrors whether the delete key currently has focus; it is only written, in the delete key's
     * focus listener.
     */
    private var clickDel: Boolean = false
    /**
     * Last text seen by the watcher. It lets the watcher tell clearing a real query apart from an
     * empty field, and lets the clear key skip work when nothing was ever typed.
     */
    private var lastKeyWord = ""
    /**
     * Built lazily in setEditListener. It stays null until then, so the watcher must be set up
     * before it is attached in initViews.
     */
    private var watcher: TextWatcher? = null

    fun setCallback(callback: SearchNumCallback?) {
        this.callback = callback
    }

    init {
        inflate(context, R.layout.view_search, this)
        initViews()
    }

    private fun initViews() {
        editText = findViewById(R.id.search_keytv)
        resultTv = findViewById(R.id.search_channel_content)
        resultGv = findViewById(R.id.search_channel_rv)
        linearTip = findViewById(R.id.linear_tip)
        llremoteTip = findViewById(R.id.ll_remote_tip)
        remoteName = findViewById(R.id.tv_remote_name)
        llremoteTip = findViewById(R.id.ll_remote_tip)
        txtProgressBar = findViewById(R.id.pg_remote_progress)
        rlLeft = findViewById(R.id.rl_left)
        // Result grid uses four columns with equal scaled gaps; the recommendation grid below uses
        // two.
        resultGv?.setNumColumns(4)
        resultGv?.setVerticalSpacing(ScaleCalculator.getInstance().scaleHeight(48))
        resultGv?.setHorizontalSpacing(ScaleCalculator.getInstance().scaleWidth(48))
        searchResultAdapter = SettingResultAdapter(context)
        resultGv?.setAdapter(searchResultAdapter)
        searchResultAdapter?.apply {
            setOnItemViewFocusedListener(this@SearchView)
            setOverstepBorderListener(this@SearchView)
            setOnItemViewClickedListener(this@SearchView)
        }

        llResult = findViewById(R.id.ll_result)
        centerLine = findViewById(R.id.search_recommend_center_line)
        llVodRecommend = findViewById(R.id.search_recommend_layout)
        contentRecommendGv = findViewById(R.id.search_hot_content)
        with(contentRecommendGv) {
            setVerticalSpacing(ScaleCalculator.getInstance().scaleHeight(48))
            setHorizontalSpacing(ScaleCalculator.getInstance().scaleHeight(78))
            // Width 0 with weight 1 makes the recommendation block take the leftover space in its
            // parent. The cast assumes that parent is a LinearLayout.
            llVodRecommend?.apply vod@{
                (this.layoutParams as LinearLayout.LayoutParams).apply {
                    width = 0
                    weight = 1.0f
                    this@vod.setLayoutParams(this)
                }
            }
        }
        contentRecommendGv.setNumColumns(2)

        emptyView = findViewById(R.id.search_fail)
        errorTip = findViewById(R.id.tv_error_tip)
        val clear = findViewById<View>(R.id.search_clear)
        del = findViewById(R.id.search_del)
        val hintTip = findViewById<TextView>(R.id.tv_hint_tip)
        val locale: Locale = context.resources.configuration.locale
        val language: String = locale.language
        // English locales get a plain hint string. Any other language keeps the layout's hint text
        // and colours two character ranges in it.
        if ("en" == language) {
            hintTip.text = context.resources.getString(R.string.overlay_search_input1)
        } else {
            val text = hintTip.text
            val text1 = SpannableStringBuilder(text)
            val protaiConfig = Color.parseColor("#3D83FF")

            // 使用 ForegroundColorSpan 将指定文字高亮
            text1.setSpan(
                ForegroundColorSpan(protaiConfig),
                6,
                9,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            val cooking = Color.parseColor("#3D83FF")
            // Second highlighted range, covering indices 10 and 11 in the same colour.
            text1.setSpan(
                ForegroundColorSpan(cooking),
                10,
                12,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            hintTip.text = text1

        }

        searchNumView = findViewById(R.id.search_num)
        settingVodAdapter = SettingVodAdapter(context)
        contentRecommendGv.adapter = settingVodAdapter
        settingVodAdapter?.apply {
            setOverstepBorderListener(this@SearchView)
            setOnItemViewClickedListener(this@SearchView)
            setOnItemViewFocusedListener(this@SearchView)
        }

        searchNumView?.requestFocusO()
        // Must run before the next two lines, because it creates the watcher those lines register.
        setEditListener()
        // Removing before adding keeps the same watcher from being registered twice on the field.
        editText?.removeTextChangedListener(watcher)
        editText?.addTextChangedListener(watcher)


        clearClickListener(clear)
        del?.let { deleteClickListener(it) }

    }

    private fun clearClickListener(it: View) {
        it.setOnClickListener(object : OnClickListener {
            override fun onClick(p0: View?) {
                Tracker.onClick(p0)

                // Nothing to clear: the field is blank and no keyword was ever recorded, so the
                // result list is left alone.
                if (editText?.text.isNullOrBlank() && lastKeyWord.isBlank()) {
                    return
                }
                // The result grid is emptied right away. Clearing the text then triggers the
                // watcher, which cancels any pending search and switches back to the
                // recommendation view.
                searchResultAdapter?.apply {
                    val list = ArrayList<SearchDataBean>()
                    setData(list)
                }
                editText?.setText("")
            }
        })
        it.setOnKeyListener(object : OnKeyListener {
            override fun onKey(p0: View?, keyCode: Int, event: KeyEvent?): Boolean {
                // D-pad left on the clear key is passed to the outer callback and consumed on key
                // down. The matching key up and all other keys fall through with false, so normal
                // handling applies.
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        if (event!!.action == KeyEvent.ACTION_DOWN) {
                            callback?.callKeyLeft()
                            return true
                        }
                    }
                }

                return false
            }
        })
    }

    private fun deleteClickListener(it: View) {
        it.setOnClickListener(object : OnClickListener {
            override fun onClick(p0: View?) {
                Tracker.onClick(p0)

                val text = editText?.text.toString()
                if (TextUtils.isEmpty(text)) {
                    return
                }
                // Deletes the last character; for example "123" becomes "12" and "1" becomes an
                // empty field. Each setText goes through the watcher, which restarts the debounced
                // search.
                if (text.length == 1) {
                    editText?.setText("")
                } else {
                    editText?.setText(text.substring(0, text.length - 1))
                }
            }

        })
        del?.setOnFocusChangeListener(object : OnFocusChangeListener {
            override fun onFocusChange(p0: View?, p1: Boolean) {
                Tracker.onFocusChange(p0, p1)

                clickDel = p1
            }

        })
    }

    fun setEditListener() {
        // Adapter that turns number-pad events into edits of the text field and into focus moves.
        searchNumView?.setCallback(object : SearchNumCallback {
            override fun clickNum(value: String) {
                if (TextUtils.isEmpty(value)) {
                    return
                }
                // Appends the pressed value: an empty field with "5" becomes "5", and "12" with
                // "3" becomes "123".
                if (TextUtils.isEmpty(editText?.text)) {
                    editText?.setText(
                        if (value == null)
                            ""
                        else
                            value
                    )
                } else {
                    val currentSearchInput: String? = editText?.text.toString()
                    editText?.setText(currentSearchInput + value)
                }
            }

            // Back on the pad acts as backspace while there is text, by clicking the delete key.
            // Only an empty field passes the dismiss on to the outer callback.
            override fun callDismiss() {
                if (editText == null) {
                    return
                }
                if (TextUtils.isEmpty(editText?.text.toString())) {
                    if (callback != null) {
                        callback?.callDismiss()
                    }
                } else {
                    if (del != null) {
                        del!!.performClick()
                    }
                }
            }

            override fun callKeyRight() {
                // Focus moves right into the recommendations only while they are visible; with
                // results showing, the key is ignored here.
                if (llVodRecommend != null && llVodRecommend!!.visibility == View.VISIBLE) {
                    contentRecommendGv.requestFocus()
                }
            }

            override fun callKeyLeft() {
                callback?.callKeyLeft()
            }

            override fun callKeyUp() {}
        })
        if (watcher == null) {
            watcher = object : TextWatcher {
                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                }

                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
                // Runs after every text change, including the programmatic setText calls from the
                // pad, the delete key and the clear key.
                override fun afterTextChanged(p0: Editable?) {
                    if (Logger.isLoggable(Log.DEBUG)) {
                        XLog.log(Log.DEBUG, "search: afterTextChanged:${p0}")
                    }
                    // The field was just cleared after holding a query: the pending search is
                    // cancelled, the tip returns and the recommendations are shown. In this branch
                    // lastKeyWord keeps its old value.
                    if (p0.isNullOrEmpty() && !lastKeyWord.isNullOrEmpty()) {
                        HandlerUtil.getInstance()?.handler?.removeCallbacks(getSearchRunnable()!!)
                        linearTip?.visibility = VISIBLE
                        showRecommendView(false)
                        return
                    } else {
                        lastKeyWord = p0.toString()
                    }
                    // At 21 characters or more, the pending search is cancelled and a toast is
                    // shown instead of searching. lastKeyWord has already been set to the long
                    // text.
                    if (p0.toString().length > 20) {
                        HandlerUtil.getInstance()?.handler?.removeCallbacks(getSearchRunnable()!!)
                        context.toast("已超过最大输入字数")
                        return
                    }
                    linearTip?.visibility = GONE
                    startSearch()
                }

            }
        }
    }

    private fun startSearch() {
        // Debounce: each change removes the queued runnable and queues it again 200 ms later.
        // Typing "1" then "2" 100 ms apart therefore runs a single search for "12", 200 ms after
        // the second key.
        HandlerUtil.getInstance()?.handler?.removeCallbacks(getSearchRunnable()!!)
        HandlerUtil.getInstance()?.handler?.postDelayed(getSearchRunnable()!!, 200)
    }

    fun setSearchCallBack(startSearch: StartSearch) {
        this.startSearch = startSearch
    }

    /**
     * Fills the recommendation grid and logs that the suggestion list was shown.
     */
    fun freshRecommendDatas(contents: List<ContentsBean>?) {
        settingVodAdapter?.setData(contents)
        val map = mutableMapOf<String, Any?>()
        map["type"] = "内容"
        map["title"] = "热门内容"
        TeaTrack.trackNewAppEvent("searchadvice_show", map)
    }

    fun freshSearchDatas(searchDatas: List<SearchDataBean>) {
        // An empty result list shows the empty panel with its default tip; the result adapter
        // keeps its previous data.
        if (searchDatas.isEmpty()) {
            showEmptyView()
            return
        }
        showResultView()
        searchResultAdapter?.setData(searchDatas)
    }

    override fun onOverstepBorder(
        containerView: View?,
        viewHolder: Presenter.ViewHolder?,
        overStep: Int
    ): Boolean {
        // An overStep of 0 from either grid moves focus to the delete key and consumes the event.
        // For the result grid, the collapsed left panel is also widened back to its scaled 790
        // width. Other directions return false and are handled elsewhere.
        if (viewHolder is SettingVodAdapter.SettingViewHolder) {
            if (overStep == 0) {
                del?.requestFocus()
                return true
            }
        } else if (viewHolder is SettingResultAdapter.SettingViewHolder) {
            if (overStep == 0) {
                // 焦点从搜索内容跳转到删除键
                AnimateUtils.layoutWidthAnimation(
                    rlLeft!!,
                    ScaleCalculator.getInstance().scaleWidth(790)
                )
                del?.requestFocus()
                return true
            }
        }
        return false
    }

    /**
     * The default tip is used only when the network is connected. With no connection, the
     * no-network string replaces whatever tip was passed.
     */
    fun showEmptyView(tip: String? = context.resources.getString(R.string.search_empty_tip)) {
        if (Logger.isLoggable(Log.DEBUG)) {
            XLog.log(Log.DEBUG, "search: showEmptyView:${tip}")
        }
        llResult?.visibility = VISIBLE
        emptyView?.visibility = VISIBLE
        if (NetworkUtil.isConnected(context)) {
            errorTip?.text = tip
        } else {
            errorTip?.text =
                context.resources.getString(R.string.overlay_search_nonet)
        }
        resultGv?.visibility = GONE
        resultTv?.visibility = GONE
    }

    fun showResultView() {
        llResult?.visibility = VISIBLE
        emptyView?.visibility = GONE
        resultGv?.visibility = VISIBLE
        resultTv?.visibility = VISIBLE
        llVodRecommend?.visibility = GONE
        centerLine?.visibility = GONE
    }

    /**
     * When isFirstSet is false and the recommendation adapter holds no items, the empty panel is
     * shown instead, so the user never sees a blank grid.
     */
    fun showRecommendView(isFirstSet: Boolean) { //推荐显示
        if (!isFirstSet) {
            if (settingVodAdapter != null && settingVodAdapter?.itemCount == 0) {
                showEmptyView()
                return
            }
        }
        llResult?.visibility = GONE
        llVodRecommend?.visibility = VISIBLE
    }

    /**
     * 获取Runnable
     *
     */
    private fun getSearchRunnable(): Runnable? {
        // Lazily builds the single shared runnable that runs searchChannel when the debounce delay
        // ends.
        if (searchRunnable == null) {
            searchRunnable = object : Runnable {
                override fun run() {
                    searchChannel()
                }
            }
        }
        return searchRunnable
    }

    /**
     * The body of the debounced search. It rereads the field at run time, so the search uses the
     * latest text rather than the text at the time it was queued.
     */
    private fun searchChannel() {
        llResult?.visibility = VISIBLE
        if (editText == null) {
            return
        }
        var keyWord = editText?.text.toString()
        // An empty field stops here after the result area was already made visible, so no search
        // is sent.
        if (TextUtils.isEmpty(keyWord)) {
            return
        }
        llVodRecommend!!.visibility = GONE
        val locale: Locale = context.resources.configuration.locale
        val language: String = locale.language
        // The result header is built from the keyword, using an English template for "en" and a
        // Chinese one for every other language.
        var searchTip =
            String.format("All “%s” Search results", keyWord)
        if ("en" != language) {
            searchTip = String.format("全部“%s”的搜索结果", keyWord)
        }
        resultTv?.setText(searchTip)
        val map = mutableMapOf<String, Any?>()
        map["searchWord"] = keyWord
        TeaTrack.trackNewAppEvent("search", map)
        // The keyword is logged as a search event before being handed to StartSearch.
        startSearch?.search(keyWord)
    }

    fun getCurrentSearchInput(): String {
        return editText?.text?.toString() ?: ""
    }


    override fun onItemFocusChanged(
        containerView: View?,
        itemViewHolder: Presenter.ViewHolder?,
        item: Any?,
        position: Int,
        hasFocus: Boolean
    ) {
        // Recommendation items update their focus styling and log a selection event when a content
        // item gains focus. Result items update their styling and collapse the left panel to width
        // 0, which onOverstepBorder and deleteKeyWord later widen again.
        if (itemViewHolder is SettingVodAdapter.SettingViewHolder) {
            settingVodAdapter?.updateItemFocus(itemViewHolder, hasFocus, item)
            if (item is ContentsBean && hasFocus) {
                val map = mutableMapOf<String, Any?>()
                map["type"] = "内容"
                map["title"] = item.title
                TeaTrack.trackNewAppEvent("searchadvice_select", map)
            }
        } else if (itemViewHolder is SettingResultAdapter.SettingViewHolder) {
            searchResultAdapter?.updateItemFocus(itemViewHolder, hasFocus, item as SearchDataBean)
            AnimateUtils.layoutWidthAnimation(rlLeft!!, 0)
        }
    }

    /**
     * Pulls the package, download and launch fields from the three item kinds. It then either
     * launches the installed app or starts a download. type falls back to 3, which matches neither
     * launch branch.
     */
    override fun onItemClicked(containerView: View?, position: Int, itemViewHolder: Presenter.ViewHolder?, item: Any?) {
        val searchChannel: Boolean = item is SearchDataBean
        val contentsBean: Boolean = item is ContentsBean
        val channel: Boolean = item is ChannelsBean
        var pkgName: String? = ""
        var md5: String? = ""
        var appName: String? = ""
        var size: Long? = 0L
        var title: String? = ""
        var title2: String? = ""
        var type: Int? = 3
        var waysSrc = ""
        var url: String? = ""
        var link: String? = ""
        // only clicks on search results are reported as search_click
        var fromSearch = false
        // Channel recommendations are always treated as live (type 1) and launched by title.
        if (channel) {
            val channelsBean = item as ChannelsBean?
            pkgName = channelsBean!!.pkgName
            md5 = channelsBean.apkMd5
            appName = channelsBean.appName
            size = channelsBean.apkSize
            url = channelsBean.downloadUrl
            title = channelsBean.title
            type = 1
            title2 = channelsBean.title
            val map = mutableMapOf<String, Any?>()
            map["type"] = "频道"
            map["title"] = channelsBean.title
            TeaTrack.trackNewAppEvent("searchadvice_click", map)
            Moneyball.onEvent("searchadvice_click", map)
            waysSrc = "推荐频道"
        } else if (searchChannel) {
            val searchDataBean = item as SearchDataBean?
            pkgName = searchDataBean!!.pkgName
            md5 = searchDataBean.apkMd5
            appName = searchDataBean.appName
            size = searchDataBean.apkSize
            title = searchDataBean.title
            title2 = searchDataBean.title
            type = searchDataBean.type
            url = searchDataBean.downloadUrl
            link = searchDataBean.link
            waysSrc = "搜索内容"
            fromSearch = true
        } else if (contentsBean) {
            val contentsBean2 = item as ContentsBean?
            pkgName = contentsBean2!!.pkgName
            md5 = contentsBean2.apkMd5
            appName = contentsBean2.appName
            size = contentsBean2.apkSize
            url = contentsBean2.downloadUrl
            type = 2
            link = contentsBean2.link
            title2 = contentsBean2.title
            val map = HashMap<String, Any?>()
            map["type"] = "内容"
            map["title"] = contentsBean2.title
            TeaTrack.trackNewAppEvent("searchadvice_click", map)
            Moneyball.onEvent("searchadvice_click", map)
            waysSrc = "推荐内容"
        }
        // For an installed app, type 1 needs a non-empty title and type 2 needs a non-empty link;
        // if the needed field is missing, the click does nothing.
        if (InstallManager.isAppInstalled(App.getInstance(), pkgName!!)) {
            if (type == 1) {
                if (TextUtils.isEmpty(title)) {
                    return
                }
                PluginManager.openLiveByCne(pkgName, title!!, waysSrc)
                if (fromSearch) {
                    val hashMap = mutableMapOf<String, Any?>();
                    hashMap["expression"] = "启动";
                    hashMap["type"] = "频道";
                    hashMap["appName"] = appName;
                    hashMap["title"] = title2;
                    TeaTrack.trackNewAppEvent("search_click", hashMap)
                    Moneyball.onEvent("search_click", hashMap)
                }
            } else if (type == 2) {// 点播
                if (TextUtils.isEmpty(link)) return
                PluginManager.openVod(pkgName, link!!, waysSrc)
                if (fromSearch) {
                    val hashMap = mutableMapOf<String, Any?>();
                    hashMap["expression"] = "启动";
                    hashMap["type"] = "内容";
                    hashMap["appName"] = appName;
                    hashMap["title"] = title2;
                    TeaTrack.trackNewAppEvent("search_click", hashMap)
                    Moneyball.onEvent("search_click", hashMap)
                }
            }
        } else {
            // For an app that is not installed, the click is refused while a download is running,
            // or when the package, URL, app name or checksum is empty. Otherwise the download goes
            // to StartSearch.
            if (isDownloading) {
                context.toast("正在下载中，请稍后")
                return
            }
            if (TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(url) || TextUtils.isEmpty(appName) || TextUtils.isEmpty(
                    md5
                )
            ) {
                return
            }
            startSearch?.startDownload(pkgName, url!!, md5!!, appName!!, size!!, type!!)
            if (fromSearch) {
                val hashMap = mutableMapOf<String, Any?>();
                hashMap["expression"] = "下载"
                // Download clicks are reported as channel only for type 1; every other type is
                // reported as content.
                hashMap["type"] = if (type == 1) "频道" else "内容"
                hashMap["appName"] = appName
                hashMap["title"] = title2
                TeaTrack.trackNewAppEvent("search_click", hashMap)
                Moneyball.onEvent("search_click", hashMap)
            }
        }
    }

    /**
     * Shows the download tip and blocks further download clicks until hideDownloadView clears the
     * flag.
     */
    fun showDownloadView() {
        llremoteTip?.visibility = VISIBLE
        isDownloading = true
    }

    fun hideDownloadView() {
        llremoteTip?.visibility = GONE
        isDownloading = false
    }

    /**
     * Updates the progress bar and the name label; it does not change visibility, so
     * showDownloadView must be called for them to be seen.
     */
    fun showProgress(progress: Int, name: String) {
        txtProgressBar?.setProgress(progress)
        remoteName?.text = name
    }

    /**
     * True when the field holds at least one character.
     */
    fun hasKeyWord(): Boolean {
        return !TextUtils.isEmpty(editText?.text.toString())
    }

    fun deleteKeyWord() {
        if (editText?.text.isNullOrBlank()) {
            return
        }
        // A width of 0 means the left panel was collapsed when focus entered the result grid. It
        // is widened to its scaled 790 width, and focus moves to the delete key before the
        // character is removed.
        if ((rlLeft?.width ?: 0) <= 0) {
            // 处于收缩状态，需要展开
            AnimateUtils.layoutWidthAnimation(
                rlLeft!!,
                ScaleCalculator.getInstance().scaleWidth(790)
            )
            del?.requestFocus()
        }
        // Removes the last character the same way the delete key does, and the watcher then
        // restarts or cancels the search.
        editText?.text?.apply {
            if (length == 1) {// 输入一个字符
                editText?.setText("")
            } else {
                editText?.setText(subSequence(0, length - 1).toString())
            }

        }

    }
}
