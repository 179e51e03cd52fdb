/*
 * Shows a five-column grid of ten numbered quick-launch slots, each bound to an app package kept
 * in a cache under the keys "1" to "10". initView builds the slots from that cache, falls back to
 * an add placeholder, and hands the list to DirectAdapter. mFastMutableList is the state that
 * clicks, key presses, removal and addition all index by position. Clicking a slot or pressing a
 * digit key opens its app, while an empty slot opens a selection dialog whose result comes back
 * through addApp. The menu key opens an action dialog for the selected filled slot, from which it
 * can be replaced or cleared.
 */
package com.cytavel.launcher.direct

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.VerticalGridView
import com.cytavel.launcher.R
import com.cytavel.launcher.anyalytics.tea.TeaTrack
import com.cytavel.launcher.apps.Frame
import com.cytavel.launcher.apps.appdialog.AppDialogFragment
import com.cytavel.launcher.apps.appdialog.AppSelectDialogFragment
import com.cytavel.launcher.apps.fragment.IAppAddListener
import com.cytavel.launcher.base.CoroutineActivity
import com.cytavel.launcher.base.OnDialogDismissListener
import com.cytavel.launcher.data.GlobalData
import com.cytavel.launcher.settings.sp.SettingsDataStore
import com.cytavel.launcher.task.AppManager
import com.cytavel.tvcore.util.CacheUtil
import com.velnera.uicompat.scale.ScaleCalculator
import jp.wasabeef.blurry.Blurry

class DirectActivity : CoroutineActivity() {
    private val fastListView by lazy { findViewById<VerticalGridView>(R.id.fastListView) }

