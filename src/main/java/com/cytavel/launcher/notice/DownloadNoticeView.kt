/*
 * Shows a download's name and progress in a panel pinned to the bottom-right corner of a full-size
 * frame. The constructor inflates the layout, places it with gravity and margins, and caches the
 * two child views. DownloadViewManager then calls the two setters to push updates. setData ignores
 * its data and only calls the callback's onShow.
 */
package com.cytavel.launcher.notice

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.cytavel.launcher.R
import com.cytavel.launcher.network.module.NoticeData
import com.cytavel.launcher.ui.window.IFloatCallback
import com.velnera.uicompat.scale.ScaleCalculator

class DownloadNoticeView : BaseNoticeView {
    private lateinit var downloadName: TextView
    private lateinit var downloadProgress: ProgressBar
    private val calculator = ScaleCalculator.getInstance()

    private lateinit var view: View

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        // With attachToRoot false, the inflated root gets FrameLayout params from this parent,
        // which the cast below needs; addView attaches it later.
        view = LayoutInflater.from(context).inflate(R.layout.common_download_layout, this, false)
        val layoutParams = view.layoutParams as FrameLayout.LayoutParams
        //设置布局靠右 下
        layoutParams.gravity = android.view.Gravity.BOTTOM or android.view.Gravity.RIGHT
        // Both margins pass 15 through ScaleCalculator.scaleWidth instead of using it as raw
        // pixels.
        layoutParams.bottomMargin = calculator.scaleWidth(15)
        layoutParams.rightMargin = calculator.scaleWidth(15)
        view.layoutParams = layoutParams
        downloadName = view.findViewById(R.id.tv_download_name)
        downloadProgress = view.findViewById(R.id.pg_download_progress)
        addView(view)
        // Only when built from code, with no XML attributes, does the frame give itself
        // match-parent params so it fills its window.
        if (attrs == null) {
            this.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
    }


    /**
     * The notice data is never read; showing is left to the callback, which DownloadViewManager
     * uses to show the float window.
     */
    override fun setData(data: NoticeData, callback: IFloatCallback) {
        callback.onShow()
    }

    /*---------------------------方法---------------------------*/

    /**
     * 设置下载文件名称
     */
    fun setDownloadName(name: String) {
        downloadName.text = name
    }

    /**
     * 设置下载进度
     */
    fun setDownloadProgress(progress: Int) {
        // The value goes to the ProgressBar unchanged, and ProgressBar clamps it to its own range.
        downloadProgress.progress = progress
    }
}
