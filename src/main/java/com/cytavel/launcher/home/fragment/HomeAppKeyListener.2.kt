package com.cytavel.launcher.home.fragment

import android.view.KeyEvent
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.leanback.widget.Presenter
import com.cytavel.launcher.anyalytics.tea.TeaTrack
import com.cytavel.launcher.apps.appdialog.AppDialogFragment
import com.cytavel.launcher.extensions.screenFrame
import com.cytavel.launcher.home.adapter.HomeAppAdapter
import com.cytavel.launcher.home.manager.AppInfoRepository
import com.cytavel.launcher.home.manager.HomeCacheManager
import com.cytavel.launcher.network.module.AppData
import com.cytavel.launcher.network.module.HomeAppData
import com.cytavel.launcher.task.AppManager
import com.cytavel.tvcore.ext.toast
import com.cytavel.tvcore.recyclerview.interfaces.OnItemKeyListener

/**
 * 首页应用区域的按键事件处理
 */
private class HomeAppKeyListener(val fragment: MiniHomeFragment) : OnItemKeyListener {
    /**
     * Acts only on MENU key-up over a HomeAppHolder. Every other event returns false so it keeps
     * propagating.
     */
    override fun onKeyEvent(
        containerView: View?,
        position: Int,
        event: KeyEvent?,
        keyCode: Int,
        vh: Presenter.ViewHolder?,
        item: Any?
    ): Boolean {
        // 菜单键抬起时弹出应用操作窗口
        if (event != null && event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_MENU && vh is HomeAppAdapter.HomeAppHolder) {
            // The adapter position is used directly as the list index, so list and adapter order
            // must stay aligned.
            val data = fragment.homeAppDataList[position] as HomeAppData
            return if (data.isAll || (data.isFixed && data.promotion != null)) { // 锁定的位置不支持替换
                fragment.context?.toast("该位置已被锁定，无法替换应用")
                false
            } else if (!data.isNullApp || AppInfoRepository.findHomeAppData(position) != null) { // 已有应用或原始数据的位置支持替换
                // Without appId the dialog shows the promotion. Otherwise it shows the installed
                // app, or null AppData when the package is not found. With no activity the method
                // returns true without showing anything.
                val appData = if (data.appId.isNullOrBlank()) {
                    AppDialogFragment(
                        vh.view.screenFrame, data.promotion, 0
                    )
                } else {
                    AppManager.getAppInfoFromPkgName(pkg = data.appId)?.let {
                        AppDialogFragment(vh.view.screenFrame, it, 0)
                    } ?: AppDialogFragment(vh.view.screenFrame, null as AppData?, 0)
                }.apply {
                    mSceneExtra = data
                    mScenePosition = position
                    setAppActionCallback(object : AppDialogFragment.OnAppActionCallback2 {
                        override fun onMove() {}
                        override fun onTop() {
                            dismissAllowingStateLoss()
                        }

                        override fun onRestore(dialog: DialogFragment) {
                            // 恢复该位置的原始数据
                            AppInfoRepository.findHomeAppData(position)?.let {
                                HomeCacheManager.edit {
                                    // Both the app override and the "ad_" override are cleared, so
                                    // the cached replacement does not come back.
                                    remove(position.toString())
                                    remove("ad_${position}")
                                }
                                // The list and the adapter are updated together to keep indexes
                                // aligned.
                                fragment.homeAppDataList[position] = it
                                fragment.homeAppAdapter.replace(position, it)
                                // A non-null payload requests a partial rebind instead of a full
                                // one.
                                fragment.homeAppAdapter.notifyItemChanged(position, Unit)
                                // The 100 ms delay lets the rebind finish before focus moves.
                                fragment.mHomeAppView.postDelayed({  // 刷新数据后焦点停到被替换的item上
                                    fragment.homeAppAdapter.changeFocus(fragment.mClickedAppHolder, true)
                                }, 100L)
                                dialog.dismissAllowingStateLoss()
                            }
                        }

                        override fun onReplace() {
                            // 弹出选择应用的窗口
                            val pkg = fragment.context?.let { it1 -> AppManager.getAppInfoFromPkgName(it1, data.appId) }
                            fragment.showSelectAppDialog(position, pkg?.name)
                            dismissAllowingStateLoss()
                        }

                        override fun onRemove() {
                            val pkg = fragment.context?.let { it1 -> AppManager.getAppInfoFromPkgName(it1, data.appId) }
                            val params = mutableMapOf<String, Any?>("appName" to pkg?.name)
                            TeaTrack.trackNewAppEvent("routine_remove", params)
                            // Removal happens before focus returns, so the refocused holder shows
                            // the new content.
                            fragment.removeApp(position, data)
                            dismissAllowingStateLoss()

                            fragment.mHomeAppView.requestFocus()
                            fragment.mHomeAppView.postDelayed({  // 刷新数据后焦点停到被移除的item上
                                fragment.homeAppAdapter.changeFocus(fragment.mClickedAppHolder, true)
                            }, 100L)
                        }
                    })
                }.show(fragment.activity?.supportFragmentManager ?: return true, "AppDialogFragment")

                true
            } else {
                false
            }

        } else {
            return false
        }
    }

}
