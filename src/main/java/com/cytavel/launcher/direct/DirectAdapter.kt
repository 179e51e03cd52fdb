/*
 * Grid adapter for the quick-launch slots. FastItemPresent inflates fixed-size cells and binds
 * each AppManager.AppInfo's name and icon, and FastItemViewHolder caches the child views. Focus
 * styling lives in changeFocus, which the activity calls from its focus listener. It switches the
 * focus background, text colour, scale animation and shadow together.
 */
package com.cytavel.launcher.direct

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.leanback.widget.Presenter
import com.cytavel.launcher.App
import com.cytavel.launcher.R
import com.cytavel.launcher.global.appItemGroupHeight
import com.cytavel.launcher.global.appItemGroupWidth
import com.cytavel.launcher.global.appItemIconShadowInscribedRadius
import com.cytavel.launcher.task.AppManager
import com.cytavel.launcher.utils.AnimateUtils
import com.cytavel.lib.util.updateSize
import com.cytavel.tvcore.recyclerview.ItemListAdapter
import com.cytavel.tvcore.ui.ShadowLayout
import com.cytavel.tvcore.ui.ViewUtils

class DirectAdapter(
    private val context: Context = App.instance
) : ItemListAdapter() {

    /**
     * Every cell gets the same global group width and height, applied in onCreateViewHolder.
     */
    private val mWidth = appItemGroupWidth
    private val mHeight = appItemGroupHeight

    override fun createPresenter(): Presenter = FastItemPresent()

    /**
     * Only acts on a FastItemViewHolder. Gaining focus scales the cell up through
     * AnimateUtils.scaleViewNew and turns the label white. Losing it restores scale 1 and the
     * dimmer white_80 colour.
     */
    fun changeFocus(viewHolder: Presenter.ViewHolder, hasFocus: Boolean) {
        if (viewHolder is FastItemViewHolder) {
            val resources = context.resources
            ViewUtils.setShadow(hasFocus, viewHolder.vShadow)
            if (hasFocus) {
                viewHolder.viewBgFocus.visibility = View.VISIBLE
                viewHolder.tvName.setTextColor(resources.getColor(R.color.white))
                AnimateUtils.scaleViewNew(viewHolder.flScale, true, 1.15f, 1.12f)
            } else {
                viewHolder.viewBgFocus.visibility = View.GONE
                viewHolder.tvName.setTextColor(resources.getColor(R.color.white_80))
                AnimateUtils.scaleView(viewHolder.flScale, 1f)
            }
        }
    }

    inner class FastItemPresent : Presenter() {

        override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
            val view = LayoutInflater.from(context).inflate(
                R.layout.item_direct_adapter_app,
                parent,
                false
            )
            // Resizes the inflated cell so every slot matches regardless of the layout's own size.
            view.updateSize(mWidth, mHeight)
            return FastItemViewHolder(view)
        }

        override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
            if (viewHolder is FastItemViewHolder && item is AppManager.AppInfo) {
                // Slot names end in their number, so the tenth slot shows "0", matching the digit
                // key that launches it. For example, hint+"10" is shown as hint+"0".
                viewHolder.tvName.text =
                    if (item.name.endsWith("10")) item.name.replace("10", "0") else item.name
                viewHolder.ivIcon.setImageDrawable(item.icon)
                // The focus background and the shadow take the same inscribed radius on every
                // bind.
                viewHolder.viewBgFocus.background =
                    ViewUtils.createFocusDrawable(appItemIconShadowInscribedRadius)
                viewHolder.vShadow.setShadowInscribedRadius(appItemIconShadowInscribedRadius)
            }
        }

        override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        }
    }

    inner class FastItemViewHolder(view: View) : Presenter.ViewHolder(view) {
        val ivIcon: ImageView = view.findViewById(R.id.iv_icon)
        /**
         * The name and shadow views are looked up with ids from the com.velnera.zhuomian R class
         * rather than the launcher's own.
         */
        val tvName: TextView = view.findViewById(com.velnera.zhuomian.R.id.tv_name)
        val viewBgFocus: View = view.findViewById(R.id.view_bg_foucs)
        var flScale: FrameLayout = view.findViewById(R.id.fl_scale)
        var vShadow: ShadowLayout = view.findViewById(com.velnera.zhuomian.R.id.vshadow)
    }

    private fun drawableToBitmap(drawable: Drawable): Bitmap {
        val width = drawable.intrinsicWidth
        val height = drawable.intrinsicHeight
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        drawable.setBounds(0, 0, width, height)
        drawable.draw(Canvas(bitmap))
        return bitmap
    }
}
