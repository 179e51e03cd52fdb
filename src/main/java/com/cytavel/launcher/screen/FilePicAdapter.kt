/*
 * Shows local picture files as a Leanback-presented grid of fixed-size, rounded thumbnails with a
 * focus frame. In one mode each thumbnail also carries a selected or unselected marker. The inner
 * PicPresenter builds each cell and binds a FileSelectItem into a PicViewHolder. updateItemFocus
 * is driven from outside to switch a holder's highlight on or off. The mode field is read only at
 * bind time, so a change from setMode reaches only cells bound afterwards.
 */
package com.cytavel.launcher.screen

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.leanback.widget.Presenter

import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.cytavel.launcher.R
import com.cytavel.launcher.network.module.FileSelectItem
import com.cytavel.launcher.utils.ImageLoader
import com.cytavel.tvcore.recyclerview.ItemListAdapter
import com.cytavel.tvcore.ui.ViewUtils
import com.velnera.uicompat.scale.ScaleCalculator

import java.io.File

class FilePicAdapter(private val mContext: Context) : ItemListAdapter() {
    /**
     * Mode 1 hides the selection marker and mode 2 shows it according to isSelect. Any other value
     * leaves the marker as the layout or an earlier binding left it.
     */
    private var mode = 0
    /**
     * The corner radius is computed once per adapter from dimension p_16 scaled by height, and
     * every thumbnail reuses it.
     */
    private var bgCorners = RoundedCorners(
        ScaleCalculator.getInstance()
            .scaleHeight(mContext.resources.getDimensionPixelSize(R.dimen.p_16))
    )

    fun setMode(mode: Int) {
        this.mode = mode
    }

    override fun createPresenter(): Presenter {
        return PicPresenter()
    }

    /**
     * Gaining focus shows the focus view with a focus drawable but leaves deleteFrame untouched.
     * Losing focus hides both and sets the focus view's background to color black_0. A null holder
     * or one that is not a PicViewHolder is ignored.
     */
    fun updateItemFocus(
        viewHolder: Presenter.ViewHolder?, focus: Boolean
    ) {
        if (viewHolder == null) {
            return
        }
        if (viewHolder is PicViewHolder) {
            if (focus) {
                viewHolder.viewFocus.visibility = View.VISIBLE
                viewHolder.viewFocus.background =
                    ViewUtils.createFocusDrawable(
                        ScaleCalculator.getInstance()
                            .scaleWidth(16)
                    )
            } else {
                viewHolder.deleteFrame.visibility = View.GONE
                viewHolder.viewFocus.visibility = View.GONE
                viewHolder.viewFocus.setBackgroundColor(
                    ContextCompat.getColor(mContext, R.color.black_0)
                )
            }
        }
    }


    inner class PicPresenter : Presenter() {
        override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder {
            // Inflating without a parent drops the root's XML layout params, so explicit params
            // are set just below.
            val view: View = LayoutInflater.from(parent?.context)
                .inflate(R.layout.item_select_pic, null)
            // Both sides are scaled by height, which keeps the 396:223 ratio whatever the screen
            // shape. With a height factor of 2, each cell is 792 by 446.
            val screenWith: Int = ScaleCalculator.getInstance().scaleHeight(396)
            val screenHeight: Int = ScaleCalculator.getInstance().scaleHeight(223)
            val params = ViewGroup.LayoutParams(screenWith, screenHeight)
            view.layoutParams = params
            return PicViewHolder(view)
        }

        override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) {
            if (viewHolder == null) {
                return
            }
            if (item == null) {
                return
            }
            // An item of any other type makes this cast throw ClassCastException.
            val fileSelectItem: FileSelectItem = item as FileSelectItem
            // With an empty path the holder is left as it was, so a recycled cell keeps its
            // previous picture and marker.
            if (TextUtils.isEmpty(fileSelectItem.filePath)) {
                return
            }
            if (viewHolder is PicViewHolder) {
                viewHolder.viewFocus.background =
                    ViewUtils.createFocusDrawable(
                        ScaleCalculator.getInstance().scaleWidth(16)
                    )
                // bg_home_ad_default is the placeholder image, and the lambda adds the shared
                // rounded-corner transform to the request.
                ImageLoader.displayLocalImage(
                    mContext,
                    File(fileSelectItem.filePath),
                    R.drawable.bg_home_ad_default,
                    viewHolder.imImage
                ) { requestBuilder: RequestBuilder<Drawable> ->
                    requestBuilder.transform(
                        bgCorners
                    )
                }

                if (mode == 1) {
                    viewHolder.imSelect.visibility = View.GONE
                } else if (mode == 2) {
                    viewHolder.imSelect.visibility = View.VISIBLE
                    viewHolder.imSelect.setImageResource(if (fileSelectItem.isSelect) R.drawable.ic_pic_select else R.drawable.ic_pic_no_select)
                }
            }
        }

        override fun onUnbindViewHolder(viewHolder: ViewHolder?) {
        }

    }

    /**
     * The child views are looked up once, when the holder is created. If an id is missing from
     * item_select_pic, the assignment to a non-null property throws at that point.
     */
    class PicViewHolder(view: View) : Presenter.ViewHolder(view) {
        var imSelect: ImageView = view.findViewById(R.id.im_select)
        var imImage: ImageView = view.findViewById(R.id.im_image)
        var viewFocus: View = view.findViewById(R.id.view_bg_foucs)
        var deleteFrame: FrameLayout = view.findViewById(R.id.content_border_delete)
    }
}
