/*
 * Shows USB entries as fixed-size tiles, each with an icon and a title. The presenter sizes each
 * inflated tile and fills it from UsbData items. Focus changes reach updateItemFocus but change
 * nothing there, so this adapter adds no focus styling of its own.
 */
package com.cytavel.launcher.file.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.leanback.widget.Presenter

import com.cytavel.launcher.R
import com.cytavel.launcher.file.UsbData
import com.cytavel.lib.util.updateSize
import com.cytavel.tvcore.recyclerview.ItemListAdapter
import com.velnera.uicompat.scale.ScaleCalculator

class UsbAdapter : ItemListAdapter() {

    override fun createPresenter(): UsbPresenter {
        return UsbPresenter()
    }

    fun updateItemFocus(viewHolder: Presenter.ViewHolder?, focus: Boolean, item: Any?) {

    }

    class UsbViewHolder(view: View) : Presenter.ViewHolder(view) {

        var usbIcon: ImageView = view.findViewById(R.id.usb_item_icon)
        var usbTitle: TextView = view.findViewById(R.id.usb_item_title)

    }

    class UsbPresenter : Presenter() {

        /**
         * Computed once per presenter from 180 by 210 base units and reused for every tile it
         * inflates.
         */
        private val itemWidth = ScaleCalculator.getInstance().scaleWidth(180)
        private val itemHeight = ScaleCalculator.getInstance().scaleHeight(210)

        override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder {
            val view = LayoutInflater.from(parent?.context).inflate(R.layout.item_usb, null)
            view.updateSize(itemWidth, itemHeight)
            return UsbViewHolder(view)
        }

        override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) {
            if (viewHolder == null
                    || item == null) {
                return
            }
            viewHolder as UsbViewHolder
            // Other item types are skipped, leaving a recycled tile's previous icon and title.
            if (item is UsbData) {
                with(viewHolder) {
                    usbIcon.setImageResource(item.icon)
                    usbTitle.setText(item.title)
                }
            }
        }

        /**
         * Nothing is released on unbind; the next bind overwrites the icon and title.
         */
        override fun onUnbindViewHolder(viewHolder: ViewHolder?) {
        }

    }

}