    /**
     * Slot store: the key is the 1-based slot number as a string and the value is a package name.
     * A slot with no key is empty.
     */
    private var cacheUtil: CacheUtil = GlobalData.directStartupCache()
    /**
     * Built once in initView and shared with every AppSelectDialogFragment to blur the window
     * behind it, so it must be set before showAppFragment runs.
     */
    private lateinit var mBlurry: Blurry.ImageComposer
    private val mFastAdapter = DirectAdapter()
    /**
     * Holds ten entries in slot order after initView, so position n here is cache key n+1.
     */
    private var mFastMutableList = mutableListOf<AppManager.AppInfo>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_direct)
        initView()
    }

    private fun initView() {
        //init background blur
        val windowDecorView = window.decorView
        mBlurry = Blurry.with(this).async()
            .sampling(4)
            .capture(windowDecorView)
        // Each slot starts with a name of the form hint+i and the add icon. An empty pkgName marks
        // it as unassigned, which dealWithItem and the key handlers test for.
        for (i in 1..10) {
            val pkgName = cacheUtil.getString(i.toString(), "")
            val hint = resources.getString(R.string.app_number_key)
            val newName = hint + i
            val drawable = resources.getDrawable(
                if (SettingsDataStore.isSimpleVer()) R.drawable.ic_app_add_sample_ver else R.drawable.ic_app_add
            )
            val item = AppManager.AppInfo(newName, "", -1, "", drawable, false)
            if (pkgName.isNullOrEmpty().not()) {
                val appInfoFromPackageName = AppManager.getAppInfoFromPkgName(pkgName = pkgName)
                // If the stored package no longer resolves, the slot keeps its placeholder and
                // empty pkgName, but the cache entry stays.
                if (appInfoFromPackageName != null) {
                    item.icon = appInfoFromPackageName.icon
                    item.pkgName = appInfoFromPackageName.pkgName
                }
            }
            mFastMutableList.add(item)
        }
        mFastAdapter.setData(mFastMutableList)
        fastListView.setNumColumns(5)
        fastListView.setHorizontalSpacing(ScaleCalculator.getInstance().scaleWidth(40))
        fastListView.setVerticalSpacing(ScaleCalculator.getInstance().scaleWidth(8))
        fastListView.adapter = mFastAdapter
        // Focus styling is handed to the adapter's changeFocus.
        mFastAdapter.setOnItemViewFocusedListener { parent, itemViewVh, item, position, hasFocus ->
            mFastAdapter.changeFocus(itemViewVh, hasFocus)
        }
        mFastAdapter.setOnItemViewClickedListener { _, position, itemViewHolder, item ->
            if (item is AppManager.AppInfo) {
                dealWithItem(item, position)
            }
        }
    }


    private fun dealWithItem(item: AppManager.AppInfo, position: Int) {
        // An empty slot lets the user pick an app for this position, and a filled slot launches
        // its app.
        if (item.pkgName.isEmpty()) {
            showAppFragment(position)
        } else {
            AppManager.openApp(pkgName = item.pkgName, from = "直达页")
        }
    }

    private fun showAppFragment(position: Int) {
        val bundle = Bundle()
        // The index travels in the dialog's arguments and is expected back as the "add_index"
        // extra that addApp reads.
        bundle.putInt("add_index", position)
        //高斯模糊
        val appDialog = AppSelectDialogFragment(mBlurry)
        appDialog.arguments = bundle
        appDialog.show(supportFragmentManager, "AppSelectDialogFragment")
        appDialog.setOnAppListener(object : IAppAddListener {
            override fun onAddApp(intent: Intent) {
                addApp(intent)
                appDialog.dismissAllowingStateLoss()
            }
        })
        appDialog.setOnDialogDismissListener(object : OnDialogDismissListener {
            override fun onDismiss() {
            }

        })
    }

    private fun showAppOperationDialog() {
        // The menu acts on the grid's selected position, not on an item passed in.
        val onHoverIndex = fastListView.selectedPosition
        val item = mFastAdapter.getItem(onHoverIndex)
        if (item is AppManager.AppInfo) {
            // Empty slots get no menu.
            if (item.pkgName.isEmpty()) {
                return
            }
        }

        val viewHolder = mFastAdapter.getViewHolder(onHoverIndex) as Presenter.ViewHolder

        // The cell's on-screen bounds let the dialog place itself next to the focused slot.
        val location = IntArray(2)
        viewHolder.view.getLocationOnScreen(location)
        val x = location[0]
        val y = location[1]
        val width: Int = viewHolder.view.width
        val height: Int = viewHolder.view.height
        val rect = Frame(x, y, width, height)
        val appDialog = AppDialogFragment(rect, item as AppManager.AppInfo, 2)
        appDialog.setAppActionCallback(object : AppDialogFragment.OnAppActionCallback {
            override fun onTop() {

            }

            override fun onReplace() {
                val hoverIndex = fastListView.selectedPosition
                showAppFragment(hoverIndex)
                appDialog.dismiss()
            }

            override fun onMove() {
                // The fast-app menu (TYPE_FAST_APP) offers only replace and remove: no move.
            }

            override fun onRemove() {
                try {
                    val onHoverIndex = fastListView.selectedPosition
                    // Clears the stored key first, then resets the in-memory entry to the add
                    // placeholder so the cell redraws as empty. The placeholder name is kept.
                    cacheUtil.remove("${onHoverIndex + 1}")
                    mFastMutableList[onHoverIndex].pkgName = ""
                    val drawable = resources.getDrawable(
                        if (SettingsDataStore.isSimpleVer()) R.drawable.ic_app_add_sample_ver else R.drawable.ic_app_add
                    )
                    mFastMutableList[onHoverIndex].icon = drawable
                    mFastAdapter.notifyItemChanged(onHoverIndex)
                    appDialog.dismiss()
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }

        })

        appDialog.show(supportFragmentManager, "AppDialogFragment")
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (KeyEvent.KEYCODE_MENU == keyCode && event != null && event.action == KeyEvent.ACTION_UP) {
            showAppOperationDialog()
            return true
        }
        // KEYCODE_0 is 7 and KEYCODE_9 is 16, so launchIndex is the digit pressed. For example,
        // key 3 gives 3, which maps to index 2, and key 0 gives 0, which maps to index 9, the last
        // of ten.
        if (keyCode in 7..16) {
            var launchIndex = keyCode - 7
            if (mFastMutableList.size > 0) {
                // 数字键 1~9 对应前九项，数字键 0 对应最后一项
                launchIndex = if (launchIndex == 0) {
                    mFastMutableList.size - 1
                } else {
                    launchIndex - 1
                }
                val appInfo = mFastMutableList[launchIndex]
                // An empty slot ignores the key, and the event still falls through to super.
                if (appInfo.pkgName.isNotEmpty()) {
                    AppManager.openApp(
                        pkgName = appInfo.pkgName,
                        from = "直达页"
                    )
                }
            }
        }
        return super.onKeyUp(keyCode, event)
    }

    private fun addApp(data: Intent) {
        val index = data.getIntExtra("add_index", -1)
        val pkgName = data.getStringExtra("package_name")
        val appName = data.getStringExtra("app_name")
        // The cache is written even if the package cannot be resolved to app info. The list and
        // the cell only update when it can.
        if (index >= 0 && pkgName != null) {
            cacheUtil.putString("${index + 1}", pkgName)
            val appInfo = AppManager.getAppInfoFromPkgName(pkgName = pkgName)
            if (appInfo != null) {
                mFastMutableList[index].pkgName = appInfo.pkgName
                mFastMutableList[index].icon = appInfo.icon
                mFastAdapter.notifyItemChanged(index)
            }
        }

        // Sent on every call. With a missing index, buttonName becomes 0.
        TeaTrack.trackNewAppEvent(
            "appstart_set", mutableMapOf(
                "buttonName" to (index + 1),
                "appName" to appName,
            )
        )
    }
}
