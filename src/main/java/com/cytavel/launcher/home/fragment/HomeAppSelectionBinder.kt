/*
 * Copies the selection state given by the list onto the view's isSelected flag.
 */
package com.cytavel.launcher.home.fragment

import android.view.View
import com.cytavel.lib.brv.leanback.RvalViewHolder

internal val HomeAppSelectionBinder = { holder: RvalViewHolder, view: View, selected: Boolean ->
    view.isSelected = selected
}
