/*
 * Handles key events for home app tiles. When MENU is released, it decides whether the slot can be
 * edited and builds an AppDialogFragment from the slot's app or promotion. It then wires the
 * dialog's callbacks back into the owning BaseHomeMainFragment. Those callbacks update the
 * fragment's homeAppDataList, its adapter and HomeCacheManager. They then put focus back on
 * clickHolder after 100 ms, giving the adapter time to rebind first. Returning true consumes the
 * key; a locked slot or an empty slot with no default returns false.
 */
package com.cytavel.launcher.home.fragment

import android.view.KeyEvent
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.leanback.widget.Presenter
import com.cytavel.launcher.apps.appdialog.AppDialogFragment
import com.cytavel.launcher.extensions.getScreenFrame
import com.cytavel.launcher.home.adapter.HomeAppAdapter
import com.cytavel.launcher.home.manager.AppInfoRepository
import com.cytavel.launcher.home.manager.HomeCacheManager
import com.cytavel.launcher.network.module.AppData
import com.cytavel.launcher.network.module.HomeAppData
import com.cytavel.launcher.task.AppManager
import com.cytavel.launcher.anyalytics.tea.TeaTrack
import com.cytavel.tvcore.ext.toast
import com.cytavel.tvcore.recyclerview.interfaces.OnItemKeyListener

/**
 * 首页应用区域的按键事件处理
 *
 * Opens the app action dialog when MENU is released on a home app tile of any home page. Other
 * keys are not consumed.
 */
class HomeAppKeyListener(private val fragment: BaseHomeMainFragment) : OnItemKeyListener {
    override fun onKeyEvent(
        containerView: View?,
        position: Int,
        event: KeyEvent?,
        keyCode: Int,
        vh: Presenter.ViewHolder?,
        item: Any?
    ): Boolean {
        // 菜单键抬起时弹出应用操作窗口
        // Only ACTION_UP is handled, so one press opens one dialog even if key-down repeats.
        if (event != null && event.action == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_MENU && vh is HomeAppAdapter.HomeAppHolder) {
                // The position indexes homeAppDataList directly, and the !! throws if that entry
                // is null.
                val appData = fragment.homeAppDataList[position]!!
                // Because && binds tighter than ||, a slot is locked when isAll is set, or when it
                // is fixed and has a promotion. A fixed slot with no promotion can still be
                // edited. In the locked case the toast is shown but the key is not consumed.
                if (appData.isAll || appData.isFixed && appData.promotion != null) { // 锁定的位置不支持替换
                    fragment.context?.toast("该位置已被锁定，无法替换应用")
                    return false
                } else {
                    // An empty slot with no default app for this position gives the dialog nothing
                    // to act on; 已有应用或原始数据的位置支持替换
                    if (appData.isNullApp && AppInfoRepository.findHomeAppData(position) == null) {
                        return false
                    }
                    val appDialog: AppDialogFragment
                    // With a blank appId the dialog is built from the slot's promotion. Otherwise
                    // the installed app is looked up by package name. If that lookup finds
                    // nothing, a null is passed, and the explicit cast selects the AppData
                    // constructor overload.
                    if (appData.appId.isNullOrBlank()) {
                        appDialog = AppDialogFragment(vh.view.getScreenFrame(), appData.promotion, 0)
                    } else {
                        val appInfo = AppManager.getAppInfoFromPkgName(pkgName = appData.appId)
                        appDialog = if (appInfo == null) {
                            AppDialogFragment(vh.view.getScreenFrame(), null as AppData?, 0)
                        } else {
                            AppDialogFragment(vh.view.getScreenFrame(), appInfo, 0)
                        }
                    }
                    // These tell the dialog which slot and which home entry its actions apply to.
                    appDialog.mSceneExtra = appData
                    appDialog.mScenePosition = position
                    appDialog.setAppActionCallback(object : AppDialogFragment.OnAppActionCallback2 {
                        // Move has no effect on home tiles; the dialog stays open.
                        override fun onMove() {
                        }

                        override fun onTop() {
                            appDialog.dismissAllowingStateLoss()
                        }

                        override fun onRemove() {
                            // The app name is resolved before removal so the tracking event can
                            // carry it. It is null if the fragment has no context or the package
                            // is not found.
                            val appInfo = fragment.context?.let {
                                AppManager.getAppInfoFromPkgName(
                                    it,
                                    appData.appId
                                )
                            }
                            val extra = mutableMapOf<String, Any?>("appName" to appInfo?.name)
                            TeaTrack.trackNewAppEvent("routine_remove", extra)
                            // The slot is removed before focus is requested. The delayed
                            // changeFocus then lands on clickHolder after the adapter has
                            // refreshed.
                            fragment.removeApp(position, appData)
                            appDialog.dismissAllowingStateLoss()
                            fragment.mHomeAppView.requestFocus()
                            fragment.mHomeAppView.postDelayed(
                                { // 刷新数据后焦点停到被移除的item上
                                    fragment.homeAppAdapter.changeFocus(fragment.clickHolder, true)
                                },
                                100
                            )
                        }

                        override fun onReplace() {
                            // 弹出选择应用的窗口
                            val appInfo = fragment.context?.let {
                                AppManager.getAppInfoFromPkgName(
                                    it,
                                    appData.appId
                                )
                            }
                            // The current app's name, or null, is passed along so the select
                            // dialog can refer to the app being replaced.
                            fragment.showSelectAppDialog(position, appInfo?.name)
                            appDialog.dismissAllowingStateLoss()
                        }

                        override fun onRestore(dialog: DialogFragment) {
                            // 恢复该位置的原始数据
                            val homeAppData = AppInfoRepository.findHomeAppData(position)
                            if (homeAppData != null) {
                                // Clear the cached entries for this slot
                                HomeCacheManager.edit {
                                    // The keys are derived from the slot index, so position 3
                                    // clears "3" and "ad_3", dropping any saved user choice for
                                    // that slot.
                                    remove(position.toString())
                                    remove("ad_$position")
                                }
                                // The fragment's list and the adapter are both updated so they
                                // hold the same entry for this position. The Unit payload makes
                                // this a partial change notification rather than a plain one.
                                fragment.homeAppDataList[position] = homeAppData
                                fragment.homeAppAdapter.replace(position, homeAppData)
                                fragment.homeAppAdapter.notifyItemChanged(position, Unit)
                                fragment.mHomeAppView.postDelayed(
                                    { // 刷新数据后焦点停到被替换的item上
                                        fragment.homeAppAdapter.changeFocus(fragment.clickHolder, true)
                                    },
                                    100
                                )
                                // Only this dialog instance is dismissed, and only after the data
                                // and focus updates are queued.
                                dialog.dismissAllowingStateLoss()
                            }
                        }
                    })
                    // If the fragment has no activity the dialog is never shown, yet the method
                    // still returns true below.
                    fragment.activity?.supportFragmentManager?.let {
                        appDialog.show(it, "AppDialogFragment")
                    }
                }
                return true
            }
        }
        return false
    }
}
