package com.cytavel.launcher.home.fragment

import com.cytavel.launcher.apps.appdialog.DialogDismiss

class SelectAppDismiss(private val fragment: HomeFragment) : DialogDismiss {
    override fun dismiss() {
        fragment.mHomeAppView.requestFocus()
        // Re-highlights clickHolder 100 ms after the list requests focus.
        fragment.mHomeAppView.postDelayed(
            {
                fragment.homeAppAdapter.changeFocus(fragment.clickHolder, true)
            },
            100
        )
    }
}
