/*
 * Runs a local HTTP upload server on port 12121 and shows its address as text and as a QR code, so
 * another device on the network can push a package to this screen. onCreate builds the views,
 * starts the server and attaches its listener, then registers a package broadcast receiver;
 * onDestroy stops the server and unregisters the receiver. The server's callbacks switch to the UI
 * thread to update the progress bar and file name, and store the received file's path in tmpPath.
 * When a package-added broadcast arrives, the receiver deletes the file at tmpPath on a background
 * thread.
 */
package com.cytavel.launcher.settings.remote

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.elvishew.xlog.XLog
import com.cytavel.launcher.App
import com.cytavel.launcher.R
import com.cytavel.launcher.anyalytics.tea.TeaTrack
import com.cytavel.launcher.base.CoroutineActivity
import com.cytavel.launcher.extensions.createQRCode
import com.cytavel.launcher.home.manager.HomeCacheManager
import com.cytavel.launcher.ui.view.TextProgressBar
import com.cytavel.log.Logger
import com.cytavel.tvcore.ext.toast
import com.cytavel.tvcore.util.IOUtil
import com.cytavel.tvcore.util.NetworkUtil
import com.velnera.uicompat.scale.ScaleCalculator
import com.dallador.android.uploadServer.OnStatusUpdateListener
import com.dallador.android.uploadServer.WifiUploadHttpServer
import java.io.File

