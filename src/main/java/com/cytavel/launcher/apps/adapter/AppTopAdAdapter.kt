/*
 * Supplies a leanback presenter for a row of promotional app tiles. Each tile is sized so that
 * three fit across the screen between the side padding and two gaps. Binding loads a placeholder
 * and the promotion image with rounded corners, and shows a new-version badge when the promotion
 * reports one. It then hands the position, the holder and the package to the registered listener.
 * The holder implements the download callback, so whoever gets it through the listener drives its
 * progress bar and label: success installs on a background thread, and cancel or error bring the
 * badge back.
 */
package com.cytavel.launcher.apps.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.leanback.widget.Presenter
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.cytavel.launcher.App
import com.cytavel.launcher.R
import com.cytavel.launcher.home.callback.IDownloadCallback
import com.cytavel.launcher.network.module.SecondScreenData
import com.cytavel.launcher.network.module.hasNewVersion
import com.cytavel.launcher.ui.view.ProgressBarView
import com.cytavel.launcher.utils.ImageLoader
import com.cytavel.lib.util.updateSize
import com.cytavel.pkginstaller.InstallManager
import com.cytavel.tvcore.recyclerview.ItemListAdapter
import com.cytavel.tvcore.ui.ShadowLayout
import com.cytavel.tvcore.ui.ViewUtils
import com.velnera.uicompat.scale.ScaleCalculator
import java.io.File
import kotlin.concurrent.thread

class AppTopAdAdapter(private val ctx: Context) : ItemListAdapter() {

    private var mWidth = 0
    private var mHeight = 0

    init {
        val space = ctx.resources.getDimensionPixelSize(R.dimen.home_horizontal_padding)
        val size = ctx.resources.getDimensionPixelSize(R.dimen.home_app_panel_ad_item_margin)
        // The screen width, less two scaled side paddings and two scaled item margins, split into
        // three tiles; for example, with 1920 pixels, padding 96 and margin 24, the width is (1920
        // - 192 - 48) / 3 = 560.
        mWidth = ((ctx.resources.displayMetrics.widthPixels - ScaleCalculator.getInstance().scaleWidth(space) * 2 - ScaleCalculator.getInstance().scaleWidth(size) * 2) / 3f).toInt()
        // Keeps a 544:248 aspect ratio, so a width of 560 gives 560 / 544 * 248 = 255.29,
        // truncated to 255.
        mHeight = (mWidth / 544f * 248).toInt()
    }

    val height: Int
        get() = mHeight

    /**
     * Read at each bind inside the image request transform, so a new value only affects tiles
     * bound after the change.
     */
    var bgCorners = RoundedCorners(ScaleCalculator.getInstance().scaleHeight(ctx.resources.getDimensionPixelSize(R.dimen.p_16)))

    /**
     * Stays null until setListener is called, and binding then skips the download notification, so
     * it should be set before items are bound.
     */
    private var mListener: ITopDownloadListener? = null

    fun setListener(listener: ITopDownloadListener) {
        mListener = listener
    }

    interface ITopDownloadListener {
        fun onTopDownLoad(pos: Int, viewSubHolder: Presenter.ViewHolder?, pkg: String?)
    }

    override fun createPresenter(): AppTopAdPresenter {
        return AppTopAdPresenter()
    }

