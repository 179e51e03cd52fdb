/*
 * When the dialog it is attached to is dismissed, it refocuses the home app row. After 100 ms it
 * moves focus onto the clicked item holder.
 */
package com.cytavel.launcher.home.fragment

import com.cytavel.launcher.apps.appdialog.DialogDismiss

class SelectAppDismiss(private val fragment: BaseHomeMainFragment) : DialogDismiss {
    override fun dismiss() {
        fragment.mHomeAppView.requestFocus()
        fragment.mHomeAppView.postDelayed(
            {  // 关闭窗口后焦点停到点击的item上
                fragment.homeAppAdapter.changeFocus(fragment.clickHolder, true)
            },
            100
        )
    }
}
