/*
 * Runs a TV screen for managing screensaver pictures through three focusable tabs. One tab lists
 * the pictures in the app's picture folder, one shows a QR code and address for a Wi-Fi upload
 * server on port 12121, and one lists photos found on a USB drive. Tab focus changes decide which
 * panel is visible (grid, remote area or empty notice) and which adapter mode is set. The grid's
 * key and click callbacks delete local pictures or copy USB photos into the folder. listNames
 * holds the file names counted against the limit of 10 and is shared by the upload callback, the
 * USB copy path and deletion, while a receiver registered in onCreate and released in onDestroy
 * refreshes the USB tab when a drive changes.
 */
package com.cytavel.launcher.screen

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.leanback.widget.Presenter
import androidx.leanback.widget.VerticalGridView
import androidx.recyclerview.widget.LinearLayoutManager

import com.bytedance.applog.tracker.Tracker
import com.cytavel.launcher.App
import com.cytavel.launcher.BuildConfig
import com.cytavel.launcher.R
import com.cytavel.launcher.anyalytics.tea.TeaTrack
import com.cytavel.launcher.base.CoroutineActivity
import com.cytavel.launcher.extensions.createQRCode
import com.cytavel.launcher.file.UsbFileManager
import com.cytavel.launcher.global.loadLocalDefault
import com.cytavel.launcher.home.manager.HomeCacheManager
import com.cytavel.launcher.network.module.FileSelectItem
import com.cytavel.launcher.utils.ImageLoader
import com.cytavel.tvcore.ext.toast
import com.cytavel.tvcore.recyclerview.interfaces.OnItemKeyListener
import com.cytavel.tvcore.recyclerview.interfaces.OnItemViewClickedListener
import com.cytavel.tvcore.recyclerview.interfaces.OnItemViewFocusedListener
import com.cytavel.tvcore.recyclerview.interfaces.OverstepBorderListener
import com.cytavel.tvcore.ui.ViewUtils
import com.cytavel.tvcore.util.FileUtils
import com.cytavel.tvcore.util.NetworkUtil
import com.velnera.uicompat.scale.ScaleCalculator
import com.dallador.android.uploadServer.OnStatusUpdateListener
import com.dallador.android.uploadServer.WifiUploadHttpServer

import java.io.File
import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Acts as its own listener for tab keys and tab focus, and for the grid adapter's focus, border,
 * key and click callbacks, so all navigation logic stays in this class.
 */
