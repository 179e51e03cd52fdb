/*
 * Shows the installed user apps in a single-column grid and lets the user mark at most one of them
 * by tapping it, keeping its package name in a cache under one key. Tapping the marked app clears
 * the mark. Tapping another app moves the mark to it and sends a tracking event. The adapter draws
 * each row's switch from the item's isAuto flag. Because of that, every click changes the flags
 * and the stored key first and then redraws the whole list. When the screen opens, a coroutine
 * marks the app whose package matches the stored key.
 */
package com.cytavel.launcher.boot

import android.os.Bundle
import android.view.View
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.VerticalGridView
import com.cytavel.launcher.App
import com.cytavel.launcher.R
import com.cytavel.launcher.anyalytics.tea.TeaTrack
import com.cytavel.launcher.base.CoroutineActivity
import com.cytavel.launcher.task.AppManager
import com.cytavel.tvcore.recyclerview.interfaces.OnItemViewClickedListener
import com.cytavel.tvcore.recyclerview.interfaces.OnItemViewFocusedListener
import com.cytavel.tvcore.util.CacheUtil
import com.velnera.uicompat.scale.ScaleCalculator
import kotlinx.coroutines.launch

class BootAppActivity : CoroutineActivity() {
    /**
     * The app marked last in this screen, kept so its flag can be cleared when another app is
     * picked.
     */
    private var mSelectApp: AppManager.AppInfo? = null
    private lateinit var cacheUtil : CacheUtil
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_boot_app)
        cacheUtil = CacheUtil("launch_auto_app_cache", App.getInstance())
        val bootAppAdapter = BootAppAdapter(this@BootAppActivity)
        val autoGridView =
            findViewById<VerticalGridView>(R.id.autoGridView)
        autoGridView.adapter = bootAppAdapter
        findViewById<VerticalGridView>(R.id.autoGridView).setNumColumns(1)
        findViewById<VerticalGridView>(R.id.autoGridView).verticalSpacing =
            ScaleCalculator.getInstance().scaleHeight(1)
        // Focus changes go back to the adapter, which swaps the row backgrounds and redraws the
        // switch.
        bootAppAdapter.setOnItemViewFocusedListener(object : OnItemViewFocusedListener {
            override fun onItemFocusChanged(itemView: View?, itemViewHolder: Presenter.ViewHolder?, item: Any?, position: Int, hasFocus: Boolean) {
                bootAppAdapter.updateItemFocus(itemViewHolder, hasFocus, item)
            }
        })
        bootAppAdapter.setOnItemViewClickedListener(object : OnItemViewClickedListener {
            override fun onItemClicked(itemView: View?, position: Int, itemViewHolder: Presenter.ViewHolder?, item: Any?) {
                if (item is AppManager.AppInfo) {
                    // The stored package name is compared against the clicked item. For example,
                    // if "a" is stored, clicking "a" removes the mark and clicking "b" stores "b".
                    val lastSelect = cacheUtil.getString("sp_auto_app_key", null)
                    var data: MutableMap<String, Any?> = mutableMapOf<String, Any?>()
                    if (lastSelect == item.pkgName) {
                        item.isAuto = false
                        cacheUtil.remove("sp_auto_app_key")
                        // The remembered item is cleared as well, in case it is a different object
                        // from the clicked one.
                        mSelectApp?.apply {
                            isAuto = false
                        }
                    } else {
                        // The old item is cleared before the new one is set, so two rows never
                        // show a switch that is on.
                        mSelectApp?.apply {
                            isAuto = false
                        }
                        cacheUtil.putString("sp_auto_app_key", item.pkgName)
                        item.isAuto = true
                        mSelectApp = item
                        data["appName"] = item.name
                        // The event is sent only when an app is marked, not when the mark is
                        // removed.
                        TeaTrack.trackNewAppEvent("bootup_set", data)
                    }
                    // Up to two rows may change, the old mark and the new one, so the whole list
                    // is redrawn.
                    bootAppAdapter.notifyDataSetChanged()
                }
            }
        })
        /**
         * 加载数据
         */
        launch {
            val lastSelect = cacheUtil.getString("sp_auto_app_key", null)
            val list = AppManager.sortedUserApps
            // Only the first matching package is marked. If nothing matches, for example because
            // no key is stored, every flag is left as it was.
            for (index in 0 until list.size) {
                if (list[index].pkgName == lastSelect) {
                    list[index].isAuto = true
                    mSelectApp = list[index]
                    break
                }
            }
            bootAppAdapter.setData(list)
        }
    }
}
