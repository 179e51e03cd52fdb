/*
 * Shows a dialog listing installed apps in a five-column grid. Two tab buttons switch the grid
 * between user apps and system apps. mLocalFlag records which tab is active; the tabs' focus
 * handler and the grid's focus and border callbacks keep the data, text colours and underlines in
 * step with it. Clicking an app records an analytics event: an add when fromName is empty,
 * otherwise a replace. It then passes an Intent carrying the slot index, package name and app name
 * to the IAppAddListener. Dismissing the dialog notifies the DialogDismiss listener.
 */
package com.cytavel.launcher.apps.appdialog

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.leanback.widget.VerticalGridView

import com.bytedance.applog.tracker.Tracker
import com.cytavel.launcher.R
import com.cytavel.launcher.anyalytics.tea.TeaTrack
import com.cytavel.launcher.apps.adapter.AppSelectItemAdapter
import com.cytavel.launcher.apps.fragment.IAppAddListener
import com.cytavel.launcher.base.BaseDialogFragment
import com.cytavel.launcher.task.AppManager
import com.cytavel.tvcore.recyclerview.interfaces.OnItemViewClickedListener

import jp.wasabeef.blurry.Blurry

class AppSelectDialogFragment(
    private val blurry: Blurry.ImageComposer?, val fromName: String? = ""
) : BaseDialogFragment(), View.OnFocusChangeListener {

    private var mAddIndex = -1
    private var mDismissListener: DialogDismiss? = null

    init {
        setStyle(STYLE_NORMAL, R.style.DialogTheme)
    }

    /** For the system, which makes a shown dialog anew after a configuration change; see onCreate. */
    constructor() : this(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Made anew by the system (a configuration change or a restored process), it has lost
        // its background and dismiss listener: it closes, and the page shows it again when asked.
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // The view is inflated without a parent, so it gets no layout params from the dialog's
        // container.
        val view = inflater.inflate(R.layout.dialog_select_app_layout, null)
        initView(view)
        return view
    }

    fun setListener(dismiss: DialogDismiss) {
        this.mDismissListener = dismiss
    }

    override fun onResume() {
        super.onResume()
    }


    private lateinit var mLocalBtn: Button
    private lateinit var mSysBtn: Button
    private lateinit var mLocalLine: View
    private lateinit var mSysLine: View
    private lateinit var mAppGridView: VerticalGridView
    private var mListener: IAppAddListener? = null

    fun initView(view: View) {
        if (arguments != null) {
            // Without an ADD_INDEX argument, the -1 default goes out in every result Intent.
            mAddIndex = requireArguments().getInt(ADD_INDEX, -1)
        }
        blurry?.into(view.findViewById(R.id.bgImage))
        mLocalBtn = view.findViewById(R.id.local_app_btn)
        mSysBtn = view.findViewById(R.id.sys_app_btn)
        mLocalLine = view.findViewById(R.id.local_line)
        mSysLine = view.findViewById(R.id.sys_line)
        mAppGridView = view.findViewById(R.id.appGridView)
        mLocalBtn.onFocusChangeListener = this
        mSysBtn.onFocusChangeListener = this
        // mAppAdapter is created only afterwards, in initGridView. If focus lands here now,
        // onFocusChange leaves the adapter alone, because mLocalFlag starts true.
        mLocalBtn.requestFocus()
        initGridView()
    }

    fun setOnAppListener(listener: IAppAddListener) {
        mListener = listener
    }


    /**
     * True while the grid shows AppManager.sortedUserApps; false while it shows
     * AppManager.sysApps.
     */
    private var mLocalFlag: Boolean = true

    private lateinit var mAppAdapter: AppSelectItemAdapter

    private fun initGridView() {
        val context = requireContext()
        mAppAdapter = AppSelectItemAdapter(context)
        mAppGridView.setNumColumns(5)
        mAppAdapter.setData(AppManager.sortedUserApps)
        mAppGridView.setAdapter(mAppAdapter)
        mAppAdapter.setOnItemViewFocusedListener { view, vh, item, position, hasFocus ->
            if (hasFocus) {
                vh ?: return@setOnItemViewFocusedListener
                // Gaining focus on the grid lights the active tab again. onFocusChange hid its
                // underline when the tab took focus, and dimmed its text when the tab lost focus.
                resetBtnStatus()
            }
            // This also runs on focus loss, where vh may be null.
            mAppAdapter.changeFocus(vh, hasFocus)
            Unit
        }
        mAppAdapter.setOnItemViewClickedListener(OnItemViewClickedListener { view, position, vh, item ->
            if (item != null && (item is AppManager.AppInfo) && mListener != null) {
                val intent = Intent()
                intent.putExtra(ADD_INDEX, mAddIndex)
                intent.putExtra(PACKAGE_NAME, item.pkgName)
                intent.putExtra(APP_NAME, item.name)
                if (TextUtils.isEmpty(fromName)) {
                    TeaTrack.trackNewAppEvent(
                        "routine_add", mutableMapOf(
                            "appName" to item.name
                        )
                    )
                } else TeaTrack.trackNewAppEvent(
                    "routine_replace", mutableMapOf(
                        "preAppname" to fromName, "appName" to item.name
                    )
                )
                mListener!!.onAddApp(intent)
            }
        })
        // 3: leaving the grid downwards, 1: leaving it upwards
        mAppAdapter.setOverstepBorderListener { parent, viewHolder, direction ->
            if (direction == 3) {
                if (viewHolder != null) {
                    // Rows are position / 5. With 12 items and position 3 focused, row 0 differs
                    // from the last row, (12 - 1) / 5 = 2, so selection jumps to item 11. Moving
                    // down from the last row does nothing.
                    if (mAppAdapter.getPosition(viewHolder) / 5 != (mAppAdapter.getItemCount() - 1) / 5) {
                        if (mAppAdapter.getItemCount() - 1 < 0) {
                            mAppGridView.setSelectedPosition(0)
                        } else mAppGridView.setSelectedPosition(mAppAdapter.getItemCount() - 1)
                    }
                }
            } else if (direction == 1) {
                // Moving up out of the grid returns focus to the tab whose list is showing.
                if (mLocalFlag) {
                    mLocalBtn.requestFocus()
                } else mSysBtn.requestFocus()
            }
            // Returning true means the grid does not handle the move itself.
            true
        }
    }

    fun resetBtnStatus() {
        if (mLocalFlag) {
            mLocalBtn.setTextColor(resources.getColor(R.color.white))
            mLocalLine.setVisibility(View.VISIBLE)
        } else {
            mSysBtn.setTextColor(resources.getColor(R.color.white))
            mSysLine.setVisibility(View.VISIBLE)
        }
    }

    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        Tracker.onFocusChange(v, hasFocus)
        if (hasFocus) {
            mLocalLine.visibility = View.INVISIBLE
            // Both underlines hide while a tab holds focus. resetBtnStatus shows the active one
            // again once the grid takes focus.
            mSysLine.visibility = View.INVISIBLE

            when (v?.id) {
                R.id.local_app_btn -> {
                    // The data is reset only when the tab actually changes, so refocusing the same
                    // tab keeps the list as it is.
                    if (!mLocalFlag) {
                        mLocalFlag = true
                        mAppAdapter.setData(AppManager.sortedUserApps)
                    }
                }
                R.id.sys_app_btn -> {
                    if (mLocalFlag) {
                        mLocalFlag = false
                        mAppAdapter.setData(AppManager.sysApps)
                    }
                }
            }
        } else {
            when (v?.id) {
                R.id.local_app_btn -> {
                    // Losing focus dims the tab's text. resetBtnStatus brightens it again only for
                    // the active tab.
                    mLocalBtn.setTextColor(resources.getColor(R.color.white_70))
                }
                R.id.sys_app_btn -> mSysBtn.setTextColor(resources.getColor(R.color.white_70))
            }
        }
    }


    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        mDismissListener?.dismiss()
    }

    companion object {
        const val TAG = "AppSelectDialogFragment"

        /**
         * ADD_INDEX is both the argument key read in initView and an extra in the result Intent.
         */
        const val ADD_INDEX = "add_index"

        const val PACKAGE_NAME = "package_name"

        const val APP_NAME = "app_name"
    }
}
