/*
 * Supplies a Leanback presenter for app tiles in a grid. Each tile is sized from scaled dimensions
 * and shows an app icon and name; the system-apps entry instead shows a nested three-column grid
 * of AppManager.sysApps. The view holder also acts as an IDownloadCallback, switching between a
 * progress view and a new-version badge as a download starts, advances, finishes, is cancelled or
 * fails. On success it installs the file on a background thread. changeFocus restyles a tile when
 * focus changes, and showMoveArrow/hideMoveArrow toggle direction arrows and the label on the tile
 * at a given position.
 */
package com.cytavel.launcher.apps.adapter

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.isVisible
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.VerticalGridView

import com.cytavel.launcher.App
import com.cytavel.launcher.R
import com.cytavel.launcher.global.appItemIconShadowInscribedRadius
import com.cytavel.launcher.home.callback.IDownloadCallback
import com.cytavel.launcher.home.manager.PromotionDataManager
import com.cytavel.launcher.task.AppManager
import com.cytavel.launcher.ui.view.DownloadingView
import com.cytavel.launcher.utils.AnimateUtils
import com.cytavel.lib.util.updateSize
import com.cytavel.tvcore.recyclerview.ItemListAdapter
import com.cytavel.tvcore.ui.ShadowLayout
import com.cytavel.tvcore.ui.ViewUtils
import com.velnera.uicompat.scale.ScaleCalculator

import com.cytavel.pkginstaller.InstallManager

import java.io.File
import java.util.Locale

import kotlin.concurrent.thread

