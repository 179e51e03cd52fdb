/*
 * Backs the list of apps that can be marked for auto-start. Its presenter inflates fixed-size rows
 * and fills in the icon, title and switch. The activity's focus listener calls updateItemFocus,
 * which swaps the focus backgrounds of a row. Both binding and focus changes call selectedItem, so
 * the switch always follows the item's current isAuto flag.
 */
package com.cytavel.launcher.boot

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.leanback.widget.Presenter
import com.cytavel.launcher.R
import com.cytavel.launcher.task.AppManager
import com.cytavel.tvcore.recyclerview.ItemListAdapter
import com.velnera.uicompat.scale.ScaleCalculator

class BootAppAdapter(private val ctx: Context) : ItemListAdapter() {

    override fun createPresenter(): AppAutoPresenter {
        return AppAutoPresenter()
    }

    fun updateItemFocus(
        viewHolder: Presenter.ViewHolder?,
        focus: Boolean,
        item: Any?
    ) {
        // Calls with any other holder or item type are ignored.
        if (viewHolder is BootAppAdapter.AppAutoViewHolder && item is AppManager.AppInfo) {
            if (focus) {
                // A focused row shows the outer shape and drops the inner fill. An unfocused row
                // does the reverse, using the white_10 color.
                viewHolder.mAppBg.background = ctx.resources.getDrawable(R.drawable.shape_app_auto_bg)
                viewHolder.mAppContentBg.background = null
            } else {
                viewHolder.mAppBg.background = null
                viewHolder.mAppContentBg.setBackgroundColor(ctx.resources.getColor(R.color.white_10))
            }
            // The switch is drawn again so it matches the current flag after the focus change.
            selectedItem(item, viewHolder)
        }
    }

    /**
     * Picks the on or off track drawable from isAuto alone.
     */
    fun selectedItem(
        item: AppManager.AppInfo,
        viewHolder: BootAppAdapter.AppAutoViewHolder
    ) {
        if (item.isAuto) {
            viewHolder.mAppSwitch.background = ctx.resources.getDrawable(R.drawable.switch_track_on)
        } else {
            viewHolder.mAppSwitch.background = ctx.resources.getDrawable(R.drawable.switch_track_off)
        }
    }

    inner class AppAutoPresenter : Presenter() {

        override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder {
            // The row is 150 by 1240 design units, converted to screen pixels through
            // ScaleCalculator.
            val height = ScaleCalculator.getInstance().scaleHeight(150)
            val width = ScaleCalculator.getInstance().scaleWidth(1240)
            // The view is inflated without a parent, so its size is set explicitly below.
            val textView = LayoutInflater.from(parent?.context).inflate(R.layout.item_boot_app, null)
            val layoutParams = ViewGroup.LayoutParams(width, height)
            textView.layoutParams = layoutParams
            return AppAutoViewHolder(textView)
        }

        override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) {
            if (viewHolder is BootAppAdapter.AppAutoViewHolder && item is AppManager.AppInfo) {
                // first parameter keeps its default
                val itemInfo = AppManager.getAppInfoFromPkgName(pkgName = item.pkgName, useLauncherIcon = false)
                // If no info is found for the package, the icon is set to null and the image is
                // cleared.
                viewHolder.mAppIcon.setImageDrawable(itemInfo?.icon)
                viewHolder.mAppTitle.text = item.name
                selectedItem(item, viewHolder)
            }
        }

        /**
         * Nothing is released on unbind.
         */
        override fun onUnbindViewHolder(viewHolder: ViewHolder?) {}
    }

    /**
     * Looks up the row's child views once. The as casts throw if an id is missing or has a
     * different view type.
     */
    inner class AppAutoViewHolder(view: View) : Presenter.ViewHolder(view) {
        var mAppBg: RelativeLayout
        var mAppContentBg: RelativeLayout
        var mAppIcon: ImageView
        var mAppTitle: TextView
        var mAppSwitch: TextView

        init {
            mAppBg = view.findViewById(R.id.app_bg) as RelativeLayout
            mAppContentBg = view.findViewById(R.id.app_content_bg) as RelativeLayout
            mAppIcon = view.findViewById(R.id.app_icon) as ImageView
            mAppTitle = view.findViewById(R.id.app_title) as TextView
            mAppSwitch = view.findViewById(R.id.app_switch) as TextView
        }
    }
}
