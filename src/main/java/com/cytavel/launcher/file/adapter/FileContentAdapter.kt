/*
 * Fills fixed-size file cards whose picture depends on a numeric type code. The adapter hands out
 * an inner presenter, which inflates and sizes each card and, on bind, calls showFileItem. That
 * method sets the texts and routes the item to one image routine per type. Each routine resets the
 * image's layout params first, since recycled cards can change type. Focus arrives separately
 * through updateItemFocus, which swaps the card's background and animates its scale.
 */
package com.cytavel.launcher.file.adapter

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.leanback.widget.Presenter

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.cytavel.launcher.R
import com.cytavel.launcher.extensions.textViewHorseRaceLamp
import com.cytavel.launcher.file.FileItemData
import com.cytavel.launcher.task.AppManager
import com.cytavel.launcher.utils.ImageLoader
import com.cytavel.tvcore.recyclerview.ItemListAdapter
import com.velnera.uicompat.scale.ScaleCalculator

import java.io.File

class FileContentAdapter(val ctx: Context) : ItemListAdapter() {

    /**
     * Shared by every photo, video and music load; the radius is the p_12 dimension, scaled by
     * height once per adapter.
     */
    private var bgCorners = RoundedCorners(ScaleCalculator.getInstance().scaleHeight(ctx.resources.getDimensionPixelSize(R.dimen.p_12)))

    override fun createPresenter(): FileContentPresenter {
        return FileContentPresenter()
    }

    fun showFileItem(item: FileItemData, viewHolder: FileContentViewHolder) {
        viewHolder.title.text = item.title
        viewHolder.size.text = item.size
        // 1: apk, 2: photo, 3: video, 4: music
        when (item.type) {
            1 -> {
                showApkViewHolder(item, viewHolder)
            }
            2 -> {
                showPhotoViewHolder(item, viewHolder)
            }
            3 -> {
                showVideoViewHolder(item, viewHolder)
            }
            4 -> {
                showMusicViewHolder(item, viewHolder)
            }
        }
    }

    private fun showApkViewHolder(item: FileItemData, viewHolder: FileContentViewHolder) {
        val info = AppManager.getAppInfoFromPkgPath(absPath = item.path)

        // Package icons get a fixed 160 by 160 scaled box; the other routines restore MATCH_PARENT
        // when the view is reused for another type.
        val params = viewHolder.image.layoutParams as FrameLayout.LayoutParams
        params.width = ScaleCalculator.getInstance().scaleWidth(160)
        params.height = ScaleCalculator.getInstance().scaleHeight(160)
        viewHolder.image.layoutParams = params

        // When no app info comes back for the path, the image is cleared.
        info?.run {
            ImageLoader.displayLocalImage(ctx, info.icon, null, viewHolder.image)
        }
        if (info == null) {
            // Clearing through Glide cancels any load still pending for this view, so an icon from
            // an earlier bind cannot land after the image is emptied.
            Glide.with(ctx).clear(viewHolder.image)
            viewHolder.image.setImageDrawable(null)
        }
    }

    private fun showPhotoViewHolder(item: FileItemData, viewHolder: FileContentViewHolder) {
        val params = viewHolder.image.layoutParams as FrameLayout.LayoutParams
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        params.height = ViewGroup.LayoutParams.MATCH_PARENT
        viewHolder.image.layoutParams = params

        // The photo file itself becomes the thumbnail, with pic_default passed alongside and the
        // shared rounded corners applied in the request lambda.
        ImageLoader.displayLocalImage(ctx, File(item.path), R.drawable.pic_default, viewHolder.image) { it.transform(bgCorners) }
    }

    private fun showVideoViewHolder(item: FileItemData, viewHolder: FileContentViewHolder) {
        val params = viewHolder.image.layoutParams as FrameLayout.LayoutParams
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        params.height = ViewGroup.LayoutParams.MATCH_PARENT
        viewHolder.image.layoutParams = params

        ImageLoader.displayLocalImage(ctx, File(item.path), R.drawable.video_default, viewHolder.image) { it.transform(bgCorners) }
    }

