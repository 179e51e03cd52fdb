/*
 * Shows the upgrade prompt built from the Bundle that ApkCheckUpdate fills. The user can install
 * the downloaded package, close the prompt, or toggle ignoring this version code. initView reads
 * the arguments and hides buttons, onStart wires the click and focus listeners, and onResume moves
 * focus to the confirm button. The ignored code lives in the same cache and key that
 * ApkCheckUpdate reads to suppress automatic prompts. Toggling it here therefore changes whether
 * later automatic checks show this dialog.
 */
package com.cytavel.launcher.update

import android.content.DialogInterface
import android.os.Bundle
import android.text.Html
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.bytedance.applog.tracker.Tracker
import com.cytavel.launcher.App
import com.cytavel.launcher.R
import com.cytavel.launcher.base.BaseDialogFragment
import com.cytavel.pkginstaller.InstallManager
import com.cytavel.tvcore.util.CacheUtil

class AppUpgradeDialog(private val isManual: Boolean = false) : BaseDialogFragment(),
    View.OnClickListener, DialogInterface.OnKeyListener, View.OnFocusChangeListener {

    init {
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogTheme)
    }

    private var mFilePath: String? = null
    /**
     * Stays -1 until initView runs; getInt there gives 0 if the key is absent.
     */
    private var mVerCode: Int = -1
    private var mIsForce: Boolean = false

    companion object {
        const val TAG = "AppUpgradeDialog"
        const val FILE_PATH = "file_path"
        const val VERSION_NAME = "version_name"
        const val VERSION_CODE = "version_code"
        const val FEATURE_CONTENT = "feature_content"
        const val IS_FORCE_UPDATE = "is_force_update"
    }


    //渲染布局
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val contentView = inflater.inflate(R.layout.dialog_upgrade, null) as View
        initView(contentView)
        return contentView
    }

    /**
     * 初始化View
     * @param view
     */

    fun initView(view: View) {
        val updateTitle = view.findViewById<TextView>(R.id.updateTitle)
        val updateContent = view.findViewById<TextView>(R.id.updateContent)
        val upgradeCancel = view.findViewById<Button>(R.id.upgradeCancel)
        val upgradeIgnore = view.findViewById<LinearLayout>(R.id.upgradeIgnore)

        // Without arguments there is nothing to show, so the dialog closes before any field is
        // set.
        if (arguments == null) {
            dismissAllowingStateLoss()
            return
        }

        mFilePath = arguments!!.getString(FILE_PATH)
        mVerCode = arguments!!.getInt(VERSION_CODE)
        val verName = arguments!!.getString(VERSION_NAME)
        val featureContent = arguments!!.getString(FEATURE_CONTENT)
        // The message is treated as HTML and shown as plain text with the markup removed.
        val newFeature = if (featureContent != null) Html.fromHtml(featureContent).toString() else ""
        mIsForce = arguments!!.getBoolean(IS_FORCE_UPDATE)
        // A forced update leaves only the confirm button; manual checks also hide the ignore
        // option.
        if (mIsForce) {
            upgradeCancel.visibility = View.GONE
            upgradeIgnore.visibility = View.GONE
        }
        if (isManual) {
            upgradeIgnore.visibility = View.GONE
        }
        updateTitle.text = resources.getString(R.string.app_new_version, verName)
        updateContent.text = newFeature
        dialog?.setOnKeyListener(this)
        // Turns off dismissal by the back key and by outside touches.
        isCancelable = false
    }

    /**
     * 初始化事件
     */
    override fun onStart() {
        super.onStart()
        val upgradeConfirm = requireView().findViewById<Button>(R.id.upgradeConfirm)
        upgradeConfirm.setOnClickListener(this)
        val upgradeCancel = requireView().findViewById<Button>(R.id.upgradeCancel)
        upgradeCancel.setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.upgradeIgnore).setOnClickListener(this)
        val upgradeIgnoreLayout = view!!.findViewById<LinearLayout>(R.id.upgradeIgnore)
        upgradeIgnoreLayout.onFocusChangeListener = this
        // Draws the ignore option in its unfocused look, marked if this code is already ignored.
        setIgnoreStatus(false)

    }

    override fun onResume() {
        super.onResume()
        requireView().findViewById<Button>(R.id.upgradeConfirm).apply {
            // Posting delays the focus request to a later pass of the main thread, after the view
            // is laid out.
            post {
                requestFocus()
                requestFocusFromTouch()
            }
        }
    }

    override fun onClick(v: View?) {
        Tracker.onClick(v)
        when (v?.id) {
            R.id.upgradeConfirm -> {
                startAppUpdate()
            }
            R.id.upgradeCancel -> {
                dismissAllowingStateLoss()
            }
            R.id.upgradeIgnore -> {
                ignoreAppUpdate()
            }
            else -> {
            }
        }
    }

    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        // Consumes the back key release only on forced updates; otherwise returns false and leaves
        // the event to the dialog.
        return keyCode == KeyEvent.KEYCODE_BACK && event != null &&
                event.action == KeyEvent.ACTION_UP && mIsForce
    }

    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        Tracker.onFocusChange(v, hasFocus)
        when (v?.id) {
            R.id.upgradeIgnore -> {
                setIgnoreStatus(hasFocus)
            }
            else -> {}
        }
    }

    private fun startAppUpdate() {
        // Does nothing when no file path was passed.
        InstallManager.installApp(App.getInstance(), mFilePath ?: return)
    }

    /**
     * 忽略本次更新
     */
    private fun ignoreAppUpdate() {
        val cache = CacheUtil("launch_app_upgrade_cache", App.getInstance())
        val appIgnoreKey = cache.getInt("sp_app_ignore_key", 0)
        // This toggles the ignore mark. With 0 stored and code 60, a click stores 60 and shows the
        // selected mark. A second click removes the key, so later reads fall back to 0.
        if (appIgnoreKey == mVerCode) {
            cache.edit { remove("sp_app_ignore_key") }
            requireView().findViewById<View>(R.id.ignoreV)
                .setBackgroundResource(R.drawable.shape_ignore_empty_default)
        } else {
            cache.edit { putInt("sp_app_ignore_key", mVerCode) }
            requireView().findViewById<View>(R.id.ignoreV)
                .setBackgroundResource(R.drawable.ignore_selected)
        }
    }

    private fun setIgnoreStatus(isFocus: Boolean) {
        val cache = CacheUtil("launch_app_upgrade_cache", App.getInstance())
        val appIgnoreKey = cache.getInt("sp_app_ignore_key", 0)
        // Focus and the ignored state pick among four looks. Focused uses white text with the
        // default shape or ignore_selected. Unfocused uses the module_focused color with the focus
        // shape or ignore_select.
        if (isFocus) {
            requireView().findViewById<TextView>(R.id.ignoreText)
                .setTextColor(resources.getColor(R.color.white))
            requireView().findViewById<View>(R.id.ignoreV)
                .setBackgroundResource(R.drawable.shape_ignore_empty_default)
            if (appIgnoreKey == mVerCode) {
                requireView().findViewById<View>(R.id.ignoreV)
                    .setBackgroundResource(R.drawable.ignore_selected)
            }
        } else {
            requireView().findViewById<TextView>(R.id.ignoreText)
                .setTextColor(resources.getColor(R.color.module_focused))
            requireView().findViewById<View>(R.id.ignoreV)
                .setBackgroundResource(R.drawable.shape_ignore_empty_focus)
            if (appIgnoreKey == mVerCode) {
                requireView().findViewById<View>(R.id.ignoreV)
                    .setBackgroundResource(R.drawable.ignore_select)
            }
        }

    }
}
