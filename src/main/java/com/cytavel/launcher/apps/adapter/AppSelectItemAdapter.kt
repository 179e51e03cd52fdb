/*
 * Shows installed apps as a grid of fixed-size Leanback cards with an icon and a name, and gives
 * each card a focused and an unfocused look. The adapter works out the card size once, when it is
 * built. Its inner presenter uses that size for every card it inflates. On bind, the presenter
 * fills in the name and a rescaled icon, then resets the card to its unfocused look through
 * changeFocus. Focus changes later go back through changeFocus with the same holder.
 */
package com.cytavel.launcher.apps.adapter

import android.annotation.SuppressLint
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
import com.cytavel.launcher.task.AppManager
import com.cytavel.launcher.utils.AnimateUtils
import com.cytavel.tvcore.recyclerview.ItemListAdapter
import com.cytavel.tvcore.ui.ShadowLayout
import com.velnera.uicompat.scale.ScaleCalculator

class AppSelectItemAdapter(private val context: Context) : ItemListAdapter() {

    /**
     * Card size in pixels, set in init from dimension resources passed through ScaleCalculator;
     * every holder from onCreateViewHolder gets exactly this size.
     */
    private var mWidth: Int
    private var mHeight: Int

    init {
        mWidth = ScaleCalculator.getInstance().scaleWidth(context.resources.getDimensionPixelSize(R.dimen.p_294))
        mHeight = ScaleCalculator.getInstance().scaleHeight(context.resources.getDimensionPixelSize(R.dimen.p_314))
    }

    override fun createPresenter(): AppSelectItemPresent {
        return AppSelectItemPresent()
    }

    /**
     * The focused state makes the name white and enlarges fl_scale through scaleViewNew, while
     * unfocused uses white_80 text and scales back to 1f. The background view is hidden in both
     * states. Holders of any other type are ignored.
     */
    fun changeFocus(holder: Presenter.ViewHolder?, itemFocused: Boolean) {
        if (holder is AppSelectItemViewHolder) {
            val res = context.resources
            if (itemFocused) {
                holder.viewBg.visibility = View.GONE
                holder.tvName.setTextColor(res.getColor(R.color.white))
                AnimateUtils.scaleViewNew(holder.viewScale, true, 1.15f, 1.12f)
            } else {
                holder.viewBg.visibility = View.GONE
                holder.tvName.setTextColor(res.getColor(R.color.white_80))
                AnimateUtils.scaleView(holder.viewScale, 1f)
            }

        }
    }

    inner class AppSelectItemPresent : Presenter() {
        override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder {
            val itemView = LayoutInflater.from(this@AppSelectItemAdapter.context)
                    .inflate(R.layout.item_home_app, parent, false)
            // parent may be null, and then inflating with attachToRoot false leaves layoutParams
            // null, so fresh params are built; otherwise the existing ones are resized in place.
            var layout = itemView.layoutParams
            if (layout == null) {
                layout = ViewGroup.LayoutParams(this@AppSelectItemAdapter.mWidth, this@AppSelectItemAdapter.mHeight)
            } else {
                layout.width = this@AppSelectItemAdapter.mWidth
                layout.height = this@AppSelectItemAdapter.mHeight
            }
            itemView.layoutParams = layout
            return AppSelectItemViewHolder(itemView)
        }

        override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) {
            if (viewHolder is AppSelectItemViewHolder && item is AppManager.AppInfo) {
                val info = item
                viewHolder.tvName.text = info.name
                // The item must carry a non-null pkgName or the !! throws; getApplicationIcon
                // throws NameNotFoundException if that package is not installed.
                val run = App.instance.packageManager.getApplicationIcon(info.pkgName!!)
                val b1: Bitmap = drawableToBitmap(run)
                // The icon is first drawn at its intrinsic size, then rescaled to a fixed 200×200
                // pixels without filtering, independent of ScaleCalculator.
                @SuppressLint("WrongThread") var b2 = Bitmap.createScaledBitmap(b1, 200, 200, false)
                viewHolder.ivIcon.setImageBitmap(b2)
                viewHolder.viewShadow.setShadowInscribedRadius(ScaleCalculator.getInstance().scaleWidth(40))
                // Resets the text colour and scale so a reused view does not keep the look of a
                // previously focused card.
                changeFocus(viewHolder, false)
            }
        }

        override fun onUnbindViewHolder(viewHolder: ViewHolder?) {

        }
    }

    /**
     * Renders any drawable into a new ARGB_8888 bitmap of its intrinsic size. setBounds is
     * required because draw paints only within the drawable's bounds.
     */
    private fun drawableToBitmap(drawable: Drawable): Bitmap {
        val width = drawable.intrinsicWidth
        val height = drawable.intrinsicHeight
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, width, height)
        drawable.draw(canvas)
        return bitmap
    }

    /**
     * Looks up the child views once per inflated card; tv_name and vshadow resolve against a
     * different R class than the other ids.
     */
    inner class AppSelectItemViewHolder(view: View) : Presenter.ViewHolder(view) {
        val ivIcon: ImageView = view.findViewById(R.id.iv_icon)
        val tvName: TextView = view.findViewById(com.velnera.zhuomian.R.id.tv_name)
        val viewBg: View = view.findViewById(R.id.view_bg_foucs)
        val viewScale: FrameLayout = view.findViewById(R.id.fl_scale)
        val viewShadow: ShadowLayout = view.findViewById(com.velnera.zhuomian.R.id.vshadow)
    }
}