class AppItemAdapter(
    private val context: Context,
    var from: String = ""
) : ItemListAdapter() {

    /**
     * Width and height are read once from dimension resources and both passed through
     * ScaleCalculator.scaleWidth; onCreateViewHolder applies them to every inflated tile.
     */
    private var mWidth: Int = context.resources.getDimensionPixelSize(R.dimen.home_app_item_group_width).run {
        ScaleCalculator.getInstance().scaleWidth(this)
    }

    private var mHeight: Int = context.resources.getDimensionPixelSize(R.dimen.home_app_item_group_height).run {
        ScaleCalculator.getInstance().scaleWidth(this)
    }

    override fun createPresenter(): AppItemPresent {
        return AppItemPresent()
    }

    inner class AppItemViewHolder(view: View) : Presenter.ViewHolder(view), IDownloadCallback {
        val dvProgress: DownloadingView = view.findViewById(R.id.dv_progress)
        val ivIcon: ImageView = view.findViewById(R.id.iv_icon)
        val tvName: TextView = view.findViewById(com.velnera.zhuomian.R.id.tv_name)
        val flNewVersion: FrameLayout = view.findViewById(R.id.fl_new_version)
        val leftArrow: ImageView = view.findViewById(R.id.iv_arrow_left)
        val rightArrow: ImageView = view.findViewById(R.id.iv_arrow_right)
        val upArrow: ImageView = view.findViewById(R.id.iv_arrow_up)
        val downArrow: ImageView = view.findViewById(R.id.iv_arrow_down)
        val container: FrameLayout = view.findViewById(R.id.icon_container)
        val gridView: VerticalGridView = view.findViewById(R.id.systemGridView)
        var viewScale: FrameLayout = view.findViewById(R.id.fl_scale)
        val viewShadow: ShadowLayout = view.findViewById(com.velnera.zhuomian.R.id.vshadow)

        override fun onStart() {
            dvProgress.isVisible = true
            flNewVersion.isVisible = false
            dvProgress.setProgress(0)
        }

        override fun onLoading(current: Long, total: Long) {
            // Progress is a whole percentage, so 512 of 2048 gives 512*100/2048 = 25. Multiplying
            // before dividing keeps the Long division from truncating to 0, and a total of 0
            // throws ArithmeticException.
            val i = (current * 100 / total).toInt()
            dvProgress.setProgress(i)
        }

        override fun onSuccess(file: File) {
            dvProgress.setProgress(100)
            // installApp runs on a new thread so the callback returns at once. Once installApp
            // returns, post hands the hiding of the progress view to the view's UI thread.
            thread {
                InstallManager.installApp(App.instance, file, true)
                dvProgress.post {
                    dvProgress.isVisible = false
                }
            }
        }

        /**
         * Cancellation and error restore the same state: progress hidden and the new-version badge
         * shown again.
         */
        override fun onCancelled() {
            dvProgress.isVisible = false
            flNewVersion.isVisible = true
        }

        override fun onError(e: Throwable) {
            dvProgress.isVisible = false
            flNewVersion.isVisible = true
        }
    }

    /**
     * Holders of any other type are ignored, and item is not used. Focus gives white text and a
     * scaleViewNew animation with 1.15 and 1.12, while blur returns to white_80 text and scale
     * 1.0. The shadow is hidden in both states.
     */
    fun changeFocus(holder: Presenter.ViewHolder?, itemFocused: Boolean, item: Any?) {
        if (holder !is AppItemViewHolder) {
            return
        }
        val resources: Resources = context.resources
        if (itemFocused) {
            holder.viewShadow.isVisible = false
            holder.tvName.setTextColor(resources.getColor(R.color.white))
            AnimateUtils.scaleViewNew(holder.viewScale as View, true, 1.15f, 1.12f)
        } else {
            holder.viewShadow.isVisible = false
            holder.tvName.setTextColor(resources.getColor(R.color.white_80))
            AnimateUtils.scaleView(holder.viewScale as View, 1.0f)
        }
    }

    /**
     * setBounds is required because a drawable only paints inside its bounds. A drawable with no
     * intrinsic size reports -1, which createBitmap rejects.
     */
    private fun drawableToBitmap(drawable: Drawable): Bitmap {
        val width = drawable.intrinsicWidth
        val height = drawable.intrinsicHeight
        val bitmap = Bitmap.createBitmap(
            width,
            height,
            Bitmap.Config.ARGB_8888
        )
        drawable.setBounds(0, 0, width, height)
        drawable.draw(Canvas(bitmap))
        return bitmap
    }

    /**
     * A new AppSysAppAdapter is built on each bind and filled with the current AppManager.sysApps.
     * Both spacings are scaled with scaleHeight: 6 between columns and 10 between rows.
     */
    private fun initGridView(vh: AppItemViewHolder) {
        val hSpacing: Int = ScaleCalculator.getInstance().scaleHeight(6)
        val vSpacing: Int = ScaleCalculator.getInstance().scaleHeight(10)
        val systemAppAdapter = AppSysAppAdapter(context)
        systemAppAdapter.setData(AppManager.sysApps)
        vh.gridView.setNumColumns(3)
        vh.gridView.setVerticalSpacing(vSpacing)
        vh.gridView.setHorizontalSpacing(hSpacing)
        vh.gridView.adapter = systemAppAdapter
    }

    inner class AppItemPresent : Presenter() {

        override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
            // Inflating with attachToRoot false leaves attaching the view to the grid, while the
            // layout params still come from parent.
            val view: View = LayoutInflater.from(context).inflate(R.layout.item_more_app, parent, false)
            view.updateSize(mWidth, mHeight)
            return AppItemViewHolder(view)
        }

        override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
            if (viewHolder !is AppItemViewHolder || item !is AppManager.AppInfo) {
                return
            }
            // Focus flags are set on every bind so the tile can take focus in both D-pad and touch
            // mode.
            viewHolder.view.isFocusable = true
            viewHolder.view.isClickable = true
            viewHolder.view.isFocusableInTouchMode = true
            val shadowInscribedRadius = appItemIconShadowInscribedRadius
            viewHolder.viewShadow.setShadowInscribedRadius(shadowInscribedRadius)
            // Only a system item with exactly this name becomes the system-apps entry; every other
            // item takes the icon branch.
            if (item.isSys && item.name == "系统应用") { //增加系统应用入口
                val resources = context.resources
                val locale = resources.configuration.locale //获取当前系统语言环境
                if (Locale.ENGLISH.language == locale.language) { //判断是不是英文
                    viewHolder.tvName.text = "System apps"
                } else {
                    viewHolder.tvName.text = item.name
                }
                // The container corner radius is 6 px smaller than the shadow's inscribed radius,
                // and the same color is passed for both states.
                viewHolder.container.background = ViewUtils.createOtherFocusDrawable(
                    shadowInscribedRadius - 6, 0x4DFFFFFF, 0x4DFFFFFF
                )
                viewHolder.container.isVisible = true
                initGridView(viewHolder)
            } else {
                viewHolder.tvName.text = item.name
                viewHolder.container.isVisible = false
                // A null pkgName throws here, and PackageManager throws NameNotFoundException for
                // a package that is not installed. The icon is drawn at its intrinsic size, then
                // scaled to 200x200 without filtering.
                val drawable = App.instance.packageManager.getApplicationIcon(item.pkgName!!)
                val bitmap = drawableToBitmap(drawable)
                val mBitmap = Bitmap.createScaledBitmap(bitmap!!, 200, 200, false)
                viewHolder.ivIcon.setImageBitmap(mBitmap)

            }
            // Each bind resets to the unfocused style so a recycled holder does not keep a
            // previous focus look.
            changeFocus(viewHolder, false, item)
            // The badge shows only when a promotion exists for the package with a strictly greater
            // versionCode. For example, 12 against an installed 11 shows it, while 11 against 11
            // hides it.
            val promotion = PromotionDataManager.allPromotions[item.pkgName]
            if (promotion != null && promotion.versionCode > item.versionCode) {
                viewHolder.flNewVersion.isVisible = true
            } else {
                viewHolder.flNewVersion.isVisible = false
            }

        }

        override fun onUnbindViewHolder(viewHolder: ViewHolder) {}
    }

    /**
     * Each flag sets the visibility of its own arrow, and the name stays hidden while the arrows
     * show. The cast throws if the holder at position is null or not an AppItemViewHolder.
     */
    fun showMoveArrow(position: Int, left: Boolean = true, right: Boolean = true, top: Boolean = true, bottom: Boolean = true) {
        val holder = getViewHolder(position) as AppItemViewHolder
        if (left) {
            holder.leftArrow.isVisible = true
        } else {
            holder.leftArrow.isVisible = false
        }
        if (right) {
            holder.rightArrow.isVisible = true
        } else {
            holder.rightArrow.isVisible = false
        }

        if (top) {
            holder.upArrow.isVisible = true
        } else {
            holder.upArrow.isVisible = false
        }

        if (bottom) {
            holder.downArrow.isVisible = true
        } else {
            holder.downArrow.isVisible = false
        }

        holder.tvName.isVisible = false
    }

    /**
     * Reverses showMoveArrow by hiding all four arrows and showing the name again; the same cast
     * rule applies.
     */
    fun hideMoveArrow(position: Int) {
        val holder = getViewHolder(position) as AppItemViewHolder
        holder.leftArrow.isVisible = false
        holder.rightArrow.isVisible = false
        holder.upArrow.isVisible = false
        holder.downArrow.isVisible = false
        holder.tvName.isVisible = true
    }
}
