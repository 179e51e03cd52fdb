/*
 * Supplies a leanback Presenter for a list of file entries. Each row is inflated at a fixed scaled
 * size, then filled from a FileItemData with its title, size and an icon chosen by the numeric
 * type. The presenter does no focus styling; instead a caller passes focus changes to
 * updateItemFocus. That method swaps the row background and divider line and toggles
 * textViewHorseRaceLamp on the name. The adapter keeps ctx, but the presenter inflates from the
 * parent's context.
 */
package com.cytavel.launcher.file.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.leanback.widget.Presenter
import com.cytavel.launcher.R
import com.cytavel.launcher.extensions.textViewHorseRaceLamp
import com.cytavel.launcher.file.FileItemData
import com.cytavel.launcher.global.loadLocalDefault
import com.cytavel.launcher.global.loadRoundedGlobal
import com.cytavel.tvcore.recyclerview.ItemListAdapter
import com.cytavel.tvcore.ui.ViewUtils
import com.velnera.uicompat.scale.ScaleCalculator

class FileAllAdapter(val ctx: Context) : ItemListAdapter() {

    class FileAllViewHolder(view: View) : Presenter.ViewHolder(view) {
        var icon: ImageView  = view.findViewById<ImageView>(R.id.all_item_icon)
        var fileName: TextView  = view.findViewById<TextView>(R.id.file_name)
        var fileSize: TextView  = view.findViewById<TextView>(R.id.file_size)
        var deleteTip: ImageView  = view.findViewById<ImageView>(R.id.ll_delete_tip)
        var viewLine: View  = view.findViewById<View>(R.id.view_line)
    }

    /**
     * This is an inner class so that its bind step can call the adapter's private showItemType.
     */
    inner class FileAllPresenter : Presenter() {

        override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder {
            // The row is inflated without a parent, so its size comes only from the explicit
            // params below: 988 by 148 design units, converted by ScaleCalculator to the screen.
            val view = LayoutInflater.from(parent?.context).inflate(R.layout.item_file_all, null)
            val cardHeight = ScaleCalculator.getInstance().scaleHeight(148)
            val cardWidth = ScaleCalculator.getInstance().scaleWidth(988)
            val layoutParams = ViewGroup.LayoutParams(cardWidth, cardHeight)
            view.layoutParams = layoutParams
            return FileAllViewHolder(view)
        }

        /**
         * Items that are not FileItemData are ignored, and the view keeps whatever it showed
         * before.
         */
        override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) {
            if (viewHolder == null || item == null) return
            val holder = viewHolder as FileAllViewHolder
            if(item is FileItemData){
                showItemType(item, holder)
            }
        }

        override fun onUnbindViewHolder(viewHolder: ViewHolder?) {

        }

    }

    private fun showItemType(item: FileItemData, vh: FileAllViewHolder) {
        vh.fileName.text = item.title
        vh.fileSize.text = item.size
        // Visibility is reset on every bind because the directory case hides the size and views
        // are reused.
        vh.fileSize.visibility = View.VISIBLE
        // Type values outside 0 to 5 match no branch and keep the icon from the previous binding.
        when(item.type){
            // directory
            5 -> {
                vh.icon.loadLocalDefault(R.drawable.file_type_dir_ic)
                vh.fileSize.visibility = View.GONE
            }
            // video
            3 -> {
                vh.icon.loadLocalDefault(R.drawable.file_type_video_ic)
            }
            // picture
            2 -> {
                // A picture uses its own file at item.path as the icon, with the unknown-file
                // drawable as the fallback.
                vh.icon.loadRoundedGlobal(item.path, R.drawable.file_type_unknown_ic)
            }
            // music
            4 -> {
                vh.icon.loadLocalDefault(R.drawable.file_type_music_ic)
            }
            // apk
            1 -> {
                vh.icon.loadLocalDefault(R.drawable.file_type_apk_ic)
            }
            // unknown
            0 -> {
                vh.icon.loadLocalDefault(R.drawable.file_type_unknown_ic)
            }
        }
    }

    override fun createPresenter(): FileAllPresenter {
        return FileAllPresenter()
    }

    /**
     * Expects holders created by FileAllPresenter; the item must be a FileItemData or nothing
     * changes.
     */
    fun updateItemFocus(viewHolder: Presenter.ViewHolder?, focus: Boolean, item: Any?){
        if (viewHolder == null) return
        val holder = viewHolder as FileAllViewHolder
        if (item is FileItemData) {
            if (focus) {
                holder.view.background = ViewUtils.createOtherFocusDrawable(ScaleCalculator.getInstance().scaleWidth(25),
                    0x10FFFFFF, 0x10FFFFFF)
                holder.viewLine.visibility = View.GONE
            } else {
                // Losing focus also hides deleteTip, which focusing never shows here, and restores
                // the divider line that focus hid.
                holder.view.setBackgroundColor(0x0)
                holder.deleteTip.visibility = View.GONE
                holder.viewLine.visibility = View.VISIBLE
            }
            holder.fileName.textViewHorseRaceLamp(focus)
        }
    }
}
