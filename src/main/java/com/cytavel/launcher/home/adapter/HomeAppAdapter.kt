/*
 * Binds home-screen app tiles for a Leanback list, where each item is a HomeAppData shown as an
 * "all apps" tile, an installed app, a promoted app that is not installed, or a "+" placeholder.
 * The adapter supplies a presenter that inflates and scales each tile, and the presenter fills
 * icon, name and new-version badge from AppManager, PromotionDataManager and ImageLoader. Each
 * holder also acts as a download callback: it drives a progress view and then hands the finished
 * file to InstallManager. changeFocus switches a tile between focused and unfocused looks and is
 * also used by binding to reset a tile.
 */
package com.cytavel.launcher.home.adapter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.leanback.widget.Presenter

import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.cytavel.launcher.App
import com.cytavel.launcher.R
import com.cytavel.launcher.global.appItemGroupHeight
import com.cytavel.launcher.global.appItemGroupWidth
import com.cytavel.launcher.global.appItemIconShadowInscribedRadius
import com.cytavel.launcher.home.callback.IDownloadCallback
import com.cytavel.launcher.home.manager.PromotionDataManager
import com.cytavel.launcher.network.module.HomeAppData
import com.cytavel.launcher.network.module.hasNewVersion
import com.cytavel.launcher.settings.sp.SettingsDataStore
import com.cytavel.launcher.task.AppManager
import com.cytavel.launcher.ui.view.DownloadingView
import com.cytavel.launcher.utils.AnimateUtils
import com.cytavel.launcher.utils.ImageLoader
import com.cytavel.lib.util.updateSize
import com.cytavel.pkginstaller.InstallManager
import com.cytavel.tvcore.recyclerview.ItemListAdapter2
import com.cytavel.tvcore.ui.ShadowLayout
import com.velnera.uicompat.scale.ScaleCalculator

import java.io.File

import kotlin.concurrent.thread

class HomeAppAdapter(private val context: Context) : ItemListAdapter2() {

    /**
     * Corner radius for promotion icons loaded from the network, built once from the p_40
     * dimension after ScaleCalculator adjusts it for screen height.
     */
    var roundedCorners: RoundedCorners
    /**
     * Tile size is read from the global item values when the adapter is built, so later changes to
     * those globals do not reach this adapter.
     */
    private var width = appItemGroupWidth
    private var height = appItemGroupHeight

    init {
        val resource = context.resources
        var offset = resource.getDimensionPixelSize(R.dimen.p_40)
        offset = ScaleCalculator.getInstance().scaleHeight(offset)
        roundedCorners = RoundedCorners(offset)
    }

    override fun createPresenter(): Presenter {
        return HomeAppPresenter()
    }

    /**
     * A null holder or one of another type is ignored. Both branches hide the shadow and focus
     * views; focus turns the name fully white and enlarges the tile, while losing focus dims the
     * name to white_80 and scales the tile back to 1f.
     */
    fun changeFocus(holder: Presenter.ViewHolder?, itemFocused: Boolean) {
        if (holder !is HomeAppHolder) {
            return
        }

        val resources = context.resources
        if (itemFocused) {
            holder.viewShadow.visibility = View.GONE
            holder.viewFocus.visibility = View.GONE
            holder.tvName.setTextColor(resources.getColor(R.color.white))
            // 放大
            AnimateUtils.scaleViewNew(holder.viewScale, true, 1.15f, 1.12f)
        } else {
            holder.viewShadow.visibility = View.GONE
            holder.viewFocus.visibility = View.GONE
            holder.tvName.setTextColor(resources.getColor(R.color.white_80))
            AnimateUtils.scaleView(holder.viewScale, 1f)
        }
    }

    inner class HomeAppPresenter : Presenter() {

        override fun onCreateViewHolder(parent: ViewGroup): Presenter.ViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.item_home_app, parent, false)
            // The fixed size is set before ScaleCalculator runs, so the scaling starts from the
            // global tile dimensions.
            view.updateSize(width, height)

