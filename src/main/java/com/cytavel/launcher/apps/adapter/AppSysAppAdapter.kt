/*
 * Shows small square icons of system apps in a Leanback list. When an item is bound, the presenter
 * looks up the app info again by package name with useLauncherIcon set to false. It then shows
 * that result's icon rather than any icon the bound item already holds.
 */
package com.cytavel.launcher.apps.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.leanback.widget.Presenter

import com.cytavel.launcher.R
import com.cytavel.launcher.task.AppManager
import com.cytavel.tvcore.recyclerview.ItemListAdapter
import com.velnera.uicompat.scale.ScaleCalculator

class AppSysAppAdapter(private val cxt: Context) : ItemListAdapter() {
    override fun createPresenter(): AppSysAppPresenter {
        return AppSysAppPresenter()
    }

    inner class AppSysAppPresenter : Presenter() {
        override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder {
            val itemView = LayoutInflater.from(cxt).inflate(R.layout.item_sub_sys_app, parent, false)
            // Both sides come from scaleHeight, so the card stays square whatever the screen's
            // aspect ratio.
            val size = ScaleCalculator.getInstance().scaleHeight(30)
            itemView.layoutParams = ViewGroup.LayoutParams(size, size)
            return AppSysAppViewHolder(itemView)
        }

        override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) {
            if (viewHolder == null || item == null) {
                return
            }
            // Items that are not AppInfo are skipped. If the lookup returns null,
            // setImageDrawable(null) clears the image, so a reused view does not show the previous
            // app's icon.
            if (viewHolder is AppSysAppViewHolder && item is AppManager.AppInfo) {
                // The first parameter keeps its default value
                val info = AppManager.getAppInfoFromPkgName(pkgName = item.pkgName, useLauncherIcon = false)
                viewHolder.ivImage.setImageDrawable(info?.icon)
            }
        }

        override fun onUnbindViewHolder(viewHolder: ViewHolder?) {

        }
    }

    /**
     * A nested class, not an inner one, since it needs no reference to the adapter.
     */
    class AppSysAppViewHolder(view: View) : Presenter.ViewHolder(view) {
        var ivImage: ImageView = view.findViewById(R.id.sysImage)
    }
}