class ScreenPicActivity : CoroutineActivity(), View.OnFocusChangeListener,
    OnItemViewFocusedListener, OverstepBorderListener,
    OnItemKeyListener, OnItemViewClickedListener, View.OnKeyListener {
    /**
     * Grid holding the picture items; initView gives it SCREEN_PIC_NUM columns and scaled spacing.
     */
    private var vgPic: VerticalGridView?=null
    private var filePicAdapter: FilePicAdapter?=null
    /**
     * File names in the picture folder or added this session; its size is checked against 10
     * before any upload or USB copy, and deletion removes names from it. loadData replaces it with
     * a fresh list each time it runs.
     */
    private var listNames = ArrayList<String>()
    /**
     * USB items marked as chosen; entries are added on click, when a USB listing matches a known
     * name, and by a successful copy, and are removed again if a copy fails.
     */
    private var uploadData = ArrayList<FileSelectItem>()
    /**
     * Absolute paths already handled by the upload callback, so a repeated callback for the same
     * file is ignored.
     */
    private var uploadPath = ArrayList<String>()
    //屏保支持模式 1:本地图片，2:U盘图片
    private var mode: Int = 1
    /**
     * True after MENU on a local picture shows its delete frame; the next centre press then
     * deletes that file.
     */
    private var isInDeleteMode = false

    //上次获取焦点时的view
    private var lastFocusView: View ?=null
    /** 远程上传区域 */
    private var llRemote: RelativeLayout? = null

    /** 图片内容控件 */
    private var llPic: LinearLayout? = null

    /** 空数据提示控件 */
    private var llEmpty: LinearLayout? = null
    private var emptyTip: TextView? = null
    private var emptyPic: ImageView?=null
    /**
     * Background for a focused tab; resBg is put back when the tab loses focus.
     */
    var focusBg: Drawable? = null
    var resBg: Drawable? = null

    companion object {
        /**
         * Number of grid columns.
         */
        private const val SCREEN_PIC_NUM: Int = 3
        /**
         * Broadcast action the USB receiver listens for; the intent's boolean usb_add extra tells
         * a plug-in from a removal.
         */
        const val USB_CHANGE_RECEIVER = "com.cytavel.launcher.UsbChangeReceiver" //Usb变化
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_screen_pic)

        // initView also starts the upload server and registers the USB receiver, both of which
        // onDestroy releases.
        initView()
    }

    /** 屏保提示语句 */
    private var tvPicTip: TextView ?= null

    /** 二维码控件 */
    lateinit var mQRCodeImg: ImageView

    /** 链接地址 */
    private lateinit var mUrlText: TextView

    private fun initView() {
        tvPicTip = findViewById<TextView>(R.id.tv_pic_tip)

        mQRCodeImg = findViewById(R.id.img_qrcode)
        mUrlText = findViewById<TextView>(R.id.tv_ipAddress)
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.HORIZONTAL
        //生成二维码的尺寸
        val qrCodeImageSize = resources.getDimensionPixelSize(R.dimen.qr_code_image_size)
        // The dimension is scaled to the screen width before the QR bitmap is drawn at that size.
        val qrCodeImageSizeScale = ScaleCalculator.getInstance().scaleWidth(qrCodeImageSize)
        // Without a network the QR code encodes the no-network message instead of an address,
        // because the bitmap is built from whatever mUrlText shows.
        if (!NetworkUtil.isConnected(this)) {
            mUrlText.text = resources.getString(R.string.lkj_toast_nonet_tip)
        } else {
            // Port 12121 matches the port passed to WifiUploadHttpServer in initLocalServer, so
            // the encoded address points at that server.
            mUrlText.text = "http://${NetworkUtil.getLocalIp()}:12121"
        }
        val bMap = mUrlText.text.toString().createQRCode(
            qrCodeImageSizeScale,
            0
        )
        mQRCodeImg.setImageBitmap(bMap)

        llRemote = findViewById(R.id.ll_remote)
        llPic = findViewById(R.id.ll_pic)
        llEmpty = findViewById(R.id.ll_empty)

        vgPic = findViewById(R.id.vgPic)
        vgPic?.setNumColumns(SCREEN_PIC_NUM)
        vgPic?.horizontalSpacing = ScaleCalculator.getInstance().scaleWidth(48)
        vgPic?.verticalSpacing = ScaleCalculator.getInstance().scaleWidth(48)

        emptyTip = findViewById(R.id.tv_empty_tip)
        emptyPic = findViewById(R.id.im_empty)
        emptyPic?.let { ImageLoader.displayLocalImage(this, R.drawable.ic_empty_pic, it) }

        // Both backgrounds are built by ViewUtils from a width scaled from 10 plus two colour
        // ints; onFocusChange swaps them on the three tabs.
        resBg = ViewUtils.createOtherFocusDrawable(
            ScaleCalculator.getInstance().scaleWidth(10),
            0x08FFFFFF,
            0x08FFFFFF
        )
        focusBg = ViewUtils.createOtherFocusDrawable(
            ScaleCalculator.getInstance().scaleWidth(10),
            4279921657L.toInt(),
            4279938041L.toInt()
        )

        findViewById<TextView>(R.id.myScreen).background = resBg
        findViewById<TextView>(R.id.picUpload).background = resBg
        findViewById<TextView>(R.id.uUpload).background = resBg

        // myScreen starts as the last focused tab, so its first focus gain skips the reload that
        // loadData below already performs.
        lastFocusView = findViewById<TextView>(R.id.myScreen)

        findViewById<TextView>(R.id.myScreen).setOnKeyListener(this)
        findViewById<TextView>(R.id.picUpload).setOnKeyListener(this)
        findViewById<TextView>(R.id.uUpload).setOnKeyListener(this)

        findViewById<TextView>(R.id.myScreen).onFocusChangeListener = this
        findViewById<TextView>(R.id.picUpload).onFocusChangeListener = this
        findViewById<TextView>(R.id.uUpload).onFocusChangeListener = this

        filePicAdapter = FilePicAdapter(this)
        vgPic?.adapter = filePicAdapter

        filePicAdapter?.setOnItemViewFocusedListener(this)
        filePicAdapter?.setOverstepBorderListener(this)
        filePicAdapter?.setOnItemViewClickedListener(this)
        filePicAdapter?.setItemKeyListener(this)
        loadData(this)
        showScreenTip()
        // Runs after mQRCodeImg and mUrlText are set, because a failed server start hides both
        // views.
        initLocalServer()
        registerUsbReceiver()
    }


    /**
     * Only a tab gaining focus does real work; losing focus just restores resBg.
     */
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        Tracker.onFocusChange(v, hasFocus)
        if (hasFocus) {
            v?.background = focusBg
            when (v?.id) {
                R.id.myScreen -> {
                    findViewById<TextView>(R.id.myScreen).setTextColor(resources.getColor(R.color.white))
                    // Returning to the tab that was already current, for example from the grid via
                    // onOverstepBorder, leaves the grid as it is.
                    if (lastFocusView == v) return
                    showScreenTip()
                    llRemote?.visibility = View.GONE
                    loadData(this)
                }

                R.id.picUpload -> {
                    // The upload tab shows the QR area and clears the grid.
                    llRemote?.visibility = View.VISIBLE
                    filePicAdapter?.setData(ArrayList())
                }

                R.id.uUpload -> {
                    //U盘选项卡
                    mode = 2
                    findViewById<TextView>(R.id.uUpload).setTextColor(resources.getColor(R.color.white))
                    if (lastFocusView == v) return
                    showUsbScreenTip()
                    // The span colours characters 2 to 5 (end 6 is exclusive), and this text
                    // replaces what showUsbScreenTip just set.
                    val addScreenTip = SpannableStringBuilder(getString(R.string.add_screen_tip)).apply {
                        setSpan(
                            ForegroundColorSpan(Color.parseColor("#3D83FF")),
                            2,
                            6,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                    tvPicTip?.text = addScreenTip
                    llRemote?.visibility = View.GONE
                    // updateParam loads USB pictures only when a drive is mounted and this tab
                    // still has focus.
                    updateParam(UsbFileManager.isMountedV2())
                }
            }
            // Recorded after the branch so the equality checks above compare against the previous
            // tab.
            lastFocusView = v
        } else {
            v?.background = resBg
        }
    }

    /**
     * Colours characters 1 to 5 of upload_tip; the lazy value is read once right away, so it acts
     * like a plain local.
     */
    fun showScreenTip() {
        val spannableStringBuilder by lazy {
            //颜色变化
            SpannableStringBuilder(getString(R.string.upload_tip)).apply {
                setSpan(
                    ForegroundColorSpan(Color.parseColor("#3D83FF")),
                    1,
                    6,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }
        tvPicTip?.text = spannableStringBuilder
    }

    /**
     * Same as showScreenTip but for add_screen_tip, colouring characters 2 to 7.
     */
    fun showUsbScreenTip() {
        val spannableStringBuilder by lazy {
            //颜色变化
            SpannableStringBuilder(getString(R.string.add_screen_tip)).apply {
                setSpan(
                    ForegroundColorSpan(Color.parseColor("#3D83FF")),
                    2,
                    8,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }
        tvPicTip?.text = spannableStringBuilder
    }


    /**
     * Lists the picture folder into the grid in mode 1 and rebuilds listNames from the names
     * found, so the limit of 10 reflects what is on disk. A missing folder, a null listing and an
     * empty listing all show the empty panel. The context is only used to locate the folder.
     */
    fun loadData(context: Context) {
        mode = 1
        val dirPath = FileUtils.getPicFileLocation(context)
        // Replaced before the checks, so listNames is empty whenever the folder is missing or
        // empty.
        listNames = ArrayList()

        if (dirPath != null && dirPath.exists()) {
            val files = dirPath.listFiles()
            if (files != null && files.size > 0) {
                llEmpty?.visibility = View.GONE
                llPic?.visibility = View.VISIBLE
                llRemote?.visibility = View.GONE
                val list = mutableListOf<FileSelectItem>()

                for (item in files) {
                    val fileSelectItem = FileSelectItem()
                    fileSelectItem.filePath = item.absolutePath
                    listNames.add(item.name)
                    fileSelectItem.isSelect = false
                    list.add(fileSelectItem)
                }
                // Reverses the order listFiles returned before handing the list to the adapter;
                // every item starts unselected.
                list.reverse()
                filePicAdapter?.setMode(mode)
                filePicAdapter?.setData(list)

            } else {
                showEmpty(true)
            }
        } else {
            showEmpty(true)
        }
    }

    /**
     * Hides the grid and the remote area. true shows the empty-picture image with no_screen_pic,
     * false shows the USB image with no_usb_pic; callers pass the mount state.
     */
    fun showEmpty(isUsbEnable: Boolean) {
        llEmpty?.visibility = View.VISIBLE
        llRemote?.visibility = View.GONE
        llPic?.visibility = View.GONE
        if (isUsbEnable) {
            emptyPic?.loadLocalDefault(R.drawable.ic_empty_pic)
            emptyTip?.text = getString(R.string.no_screen_pic)

        } else {
            emptyPic?.loadLocalDefault(R.drawable.ic_usb_empty)
            emptyTip?.text = getString(R.string.no_usb_pic)

        }
    }

    fun showPicData() {
        llEmpty?.visibility = View.GONE
        llRemote?.visibility = View.GONE
        llPic?.visibility = View.VISIBLE
    }


    /**
     * USB pictures load only when a drive is reported, BuildConfig.USB_CONFIG is on and uUpload
     * has focus. Otherwise showEmpty gets enableUsb, so an unmounted drive shows the USB notice
     * and a mounted drive with the tab unfocused shows the generic notice.
     */
    private fun updateParam(enableUsb: Boolean) {
        if (enableUsb && BuildConfig.USB_CONFIG
        ) {
            if (findViewById<TextView>(R.id.uUpload).hasFocus()) {
                loadPicData(UsbFileManager.usb_path)
            } else {
                showEmpty(enableUsb)
            }
        } else {
            showEmpty(enableUsb)

        }
    }

    private fun initLocalServer() {
        // {host} is a literal placeholder replaced with the host from HomeCacheManager, and both
        // page URLs share it.
        val indexUrl =
            "http://{host}/push/index.html".replace("{host}", HomeCacheManager.getIntranetUploadHost())
        val responseUrl =
            "http://{host}/push/toast.html".replace("{host}", HomeCacheManager.getIntranetUploadHost())
        uploadHttpServer = WifiUploadHttpServer(12121, indexUrl, responseUrl, App.getInstance())
        // If the server cannot start, the QR code and the address are hidden so no address is
        // offered.
        try {
            uploadHttpServer.openStart()
        } catch (e: Exception) {
            e.message
            mQRCodeImg.visibility = View.GONE
            mUrlText.visibility = View.GONE
        }
        uploadHttpServer.setOnStatusUpdateListener(object : OnStatusUpdateListener {

            // Called for each uploaded file; UI work here is wrapped in runOnUiThread.
            override fun onUploadingFile(file: File?, isUploadSuccess: Boolean) {
                if (file != null && file.exists()) {
                    // Seen paths return early. The path is recorded below only after the limit
                    // check passes, so a file refused for the limit can be sent again later.
                    if (uploadPath.contains(file.absolutePath)) return
                    //最多只能选择10张图片
                    if (listNames.size >= 10) {
                        runOnUiThread {
                            uploadHttpServer.loadNetHtml("最多只能选择10张图片")
                            toast("最多只能选择10张图片")
                        }
                        return
                    }
                    // Tracked before the type check, so non-photo uploads are counted too.
                    trackUploadMode("图片快传")
                    //防止多次回调
                    uploadPath.add(file.absolutePath)
                    val fileName = file.name
                    // The extension is the text after the last dot: "beach.photo.JPG" gives "JPG",
                    // and a name without a dot yields the whole name.
                    val type = fileName.split(".").last()
                    if (file.exists() && UsbFileManager.isPhoto(type)) {
                        // Copied under its own file name into the folder loadData lists; the grid
                        // is not reloaded here and shows the file the next time loadData runs.
                        val dirPath = FileUtils.getPicFileLocation(this@ScreenPicActivity)
                        val dirFile = File(dirPath, file.name)
                        FileUtils.copyFile(
                            file,
                            dirFile
                        )
                        runOnUiThread {
                            // The name is added only once, so uploading a known name again does
                            // not count twice toward the limit.
                            if (!listNames.contains(file.name)) {
                                listNames.add(file.name)
                            }
                            toast("上传成功")
                        }
                    }
                }
            }

            override fun onDownloadingFile(file: File?, isDownLoadSuccess: Boolean) {

            }

            override fun onUploadingProgressUpdate(progress: Int) {
            }

        })
    }


    //是否加载filterFile
    private var isLoadFileData = false

    /**
     * Runs on the activity's coroutine scope. The USB scan happens only on the first call after
     * FileReceiver clears isLoadFileData; later calls reuse UsbFileManager.mPhotoList.
     */
    fun loadPicData(filePath: String): Job = launch {
        if (!isLoadFileData) {
            filterFile(filePath)
        }
        // Set even when the scan was skipped, so only FileReceiver can force a rescan.
        isLoadFileData = true
        val photoList = UsbFileManager.mPhotoList
        if (photoList.size > 0) {
            showPicData()
            val list = mutableListOf<FileSelectItem>()
            for (item in photoList) {
                val fileSelectItem = FileSelectItem()
                fileSelectItem.filePath = item.path
                fileSelectItem.isSelect = false
                list.add(fileSelectItem)

                // Compares item.title with the stored file names: if listNames holds "cat.jpg", a
                // USB item titled "cat.jpg" is shown as selected and joins uploadData.
                if (listNames.contains(item.title)) {
                    fileSelectItem.isSelect = true
                    uploadData.add(fileSelectItem)
                }
            }

            // Passes mode 2 to the adapter, matching the activity's mode set by the uUpload tab.
            filePicAdapter?.setMode(2)
            filePicAdapter?.setData(list)
        } else {
            showEmpty(true)
        }
    }

    /**
     * Suspends on the IO dispatcher until done. clearFile runs first so results from an earlier
     * drive are dropped before the two filter passes over filePath, whose photo results
     * loadPicData reads from mPhotoList.
     */
    suspend fun filterFile(filePath: String): Unit = withContext(Dispatchers.IO) {
        UsbFileManager.clearFile()
        UsbFileManager.filterFileType(filePath)
        UsbFileManager.filterAllFileType(filePath)
    }

    /**
     * Assigned in initLocalServer during onCreate and stopped in onDestroy.
     */
    private lateinit var uploadHttpServer: WifiUploadHttpServer

    override fun onDestroy() {
        super.onDestroy()
        uploadHttpServer.stop()
        unResisterUsbReceiver()
    }

    /**
     * Grid focus only changes the item's appearance through the adapter.
     */
    override fun onItemFocusChanged(
        containerView: View?,
        vh: Presenter.ViewHolder?,
        item: Any?,
        position: Int,
        hasFocus: Boolean
    ) {
        filePicAdapter?.updateItemFocus(vh, hasFocus)

    }

    /**
     * When the adapter reports border code 0, focus returns to the tab the user came from and the
     * move is consumed. Other codes return false.
     */
    override fun onOverstepBorder(
        containerView: View?,
        viewHolder: Presenter.ViewHolder?,
        overstep: Int
    ): Boolean {
        when (overstep) {
            0 -> {
                lastFocusView?.run {
                    requestFocus()
                    return true
                }
            }
        }
        return false
    }

    /**
     * Handles grid keys on release only, and only in mode 1 (local pictures), so USB items never
     * enter delete mode. MENU shows the delete frame on the focused item and centre then deletes
     * it. BACK cancels, while right, up and down close the frame but return false so focus still
     * moves.
     */
    override fun onKeyEvent(
        containerView: View?,
        position: Int,
        event: KeyEvent?,
        keyCode: Int,
        vh: Presenter.ViewHolder?,
        item: Any?,
    ): Boolean {
        if (event?.action != KeyEvent.ACTION_UP) return false
        if (mode != 1) return false

        // vh is cast to the adapter's PicViewHolder, and the cast throws for any other holder
        // type.
        val viewHolder = vh as FilePicAdapter.PicViewHolder
        when (keyCode) {
            KeyEvent.KEYCODE_MENU -> {
                isInDeleteMode = true
                viewHolder.deleteFrame.visibility = View.VISIBLE
                return true
            }
            // Outside delete mode, BACK returns false and is left to the activity's normal back
            // handling.
            KeyEvent.KEYCODE_BACK->{
                if (isInDeleteMode) {
                    isInDeleteMode = false
                    viewHolder.deleteFrame.visibility = View.GONE
                    return true
                }
            }
            KeyEvent.KEYCODE_DPAD_CENTER -> {
                if (isInDeleteMode) {
                    viewHolder.deleteFrame.visibility = View.GONE
                    //删除文件,同时更新UI和数据
                    val file = item as FileSelectItem
                    val deleteFile = File(file.filePath)
                    // On success the item leaves the adapter and its name leaves listNames,
                    // freeing one of the 10 slots; removing the last item shows the empty panel.
                    if (deleteFile.exists() && deleteFile.deleteRecursively()) {
                        filePicAdapter?.removeData(position)
                        if (listNames.contains(File(file.filePath).name)) listNames.remove(
                            File(file.filePath).name
                        )
                        if (filePicAdapter?.itemCount == 0) showEmpty(true)

                        toast("删除成功")
                    } else {
                        toast("删除失败")
                    }
                    // Delete mode ends whether the deletion worked or not.
                    isInDeleteMode = false
                    return true
                }
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                //按右键 或者 上下键 退出编辑模式
                isInDeleteMode = false
                viewHolder.deleteFrame.visibility = View.GONE
            }
            KeyEvent.KEYCODE_DPAD_UP -> {
                isInDeleteMode = false
                viewHolder.deleteFrame.visibility = View.GONE
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                isInDeleteMode = false
                viewHolder.deleteFrame.visibility = View.GONE
            }
        }
        return false
    }

    /**
     * Only USB items (mode 2) react to clicks, and a selected item is not removed here. Below the
     * limit, the item is marked selected, its name joins listNames and its row refreshes right
     * away. startCopy undoes these changes if the copy fails.
     */
    override fun onItemClicked(containerView: View?, position: Int,
                               vh: Presenter.ViewHolder?, item: Any?) {
        if (mode == 2) {
            val fileSelectItem = item as FileSelectItem
            if (fileSelectItem.isSelect) {
                toast("请到我的屏保里面删除")
            } else {
                // With 10 names, for example 7 on disk plus 3 copied this session, further USB
                // items are refused.
                if (listNames.size >= 10) {
                    runOnUiThread {
                        toast("添加失败,屏保素材已达到上限")
                    }
                    return
                }
                startCopy(fileSelectItem)

                if (!listNames.contains(File(fileSelectItem.filePath).name))
                    listNames.add(File(fileSelectItem.filePath).name)

                uploadData.add(fileSelectItem)
                //当前条目 设置为已选中
                fileSelectItem.isSelect = true
                //刷新当前条目
                filePicAdapter?.notifyItemChanged(position)
            }
        }
    }

    /**
     * Copies on a plain thread so the click handler returns at once; success and failure are both
     * reported through runOnUiThread.
     */
    private fun startCopy(fileSelectItem: FileSelectItem) {
        Thread {
            trackUploadMode("U盘")
            try {
                val dirPath = FileUtils.getPicFileLocation(this@ScreenPicActivity)
                val usbFile = File(fileSelectItem.filePath)
                val target = File(dirPath, usbFile.name)
                FileUtils.copyFile(usbFile, target)
                // copyFile swallows its own errors, so a failed copy shows as a missing or short file.
                if (!target.isFile || target.length() != usbFile.length()) throw IOException("copy failed: $target")
                runOnUiThread {
                    uploadData.add(fileSelectItem)
                    toast("添加成功,请前往【我的屏保】中设置")
                }
            } catch (e: Exception) {
                runOnUiThread {
                    // The rollback mirrors onItemClicked: the name, the uploadData entry and the
                    // selected flag are cleared, and the whole grid redraws.
                    listNames.remove(File(fileSelectItem.filePath).name)
                    uploadData.remove(fileSelectItem)
                    fileSelectItem.isSelect = false
                    filePicAdapter?.notifyDataSetChanged()
                    toast("添加失败")
                }
            }
        }.start()
    }

    /**
     * Sends a pic_upload event whose uploadType is the source label passed by the upload callback
     * or by startCopy.
     */
    fun trackUploadMode(upload: String) {
        TeaTrack.trackNewAppEvent("pic_upload", mutableMapOf(
            "uploadType" to upload
        ))
    }

    /**
     * Acts on every tab key event except ACTION_UP, that is presses and repeats. UP on myScreen
     * and DOWN on uUpload are consumed, and RIGHT on picUpload is consumed so focus stays on the
     * tabs.
     */
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        if(event?.action != KeyEvent.ACTION_UP) {
            when (v?.id) {
                R.id.myScreen -> {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP) return true
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        // RIGHT moves to the grid only when pictures are shown; while the empty
                        // panel is up the key is swallowed.
                        if (llEmpty?.visibility == View.VISIBLE) return true
                        // The tab keeps the module_focused colour while the grid has focus, and
                        // onFocusChange sets it back to white when the tab regains focus.
                        findViewById<TextView>(R.id.myScreen).setTextColor(
                            resources.getColor(R.color.module_focused)
                        )
                        vgPic?.requestFocus()
                        return true
                    }
                }
                R.id.picUpload -> {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) return true
                }
                R.id.uUpload -> {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) return true
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        if (llEmpty?.visibility == View.VISIBLE) return true
                        findViewById<TextView>(R.id.uUpload).setTextColor(
                            resources.getColor(R.color.module_focused)
                        )
                        vgPic?.requestFocus()
                        return true
                    }
                }
            }
        }

        // Other keys and all key releases go to default handling.
        return false
    }

    /** USB更新监听 */
    var mUsbReceiver: FileReceiver? = null

    /** 注册usb变化 */
    private fun registerUsbReceiver() {
        // Listens only for USB_CHANGE_RECEIVER; unResisterUsbReceiver undoes this in onDestroy.
        mUsbReceiver = FileReceiver()
        val intentFilter = IntentFilter()
        intentFilter.addAction(USB_CHANGE_RECEIVER)
        registerReceiver(mUsbReceiver, intentFilter)
    }

    /** 注销usb变化 */
    private fun unResisterUsbReceiver() {
        // The null check and the reset make a second call do nothing.
        if (mUsbReceiver != null) {
            unregisterReceiver(mUsbReceiver)
            mUsbReceiver = null
        }
    }

    inner class FileReceiver : BroadcastReceiver() {
        /**
         * Registered with registerReceiver and no handler, so it runs on the main thread and can
         * touch views directly.
         */
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null) {
                // Clearing the flag makes the next loadPicData rescan the drive.
                isLoadFileData = false
                // A missing usb_add extra counts as a removal.
                val isUsbAdd = intent.getBooleanExtra("usb_add", false)
                // After a removal, focus moves to uUpload. When that changes focus from another
                // tab, onFocusChange runs the uUpload branch, which checks the mount state itself.
                if (!isUsbAdd) {
                    //拔出U盘后将焦点置到当前菜单
                    findViewById<TextView>(R.id.uUpload).requestFocus()
                }
                //如果处于 U盘界面 直接刷新数据
                if (lastFocusView?.id == R.id.uUpload) {
                    // When the USB tab is current the list refreshes at once; here a non-empty
                    // usb_path counts as a drive, whereas onFocusChange asks
                    // UsbFileManager.isMountedV2.
                    updateParam(if (UsbFileManager.usb_path.isNotEmpty()) true else false)
                }
            }
        }
    }
}