class RemoteActivity : CoroutineActivity() {
    private lateinit var uploadHttpServer: WifiUploadHttpServer
    lateinit var mQRCodeImg: ImageView
    lateinit var mUrlText: TextView
    lateinit var mRemoteName: TextView
    lateinit var mProgress: TextProgressBar
    lateinit var mRemoteTip: LinearLayout
    private lateinit var appReceiver: AppReceiver
    /**
     * Written by the server callbacks and read by AppReceiver; it stays empty until a callback
     * reports success with a non-null file.
     */
    var tmpPath: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_remote)
        initView()
        initLocalServer()
        registerReceiver()
    }

    override fun onDestroy() {
        super.onDestroy()
        uploadHttpServer.stop()
        unregisterReceiver()
    }

    private fun initView() {
        mQRCodeImg = findViewById(R.id.img_qrcode)
        mUrlText = findViewById(R.id.tv_ipAddress)
        mRemoteName = findViewById(R.id.tv_remote_name)
        mProgress = findViewById(R.id.pg_remote_progress)
        mRemoteTip = findViewById(R.id.ll_remote_tip)
        val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
        val qrCodeImage = resources.getDimensionPixelSize(R.dimen.qr_code_image_size)
        // The dimension's pixel size is passed through ScaleCalculator, and the result is used as
        // the side length of the QR bitmap.
        val qrCodeSize = ScaleCalculator.getInstance().scaleWidth(qrCodeImage)
        if (!NetworkUtil.isConnected(this)) {
            mUrlText.text = resources.getString(R.string.lkj_toast_nonet_tip)
        } else {
            // The port here has to match the 12121 given to WifiUploadHttpServer, or the scanned
            // address reaches nothing.
            mUrlText.text = "http://${NetworkUtil.getLocalIp()}:12121"
        }
        val bitmap = mUrlText.text.toString().createQRCode(qrCodeSize, 0)
        mQRCodeImg.setImageBitmap(bitmap)
    }

    private fun initLocalServer() {
        if (Logger.isLoggable(3)) {
            Log.e("xp_log", "get remote push web url: ${"http://{host}/push/apkIndex.html".replace("{host}", HomeCacheManager.getIntranetUploadHost())}")
            XLog.log(3, "RemoteActivity: " + "remotePush " + "http://{host}/push/apkIndex.html".replace("{host}", HomeCacheManager.getIntranetUploadHost()) + " " + "http://{host}/push/apkToast.html".replace("{host}", HomeCacheManager.getIntranetUploadHost()))
        }
        Log.e("xp_log", "get remote push web url: ${"http://{host}/push/apkIndex.html".replace("{host}", HomeCacheManager.getIntranetUploadHost())}")
        uploadHttpServer = WifiUploadHttpServer(
            12121,
            "http://{host}/push/apkIndex.html".replace("{host}", HomeCacheManager.getIntranetUploadHost()),
            "http://{host}/push/apkToast.html".replace("{host}", HomeCacheManager.getIntranetUploadHost()),
            App.getInstance()
        )
        // A failed start only shows a toast; the activity stays open and the listener below is
        // still attached.
        try {
            uploadHttpServer.openStart()
        } catch (e: Exception) {
            toast("服务启动失败")
            e.printStackTrace()
        }
        uploadHttpServer.setOnStatusUpdateListener(object : OnStatusUpdateListener {
            override fun onUploadingProgressUpdate(percentage: Int) {
                // Views are changed only inside runOnUiThread, so this works on whichever thread
                // the server invokes the callback.
                runOnUiThread {
                    mRemoteTip.visibility = View.VISIBLE
                    mProgress.progress = percentage
                    // The tracking events fire only when the reported value is exactly 100; a
                    // value of 100 reported twice sends them twice.
                    if (percentage == 100) {
                        TeaTrack.onEvent("remote_push")
                        TeaTrack.trackNewAppEvent("app_install", mutableMapOf("from" to "远程推送安装"))
                    }
                }
            }

            override fun onUploadingFile(file: File?, isSuccess: Boolean) {
                runOnUiThread {
                    if (!isSuccess) {
                        mRemoteTip.visibility = View.VISIBLE
                        mRemoteName.text = file?.name
                    } else {
                        mRemoteTip.visibility = View.GONE
                        mRemoteName.text = "正在上传"
                        file?.let {
                            tmpPath = it.absolutePath
                        }
                    }
                }
            }

            override fun onDownloadingFile(file: File?, isSuccess: Boolean) {
                runOnUiThread {
                    if (!isSuccess) {
                        mRemoteTip.visibility = View.VISIBLE
                        mRemoteName.text = "正在上传"
                    } else {
                        mRemoteTip.visibility = View.GONE
                        file?.let {
                            tmpPath = it.absolutePath
                        }
                    }
                }
            }
        })
    }

    /**
     * 记录返回按键按下的时间
     */
    private var firstTime: Long = 0

    override fun onKeyDown(
        keyCode: Int, event: KeyEvent
    ): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
            // Double press to leave: a press at 10000 ms stores the time, and a press at 12500 ms
            // (2500 ms apart) finishes. A press at 14000 ms (4000 ms apart) shows the toast again
            // and resets the time. Since firstTime starts at 0, the first press always shows the
            // toast.
            if (System.currentTimeMillis() - firstTime < 3000) {
                finish()
            } else {
                toast("再次按返回键退出页面")
                firstTime = System.currentTimeMillis()
            }
            // Returning true consumes the back key, so the default handling never closes the
            // activity.
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun registerReceiver() {
        appReceiver = AppReceiver()
        val intentFilter = IntentFilter()
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED)
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED)
        // 小心这里！如果不添加addDataScheme，是收不到包相关的广播
        intentFilter.addDataScheme("package")
        registerReceiver(appReceiver, intentFilter)
    }

    private fun unregisterReceiver() {
        // Pairs with the registration done in onCreate; it runs from onDestroy, after the server
        // is stopped.
        unregisterReceiver(appReceiver)
    }

    inner class AppReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            intent ?: return
            // For package broadcasts the data URI looks like package:com.example.app, and
            // schemeSpecificPart gives com.example.app.
            val dataString = intent.data?.schemeSpecificPart
            if (dataString.isNullOrBlank()) return

            val packageName = dataString
            // ACTION_PACKAGE_REMOVED passes the filter but matches no branch, so it does nothing
            // here.
            when (intent.action) {
                Intent.ACTION_PACKAGE_ADDED -> {
                    // The event and the file deletion run on a new thread, so the file I/O stays
                    // off the main thread where onReceive is called.
                    Thread {
                        TeaTrack.trackNewAppEvent("deletewindow_click", mutableMapOf("isSelect" to "否", "controls" to "删除"))
                        IOUtil.deleteFileOrDir(File(tmpPath))
                    }.start()
                }
            }
        }
    }
}
