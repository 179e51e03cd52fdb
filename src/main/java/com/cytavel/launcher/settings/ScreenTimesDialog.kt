/*
 * Shows a full-screen dialog for picking a screensaver delay from a vertical grid of minute
 * values. initView reads the saved sleep time, fills TimeAdapter with the fixed choices and
 * focuses the current one. Focus changes go to the adapter for styling. A click stores the choice,
 * logs it, calls ScreenManager's cancelTimer and then startAD, and closes the dialog.
 */
package com.cytavel.launcher.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.leanback.widget.Presenter
import androidx.leanback.widget.VerticalGridView

import com.cytavel.launcher.R
import com.cytavel.launcher.anyalytics.tea.TeaTrack
import com.cytavel.launcher.base.BaseDialogFragment
import com.cytavel.launcher.screen.ScreenManager
import com.cytavel.launcher.settings.sp.SettingsDataStore
import com.cytavel.tvcore.recyclerview.interfaces.OnItemViewClickedListener
import com.cytavel.tvcore.recyclerview.interfaces.OnItemViewFocusedListener
import com.cytavel.tvcore.ui.ViewUtils
import com.velnera.uicompat.scale.ScaleCalculator

class ScreenTimesDialog : BaseDialogFragment(), OnItemViewClickedListener, OnItemViewFocusedListener {
    private var vgTime: VerticalGridView? = null
    private var timeAdapter: TimeAdapter? = null
    private var settingDataStore = SettingsDataStore()

    init {
        // Set in init so the theme is in place before the dialog is created.
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogFragmentTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_time, null)
        initView(view)
        return view
    }

    fun initView(view: View) {
        val sleepTime = settingDataStore.getSleepTime()
        // Values are minutes; their order is the on-screen order and sets the index below.
        val list = mutableListOf(2, 5, 10, 30, 999)
        // 999 stands for "screensaver off", stored as 0
        val index = list.indexOf(if (sleepTime == 0) 999 else sleepTime)
        view.findViewById<LinearLayout>(R.id.ll_bg).background = ViewUtils.createOtherFocusDrawable(ScaleCalculator.getInstance().scaleWidth(16), 0xff4A5C96.toInt(), 0xff4A5C96.toInt())
        vgTime = view.findViewById(R.id.vGtime)
        vgTime?.verticalSpacing = ScaleCalculator.getInstance().scaleHeight(20)
        timeAdapter = TimeAdapter(this.requireActivity())
        // The adapter gets the raw saved value, in which 0 means off.
        timeAdapter?.setSleepTime(sleepTime)

        timeAdapter?.setData(list)
        vgTime?.adapter = timeAdapter
        timeAdapter?.setOnItemViewClickedListener(this)
        timeAdapter?.setOnItemViewFocusedListener(this)
        // Posted so selection and focus are applied after the grid is attached and laid out.
        vgTime?.post {
            // index is the saved time's position in list: 0 maps to 999 at position 4, 10 sits at
            // 2, and a saved value not in the list gives -1.
            vgTime?.selectedPosition = index
            vgTime?.requestFocus()
        }
    }

    override fun onItemFocusChanged(containerView: View?, vh: Presenter.ViewHolder?, item: Any?, position: Int, hasFocus: Boolean) {
        // The cast relies on the grid items being the Int values from initView's list.
        timeAdapter?.updateItemFocus(vh, hasFocus, item as Int)
    }

    override fun onItemClicked(containerView: View?, position: Int, vh: Presenter.ViewHolder?, item: Any?) {
        if (item is Int) {
            // 999 is saved as 0 and logged as "关闭屏保" (screensaver off); other values are logged by
            // formatting R.string.screen_minutes with the minute count.
            if (item != 999) {
                val key = mutableMapOf<String,Any?>().apply {
                    put("switch",getString(R.string.screen_minutes, item))
                }
                TeaTrack.trackNewAppEvent("screensaver_switch",key)
                settingDataStore.setSleepTime(item)
            } else {
                val key = mutableMapOf<String,Any?>().apply {
                    put("switch","关闭屏保")
                }
                TeaTrack.trackNewAppEvent("screensaver_switch",key)
                settingDataStore.setSleepTime(0)
            }
            // Runs for every choice, off included, after the new time is stored.
            ScreenManager.getInstance().cancelTimer()
            ScreenManager.getInstance().startAD()
            // dismissAllowingStateLoss does not throw if the host's state has already been saved.
            dismissAllowingStateLoss();
        }
    }

}
