package com.cytavel.launcher.us

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import com.cytavel.launcher.App
import com.cytavel.launcher.R
import com.cytavel.launcher.base.BaseActivity
import com.cytavel.launcher.home.manager.HomeCacheManager
import com.cytavel.launcher.network.HttpHeader
import com.cytavel.launcher.update.ApkCheckUpdate

/**
 * 关于：this build's version, channel and device id, and a manual check for a newer version.
 */
class AboutUsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_us)
        val versionName = packageManager.getPackageInfo(packageName, 0).versionName
        findViewById<TextView>(R.id.tv_about_version).text = "版本：$versionName"
        findViewById<TextView>(R.id.tv_about_channel).text = "渠道：${App.marketChannel}"
        findViewById<TextView>(R.id.tv_about_device).text = "设备：${HttpHeader.getUUID()}"
        findViewById<Button>(R.id.btn_about_check_update).apply {
            // A manual check toasts when there is no update or the check fails.
            setOnClickListener {
                ApkCheckUpdate(this@AboutUsActivity).checkUpdate(HomeCacheManager.getUpgradeUrl(), isManual = true)
            }
            requestFocus()
        }
    }
}