    private fun showMusicViewHolder(item: FileItemData, viewHolder: FileContentViewHolder) {
        val params = viewHolder.image.layoutParams as FrameLayout.LayoutParams
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        params.height = ViewGroup.LayoutParams.MATCH_PARENT
        viewHolder.image.layoutParams = params

        // Music never reads its path: every music item shows the same music_default drawable.
        ImageLoader.displayLocalImage(ctx, R.drawable.music_default, viewHolder.image) { it.transform(bgCorners) }
    }

    fun updateItemFocus(viewHolder: Presenter.ViewHolder?, focus: Boolean, item: Any?) {
        if (viewHolder == null
                || item == null) {
            return
        }
        // The cast comes after the null check; a holder from another presenter throws here.
        viewHolder as FileContentViewHolder
        viewHolder.title.textViewHorseRaceLamp(focus)
        if (!focus) {
            viewHolder.deleteFrame.visibility = View.GONE
            // Each animator below runs the keyframes 1.05, 1, 1 over its default duration, so the
            // scale reaches 1 halfway and then holds; it always starts from 1.05 rather than from
            // the view's current scale.
            viewHolder.frame.setBackgroundColor(Color.TRANSPARENT)
            //取消放大
            ObjectAnimator.ofFloat(viewHolder.view, "scaleX",
                    1.05f, 1f, 1f).start()
            ObjectAnimator.ofFloat(viewHolder.view, "scaleY",
                    1.05f, 1f, 1f).start()

        } else {
            // Mirrors the blur branch: the border replaces the transparent background, and the
            // scale reaches 1.05 halfway, then holds.
            viewHolder.frame.setBackgroundResource(R.drawable.bg_common_border)
            //动画放大
            ObjectAnimator.ofFloat(viewHolder.view, "scaleX",
                    1f, 1.05f, 1.05f).start()
            ObjectAnimator.ofFloat(viewHolder.view, "scaleY",
                    1f, 1.05f, 1.05f).start()
        }
    }

    class FileContentViewHolder(view: View) : Presenter.ViewHolder(view) {

        var frame: FrameLayout = view.findViewById(R.id.content_frame)
        var deleteFrame: FrameLayout = view.findViewById(R.id.content_border_delete)
        var border: FrameLayout = view.findViewById(R.id.content_border)
        var image: ImageView = view.findViewById(R.id.content_pic)
        var title: TextView = view.findViewById(R.id.content_title)
        var size: TextView = view.findViewById(R.id.tv_content_size)

    }

    /**
     * It is an inner class so that binding can call the adapter's showFileItem.
     */
    inner class FileContentPresenter : Presenter() {

        override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder {
            // With a null root the layout's own root params are dropped, so the card is sized
            // here: 396 by 310 before scaling, plus 15 of top and bottom margin scaled by width.
            val view = LayoutInflater.from(parent?.context).inflate(R.layout.item_file_content, null)
            val itemWidth = ScaleCalculator.getInstance().scaleWidth(396)
            val itemHeight = ScaleCalculator.getInstance().scaleHeight(310)
            val params = FrameLayout.LayoutParams(itemWidth, itemHeight)
            params.topMargin = ScaleCalculator.getInstance().scaleWidth(15)
            params.bottomMargin = ScaleCalculator.getInstance().scaleWidth(15)
            view.layoutParams = params
            return FileContentViewHolder(view)
        }

        override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) {
            if (viewHolder == null
                    || item == null) {
                return
            }
            viewHolder as FileContentViewHolder
            // Other item types are ignored, leaving the card's previous content in place.
            if (item is FileItemData) {
                showFileItem(item, viewHolder)
            }
        }

        override fun onUnbindViewHolder(viewHolder: ViewHolder?) {
        }
    }
}
