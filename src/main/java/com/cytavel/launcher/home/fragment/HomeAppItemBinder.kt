/*
 * Fills a list item from its AppData model by setting the title, loading the icon image and
 * showing the flag view only when hasNewVersion() is true. Missing icon or flag views are skipped.
 */
package com.cytavel.launcher.home.fragment

import android.view.View
import android.widget.ImageView
import androidx.core.view.isVisible
import com.cytavel.launcher.R
import com.cytavel.launcher.global.ROUNDED_ICON_TRANS
import com.cytavel.launcher.global.ROUNDED_ICON_PLACEHOLDER
import com.cytavel.launcher.global.load
import com.cytavel.launcher.network.module.AppData
import com.cytavel.launcher.network.module.hasNewVersion
import com.cytavel.lib.brv.leanback.RvalViewHolder

internal val HomeAppItemBinder = { holder: RvalViewHolder ->
    val data = holder.getModel<AppData>()
    holder.setText(R.id.title, data.name)
    holder.getViewOrNull<ImageView>(R.id.icon)?.let { icon ->
        val ic = data.ic
        // A null img becomes an empty string, so the address passed to load is never null when ic
        // is null or empty.
        val img = data.img ?: ""
        // 没有图标时使用图片地址
        icon.load(if (ic.isNullOrEmpty()) img else ic, ROUNDED_ICON_PLACEHOLDER, *ROUNDED_ICON_TRANS)
    }
    holder.getViewOrNull<View>(R.id.flag)?.isVisible = data.hasNewVersion()
}
