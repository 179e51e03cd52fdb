package com.cytavel.launcher.ui.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Context
import android.view.View
import androidx.leanback.widget.DiffCallback
import com.cytavel.launcher.home.task.RecommendItemBean
import com.cytavel.pkginstaller.InstallManager
import com.cytavel.player.SurfacePlayManager
import com.cytavel.tvcore.ext.toast
import com.velnera.uicompat.scale.ScaleCalculator
import java.io.File

/**
 * The menu panel slides in from the right while it fades in. When it ends the list is bound and
 * takes focus.
 */
internal fun createMenuPanelShowAnimator(view: HomeVideoView): Animator =
    ObjectAnimator.ofPropertyValuesHolder(
        view.menuPanel,
        PropertyValuesHolder.ofFloat(View.TRANSLATION_X, ScaleCalculator.getInstance().scaleWidth(44).toFloat(), 0f),
        PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f),
    ).apply {
        duration = 200
        addListener(object : AnimatorListenerAdapter() {
            private var cancelled = false

            override fun onAnimationStart(animation: Animator) {
                cancelled = false
            }

            override fun onAnimationCancel(animation: Animator) {
                cancelled = true
                view.isMenuPanelInShowAnim = false
            }

            override fun onAnimationEnd(animation: Animator) {
                view.isMenuPanelInShowAnim = false
                if (!cancelled) view.rebindMenuList(true)
            }
        })
    }

/**
 * The reverse of the show animation. When it ends the panel is gone and the menu tip shows again.
 */
internal fun createMenuPanelHideAnimator(view: HomeVideoView): Animator =
    ObjectAnimator.ofPropertyValuesHolder(
        view.menuPanel,
        PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0f, ScaleCalculator.getInstance().scaleWidth(44).toFloat()),
        PropertyValuesHolder.ofFloat(View.ALPHA, 1f, 0f),
    ).apply {
        duration = 200
        addListener(object : AnimatorListenerAdapter() {
            private var cancelled = false

            override fun onAnimationStart(animation: Animator) {
                cancelled = false
                view.isMenuPanelInHideAnim = true
            }

            override fun onAnimationCancel(animation: Animator) {
                cancelled = true
            }

            override fun onAnimationEnd(animation: Animator) {
                view.isMenuPanelInHideAnim = false
                if (!cancelled) {
                    view.menuPanel.visibility = View.GONE
                    view.showMenuTipView()
                }
            }
        })
    }

/**
 * Menu rows are the same row when their items are equal (subType aside).
 */
internal class ItemDiffCallback : DiffCallback<RecommendItemBean>() {
    override fun areItemsTheSame(oldItem: RecommendItemBean, newItem: RecommendItemBean) = oldItem == newItem

    override fun areContentsTheSame(oldItem: RecommendItemBean, newItem: RecommendItemBean) =
        oldItem == newItem && oldItem.subType == newItem.subType
}

/**
 * Runs after a rebind: selects the current item's row and, if asked, moves focus into the list.
 */
internal class RebindMenuListRunnable(
    private val view: HomeVideoView,
    private val requestListFocus: Boolean
) : Runnable {
    override fun run() {
        view.menuListView.setSelectedPosition(view.getCurrentSelectPositionByData())
        if (requestListFocus) {
            view.menuListView.requestFocus()
        }
    }
}

/**
 * The typed number names a channel: the player switches to it, and the menu follows.
 */
internal class ChangeChannelRun1(private val view: HomeVideoView, private val channelId: String) : Runnable {
    override fun run() {
        SurfacePlayManager.openChannel(channelId)
        view.biz.updateCurrentChannelByNumberKey(channelId)
        if (view.menuPanel.visibility == View.VISIBLE) {
            view.rebindMenuList()
        }
    }
}

/**
 * The typed number names no channel.
 */
internal class ChangeChannelRun2(private val view: HomeVideoView) : Runnable {
    override fun run() {
        view.context.toast("没有该频道")
    }
}

/**
 * Installs the downloaded app, then drops the progress overlay. Runs off the main thread.
 */
internal fun HomeVideoView.onSuccessTask(context: Context, file: File) {
    InstallManager.installApp(context, file, true)
    flDownload.post { flDownload.visibility = View.GONE }
}

/**
 * Finds the menu row of the channel that was playing before.
 */
internal fun prvIndexPredicate(prvChannelId: String): (Any) -> Boolean =
    { it is RecommendItemBean && it.playSourceUrl == prvChannelId }

/**
 * Finds the menu row of the channel playing now.
 */
internal fun currentIndexPredicate(channelId: String): (Any) -> Boolean =
    { it is RecommendItemBean && it.playSourceUrl == channelId }
