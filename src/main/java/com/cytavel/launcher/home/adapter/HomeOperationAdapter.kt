/*
 * Shows a list of HomeOperationData promotions in a RecyclerView where the item at position 0 is a
 * video card, position 1 is a vertical card and every later position is a horizontal card.
 * onBindViewHolder fills each card from the item's promotion, or shows a default image when the
 * promotion is null. Each holder is also an IDownloadCallback: it swaps the new-version badge for
 * a progress overlay while downloading, then installs the file. The video holder also acts as an
 * IPlayCallback that switches between the still image and the video surface.
 */
package com.cytavel.launcher.home.adapter

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cytavel.launcher.App
import com.cytavel.launcher.R
import com.cytavel.launcher.home.callback.IDownloadCallback
import com.cytavel.launcher.network.module.HomeOperationData
import com.cytavel.launcher.network.module.hasNewVersion
import com.cytavel.launcher.ui.view.ProgressBarView
import com.cytavel.launcher.utils.ImageLoader
import com.cytavel.player.IPlayCallback
import com.cytavel.player.VideoSurfaceView
import com.cytavel.pkginstaller.InstallManager
import com.velnera.uicompat.scale.ScaleCalculator
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import java.io.File
import kotlin.concurrent.thread

class HomeOperationAdapter(
    private val context: Context,
    private val list: List<HomeOperationData>
) :
    RecyclerView.Adapter<HomeOperationAdapter.HomeAdCommonViewHolder>() {

    companion object {
        const val TYPE_VIDEO = 0 //视频
        const val TYPE_VERTICAL = 1     //普通类型
        const val TYPE_HORIZONTAL = 2  //普通类型
    }

    /**
     * Both radii are scaled with ScaleCalculator from dimension resources once per adapter, then
     * reused as Glide transforms on every bind.
     */
    private var bgCorners = RoundedCorners(
        ScaleCalculator.getInstance().scaleHeight(context.resources.getDimensionPixelSize(R.dimen.p_6))
    )
    private var icCorners = RoundedCorners(
        ScaleCalculator.getInstance().scaleHeight(context.resources.getDimensionPixelSize(R.dimen.p_18))
    )

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HomeAdCommonViewHolder {
        return when (viewType) {
            TYPE_VIDEO -> {
                val root = LayoutInflater.from(context).inflate(R.layout.item_home_ad_video, parent, false)
                HomeAdVideoViewHolder(root)
            }

            TYPE_VERTICAL -> {
                val root = LayoutInflater.from(context).inflate(R.layout.item_home_ad_vertical, parent, false)
                HomeAdCommonViewHolder(root)
            }

            else -> {
                val root = LayoutInflater.from(context).inflate(R.layout.item_home_ad_horizontal, parent, false)
                HomeAdCommonViewHolder(root)
            }
        }
    }

    /**
     * Holders are recycled, so each branch sets visibility explicitly. The download overlay is
     * hidden on each bind with a promotion, so a reused holder does not keep another item's
     * progress.
     */
    override fun onBindViewHolder(holder: HomeAdCommonViewHolder, position: Int) {
        val data = list[position].promotion

        if (data == null) {
            holder.flInfo.visibility = View.GONE
            holder.ivItem.setImageResource(R.drawable.bg_home_ad_default)
        } else {
            holder.flInfo.visibility = View.VISIBLE
            ImageLoader.displayNetworkImage(context, data.img, R.drawable.bg_home_ad_default, holder.ivItem) {
                it.transform(bgCorners)
            }
            // The icon has no placeholder, unlike the background image, which falls back to
            // bg_home_ad_default while loading.
            ImageLoader.displayNetworkImage(context, data.ic, null, holder.ivInfo) {
                it.transform(icCorners)
            }
            holder.tvInfoName.text = data.name
            holder.tvInfoSlogan.text = data.slogan
            holder.flDownload.visibility = View.GONE
            if (data.hasNewVersion()) {
                holder.flNewVersion.visibility = View.VISIBLE
            } else {
                holder.flNewVersion.visibility = View.GONE
            }
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * The type depends only on position, never on the data: 0 gives TYPE_VIDEO, 1 gives
     * TYPE_VERTICAL, and 2 or more gives TYPE_HORIZONTAL. onCreateViewHolder's else branch covers
     * the horizontal layout and any other value.
     */
    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> TYPE_VIDEO
            1 -> TYPE_VERTICAL
            else -> TYPE_HORIZONTAL
        }
    }

    /**
     * It is an inner class so it can read the adapter's context. It is open so
     * HomeAdVideoViewHolder can reuse the shared views and download handling.
     */
    open inner class HomeAdCommonViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), IDownloadCallback {
        val ivItem: ImageView = itemView.findViewById(R.id.iv_item)

        val flInfo: FrameLayout = itemView.findViewById(R.id.fl_info)
        val ivInfo: ImageView = itemView.findViewById(R.id.iv_info)
        val tvInfoName: TextView = itemView.findViewById(R.id.tv_info_name)
        val tvInfoSlogan: TextView = itemView.findViewById(R.id.tv_info_slogan)

        val flNewVersion: FrameLayout = itemView.findViewById(R.id.fl_new_version)

        val flDownload: FrameLayout = itemView.findViewById(R.id.fl_download)

        private val tvDownload: TextView = itemView.findViewById(R.id.tv_download)
        private val pbDownload: ProgressBarView = itemView.findViewById(R.id.pb_download)

        /**
         * Resets the overlay to 0% and hides the new-version badge, so the badge and progress
         * never show together.
         */
        override fun onStart() {
            flDownload.visibility = View.VISIBLE
            flNewVersion.visibility = View.GONE
            pbDownload.show(0)
            tvDownload.text = context.getString(R.string.home_downloading, 0)
        }

        override fun onLoading(current: Long, total: Long) {
            // Multiplying before dividing keeps integer precision. For example, current 512 and
            // total 2048 give 51200 / 2048 = 25. total must be nonzero, because Long division by
            // zero throws.
            val progress = (current * 100 / total).toInt()
            pbDownload.show(progress)
            tvDownload.text = context.getString(R.string.home_downloading, progress)
        }

        override fun onSuccess(file: File) {
            tvDownload.text = context.getString(R.string.home_downloading, 100)
            // installApp runs on a new thread so the callback's caller is not held while it runs.
            // The overlay is hidden afterwards through post, which runs the change on the view's
            // UI thread.
            thread {
                InstallManager.installApp(App.getInstance(), file, true)
                flDownload.post {
                    flDownload.visibility = View.GONE
                }
            }
        }


        /**
         * Cancelling and failing both restore the new-version badge in place of the progress
         * overlay.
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

    /**
     * Binds like the common holder but adds a video surface. Its play callbacks toggle between the
     * still image with info panel and the surface with loading and tip views.
     */
    inner class HomeAdVideoViewHolder(itemView: View) : HomeAdCommonViewHolder(itemView), IPlayCallback {
        val vsvItem: VideoSurfaceView = itemView.findViewById(R.id.vsv_play)
        val llLoading: LinearLayout = itemView.findViewById(R.id.ll_play_loading)
        val flTip: FrameLayout = itemView.findViewById(R.id.fl_play_tip)

        override fun getVideoView(): VideoSurfaceView = vsvItem

        /**
         * Each callback posts its visibility changes so they run on the UI thread whatever thread
         * calls it. Start shows the surface and the loading indicator, onPlaying hides only the
         * loading indicator, and onPlayInvalid brings back the image and info panel.
         */
        override fun onPlayStart() {
            Log.d("SurfacePlay","onPlayStart")
            llLoading.post {
                ivItem.visibility = View.GONE
                flInfo.visibility = View.GONE
                vsvItem.visibility = View.VISIBLE
                llLoading.visibility = View.VISIBLE
                flTip.visibility = View.VISIBLE
            }
        }

        override fun onPlaying() {
            Log.d("SurfacePlay","onPlaying")
            ivItem.post {
                ivItem.visibility = View.GONE
                flInfo.visibility = View.GONE
                vsvItem.visibility = View.VISIBLE
                llLoading.visibility = View.GONE
                flTip.visibility = View.VISIBLE
            }
        }

        override fun onPlayInvalid() {
            Log.d("SurfacePlay","onPlayInvalid")
            ivItem.post {
                ivItem.visibility = View.VISIBLE
                flInfo.visibility = View.VISIBLE
                vsvItem.visibility = View.GONE
                llLoading.visibility = View.GONE
                flTip.visibility = View.GONE
            }
        }
    }
}
