/*
 * Shows the given apps as a five-column grid over a background that the optional blur composer
 * paints, and hands a clicked app to the block set through setBlock. onCreateView builds the view
 * through initView, which wires three listeners on the adapter: focus changes go back to the
 * adapter's changeFocus, clicks go to the stored block, and a border overstep with code 3 moves
 * the selection down to the last item. The block is read only at click time, so setBlock can come
 * before or after the dialog is shown.
 */
package com.cytavel.launcher.apps.appdialog

import android.os.Bundle
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.leanback.widget.Presenter
import androidx.leanback.widget.VerticalGridView

import com.cytavel.launcher.R
import com.cytavel.launcher.apps.adapter.AppItemAdapter
import com.cytavel.launcher.base.BaseDialogFragment
import com.cytavel.launcher.task.AppManager
import com.cytavel.tvcore.recyclerview.interfaces.OnItemViewClickedListener
import com.cytavel.tvcore.recyclerview.interfaces.OnItemViewFocusedListener
import com.cytavel.tvcore.recyclerview.interfaces.OverstepBorderListener
import com.velnera.uicompat.scale.ScaleCalculator

import jp.wasabeef.blurry.Blurry

/**
 * 系统程序的dialog 弹框
 */
class AppSysDialogFragment(private val apps: MutableList<AppManager.AppInfo>, private val blurry: Blurry.ImageComposer? = null) :
    BaseDialogFragment() {
    /**
     * Built anew on each initView, and null until the view is created.
     */
    private var mSysAdapter: AppItemAdapter? = null
    /**
     * Read when an app is clicked; while it is null, clicks do nothing.
     */
    private var mBlock: ((AppManager.AppInfo) -> Unit)? = null

    companion object{
        const val TAG = "AppSysDialogFragment"
    }

    init {
        setStyle(STYLE_NORMAL, R.style.DialogTheme)
    }

    /** For the system, which makes a shown dialog anew after a configuration change; see onCreate. */
    constructor() : this(mutableListOf())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Made anew by the system (a configuration change or a restored process), it has lost
        // its apps and click block: it closes, and the all-apps page shows it again when asked.
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_sys_app_layout, null)
        initView(view)
        return view
    }

    /**
     * Needs an attached context, since requireContext throws otherwise.
     */
    fun initView(view: View) {
        val bg: ImageView = view.findViewById(R.id.bgImage)
        blurry?.into(bg)

        mSysAdapter = AppItemAdapter(requireContext(), "系统应用弹窗")
        val sysAppListVg = view.findViewById<VerticalGridView>(R.id.sysAppListVg)
        sysAppListVg.setNumColumns(5)
        mSysAdapter?.setData(apps)
        sysAppListVg.adapter = mSysAdapter
        // 只有一行时缩小列表高度
        if (apps.size <= 5) {
            // Five or fewer apps fill at most one row, so the grid height shrinks to a scaled 380.
            // An empty list also takes this branch.
            val lp = sysAppListVg.layoutParams
            lp.height = ScaleCalculator.getInstance().scaleHeight(380)
            sysAppListVg.layoutParams = lp
        }
        mSysAdapter?.apply {
            setOnItemViewFocusedListener(object : OnItemViewFocusedListener {
                override fun onItemFocusChanged(
                    containerView: View?,
                    vh: Presenter.ViewHolder?,
                    item: Any?,
                    position: Int,
                    hasFocus: Boolean,

                    ) {
                    this@apply.changeFocus(vh, hasFocus, item)
                }
            })
            setOnItemViewClickedListener(object : OnItemViewClickedListener {
                override fun onItemClicked(
                    containerView: View?,
                    position: Int,
                    vh: Presenter.ViewHolder?,
                    subItem: Any?,

                    ) {
                    // Null items and items that are not AppInfo are ignored.
                    if (subItem != null && subItem is AppManager.AppInfo) {
                        mBlock?.invoke(subItem)
                    }
                }
            })
            setOverstepBorderListener(object : OverstepBorderListener {
                override fun onOverstepBorder(
                    containerView: View?,
                    viewHolder: Presenter.ViewHolder?,
                    overstep: Int
                ): Boolean {
                    // Only overstep code 3 is handled. With 12 apps in five columns, the last row
                    // is (12 - 1) / 5 = 2. From position 7, on row 1, the selection jumps to
                    // position 11. From position 10, already on row 2, it stays put.
                    if (overstep == 3) {
                        // 判断是否为最后一行
                        if (getPosition(viewHolder) / 5 != (getItemCount() - 1) / 5) {
                            sysAppListVg.setSelectedPosition(itemCount - 1)
                        }
                    }
                    // Returns true for every overstep code, whether or not the selection moved.
                    return true
                }
            })
        }
    }

    fun setBlock(block: (AppManager.AppInfo) -> Unit) {
        mBlock = block
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
    }
}