            // 按屏幕比例缩放视图
            ScaleCalculator.getInstance().scaleView(view)
            return HomeAppHolder(view)
        }

        override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any?) {
            // Binding stops quietly unless it gets a HomeAppHolder and a HomeAppData item.
            if (viewHolder == null || viewHolder !is HomeAppHolder || item == null || item !is HomeAppData) {
                return
            }
            with(viewHolder) {
                // Holders are reused, so the progress view and badge are hidden first; only the
                // branches below make the badge visible again.
                dvProgress.visibility = View.GONE
                flNewVersion.visibility = View.GONE
                val ivIcon = viewHolder.ivIcon
                val tvName = viewHolder.tvName
                Log.e("xp_log", "name:" + tvName)
                val shadowRadius = appItemIconShadowInscribedRadius
                if (item.isAll) {
                    ivIcon.setImageResource(R.drawable.ic_app_all)
                    tvName.setText(R.string.home_app_all)
                } else {
                    // A null result means the package in appId is not installed, so the tile shows
                    // either its promotion or the "+" placeholder.
                    val info = AppManager.getAppInfoFromPkgName(pkgName = item.appId)
                    if (info == null) {
                        // 未安装
                        val promotion = item.promotion
                        if (promotion == null) {
                            // 显示+号
                            ivIcon.setImageResource(if (SettingsDataStore.isSimpleVer()) R.drawable.ic_app_add_sample_ver else R.drawable.ic_app_add)
                            tvName.setText(R.string.home_app_add)
                        } else {
                            // add Promotion
                            ImageLoader.displayNetworkImage(
                                context,
                                promotion.ic,
                                if (SettingsDataStore.isSimpleVer()) R.drawable.ic_app_add_sample_ver else R.drawable.ic_app_add,
                                ivIcon
                            ) {
                                it.transform(roundedCorners)
                            }
                            tvName.setText(promotion.name)
                            val promAppInfo = promotion
                            if (promAppInfo.hasNewVersion()) {
                                flNewVersion.visibility = View.VISIBLE
                            } else {
                                flNewVersion.visibility = View.GONE
                            }
                        }
                    } else {
                        // 设置图标
                        val drawable: Drawable = App.instance.packageManager.getApplicationIcon(item.appId!!)
                        val bitmap = drawableToBitmap(drawable)!!
                        val newBitmap = Bitmap.createScaledBitmap(bitmap, 200, 200, false)
                        ivIcon.setImageBitmap(newBitmap)
                        tvName.setText(info.name)

                        // The badge shows only when a promotion for this package has a strictly
                        // higher versionCode: promotion 12 against installed 10 shows it, while 10
                        // against 10 hides it.
                        val promotion = PromotionDataManager.getAllPromotions()[info.pkgName]
                        if (promotion != null && promotion.versionCode > info.versionCode) {
                            flNewVersion.visibility = View.VISIBLE
                        } else {
                            flNewVersion.visibility = View.GONE
                        }
                    }
                }
                // Every bind ends in the unfocused look, whatever state the reused holder had
                // before.
                changeFocus(viewHolder, false)
            }
        }

        /**
         * Nothing is released when a tile is unbound.
         */
        override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder) {
        }
    }

    /**
     * Renders the drawable into an ARGB_8888 bitmap at its intrinsic width and height; setBounds
     * is needed because draw paints into the drawable's bounds.
     */
    private fun drawableToBitmap(drawable: Drawable): Bitmap? {
        // 获取Drawable的宽度和高度
        val width = drawable.intrinsicWidth
        val height = drawable.intrinsicHeight

        // 创建与Drawable尺寸相同的Bitmap对象
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

        // 使用Canvas将Drawable绘制到新的Bitmap上
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, width, height)
        drawable.draw(canvas)
        return bitmap
    }


    // 安装、下载接口回调
    inner class HomeAppHolder(view: View) : Presenter.ViewHolder(view), IDownloadCallback {

        /**
         * Views come from item_home_app; the name and shadow use ids from the com.velnera.zhuomian
         * R class.
         */
        val dvProgress: DownloadingView = view.findViewById<DownloadingView>(R.id.dv_progress)
        val ivIcon: ImageView = view.findViewById<ImageView>(R.id.iv_icon)
        val tvName: TextView = view.findViewById<TextView>(com.velnera.zhuomian.R.id.tv_name)
        val flNewVersion: FrameLayout = view.findViewById<FrameLayout>(R.id.fl_new_version)
        var viewFocus: View = view.findViewById<View>(R.id.view_bg_foucs)
        var viewScale: FrameLayout = view.findViewById<FrameLayout>(R.id.fl_scale)
        val viewShadow: ShadowLayout = view.findViewById<ShadowLayout>(com.velnera.zhuomian.R.id.vshadow)

        /**
         * A download start shows the progress view at zero and hides the new-version badge.
         */
        override fun onStart() {
            dvProgress.visibility = View.VISIBLE
            flNewVersion.visibility = View.GONE
            dvProgress.setProgress(0)
        }

        override fun onLoading(current: Long, total: Long) {
            // The progress is an integer percentage with Long division that truncates: 30 of 120
            // bytes gives 3000 / 120 = 25.
            val progress = total.let { (current * 100 / it).toInt() }
            dvProgress.setProgress(progress)
        }

        override fun onSuccess(file: File) {
            dvProgress.setProgress(100)
            // Installing runs on a new background thread, and hiding the progress view is posted
            // back to the view's own thread because views may only be changed there.
            thread {
                InstallManager.installApp(App.instance, file, true)
                dvProgress.post {
                    dvProgress.visibility = View.GONE
                }
            }
        }

        /**
         * Both cancellation and error hide the progress view and show the new-version badge again.
         */
        override fun onCancelled() {
            dvProgress.visibility = View.GONE
            flNewVersion.visibility = View.VISIBLE
        }

        override fun onError(e: Throwable) {
            dvProgress.visibility = View.GONE
            flNewVersion.visibility = View.VISIBLE
        }
    }
}