    inner class AppTopAdPresenter : Presenter() {
        override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder {
            val view = LayoutInflater.from(parent?.context).inflate(R.layout.item_app_top_ad, parent, false)
            // Every tile gets the size computed in init, and the exposed height lets callers size
            // the row to match.
            view.updateSize(mWidth, mHeight)
            return AppTopAdViewHolder(view)
        }

        override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) {
            // Ignores null items and holders from other presenters.
            if (viewHolder != null && item != null && viewHolder is AppTopAdViewHolder) {
                viewHolder.view.isFocusable = true
                viewHolder.view.isClickable = true
                viewHolder.view.isFocusableInTouchMode = true
                // Backgrounds and the shadow radius are reapplied on every bind rather than once
                // at creation.
                viewHolder.getFlScale().background = ViewUtils.createOtherFocusDrawable(ScaleCalculator.getInstance().scaleWidth(16), 0xff354186.toInt(), 0xff354186.toInt())
                viewHolder.getViewFocus().background = ViewUtils.createFocusDrawable(ScaleCalculator.getInstance().scaleWidth(18))
                viewHolder.getViewShadow().setShadowInscribedRadius(ScaleCalculator.getInstance().scaleWidth(ctx.resources.getDimension(R.dimen.p_18).toInt()))
                if (item is SecondScreenData) {
                    ImageLoader.displayLocalImage(ctx, R.drawable.small_default_icon, viewHolder.getImDefaultIcon())
                    ImageLoader.displayNetworkImage(ctx, item.promotion?.img, null, viewHolder.getIvImage()) { requestBuilder -> requestBuilder.transform(bgCorners) }
                    // Position of the item in the adapter's list, passed to the listener so it can
                    // match download events to a tile.
                    val pos = getPosition(item)
                    // Hidden first because recycled holders keep their old visibility; a null
                    // promotion leaves it hidden.
                    viewHolder.getFlNewVersion().visibility = View.GONE
                    item.promotion?.let { appAd ->
                        appAd.pkg?.let {
                            // Fires on every bind, rebinds included, and only when the promotion
                            // has a package name.
                            mListener?.onTopDownLoad(pos, viewHolder, it)
                        }
                        if (appAd.hasNewVersion()) {
                            viewHolder.getFlNewVersion().visibility = View.VISIBLE
                        } else {
                            viewHolder.getFlNewVersion().visibility = View.GONE
                        }
                    }
                }
            }
        }

        override fun onUnbindViewHolder(viewHolder: ViewHolder?) {
        }
    }


    inner class AppTopAdViewHolder(view: View) : Presenter.ViewHolder(view), IDownloadCallback {
        private val ivImage: ImageView = view.findViewById(R.id.adImage)
        private val flNewVersion: FrameLayout = view.findViewById(R.id.fl_new_version)
        val flDownload: FrameLayout = view.findViewById(R.id.ad_fl_download)
        private val tvDownload: TextView = view.findViewById(R.id.ad_tv_download)
        private val pbDownload: ProgressBarView = view.findViewById(R.id.ad_pb_download)

        //          焦点框
        private val viewFocus: View = view.findViewById(R.id.view_bg_foucs)

        /**
         * Resolved from a different R class than the other views.
         */
        private val viewShadow: ShadowLayout = view.findViewById(com.velnera.zhuomian.R.id.vshadow)

        private val flScale = view.findViewById<RelativeLayout>(R.id.fl_scale)
        private val imDefaultIcon: ImageView = view.findViewById(R.id.im_default_icon)

        fun getIvImage(): ImageView {
            return ivImage
        }

        fun getFlNewVersion(): FrameLayout {
            return flNewVersion
        }

        fun getViewFocus(): View {
            return viewFocus
        }

        fun getViewShadow(): ShadowLayout {
            return viewShadow
        }

        fun getFlScale(): RelativeLayout {
            return flScale
        }

        fun getImDefaultIcon(): ImageView {
            return imDefaultIcon
        }

        /**
         * Shows the progress area at zero and hides the badge while the download runs.
         */
        override fun onStart() {
            flDownload.visibility = View.VISIBLE
            flNewVersion.visibility = View.GONE
            pbDownload.show(0)
            tvDownload.text = ctx.getString(R.string.home_downloading, 0)
        }

        override fun onLoading(current: Long, total: Long) {
            flDownload.visibility = View.VISIBLE
            // Whole percent, computed in Long before narrowing; 512 of 2048 bytes gives 25.
            val progress = (current * 100 / total).toInt()
            pbDownload.show(progress)
            tvDownload.text = ctx.getString(R.string.home_downloading, progress)
        }

        override fun onSuccess(file: File) {
            //下载完成：后台线程安装，然后隐藏下载进度
            tvDownload.text = ctx.getString(R.string.home_downloading, 100)
            // Installation runs off the main thread, and the hide is posted back to the view's
            // thread once it returns.
            thread {
                InstallManager.installApp(App.instance, file, true)
                flDownload.post { flDownload.visibility = View.GONE }
            }
        }

        /**
         * Cancel and error both hide progress and show the badge again, whatever it showed before.
         */
        override fun onCancelled() {
            flDownload.visibility = View.GONE
            flNewVersion.visibility = View.VISIBLE
        }

        override fun onError(e: Throwable) {
            flDownload.visibility = View.GONE
            flNewVersion.visibility = View.VISIBLE
        }
    }

}
