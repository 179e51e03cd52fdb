/*
 * Binds one cleanup child row. It casts the holder's model to CleanPointCeil, shows the icon only
 * for AppCache entries, then fills in the name, the formatted size and the check state. As a
 * stateless singleton function, it relies on each holder's layout containing these view ids.
 */
package com.cytavel.system.cleaner

import android.util.Log
import android.view.View
import android.widget.ImageView

import com.cytavel.lib.brv.leanback.RvalViewHolder
import com.cytavel.system.toStorageSizeFormatSafely
import com.cytavel.tvcore.R

object CleanupChildBinder : (RvalViewHolder) -> Unit {
    override fun invoke(holder: RvalViewHolder) {
        val rootView = holder.view
        Log.d("Cleanup", "setupListView: childItemHeight:${rootView.height}")

        // The cast throws ClassCastException if the model is not a CleanPointCeil.
        val bean = holder.model as CleanPointCeil
        if (bean is CleanPointCeil.AppCache) {
            val iconView = holder.getView<ImageView>(R.id.iconView)
            iconView.visibility = View.VISIBLE
            iconView.setImageDrawable(bean.icon)
        } else {
            // Hiding the icon explicitly stops a recycled holder from keeping an icon from an
            // earlier AppCache row.
            holder.getView<ImageView>(R.id.iconView).visibility = View.GONE
        }
        holder.setText(R.id.nameView, bean.name)
        holder.setText(R.id.sizeView, bean.size.toStorageSizeFormatSafely())
        holder.getView<View>(R.id.checkStateView).isSelected = bean.isSelected
    }
}
