/*
 * Asks whether to delete the file or directory whose path the constructor takes, and tracks the
 * user's choice. The delete button removes that path and the cancel button keeps it; both log a
 * click event with the checkbox state before dismissing. The path is kept in saved state, so a
 * recreated dialog still deletes the same one. The shared apkInstallPackagePath is cleared on
 * every way out: either button, onDismiss and onDestroy.
 */
package com.cytavel.launcher.apps.fragment

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout

import com.cytavel.launcher.R
import com.cytavel.launcher.anyalytics.tea.TeaTrack
import com.cytavel.launcher.base.BaseDialogFragment
import com.cytavel.tvcore.util.IOUtil

import java.io.File

import com.cytavel.launcher.settings.sp.SettingsDataStore

/**
 * Despite its name, packageName is used as a file path, because the delete button wraps it in
 * File.
 */
class InstallDeleteFragment(var packageName: String) : BaseDialogFragment() {
    init {
        setStyle(STYLE_NORMAL, R.style.DialogTheme)
    }

    /** For the system, which makes a shown dialog anew after a configuration change; see onCreate. */
    constructor() : this("")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Made anew by the system, it gets back the path that onSaveInstanceState kept.
        savedInstanceState?.getString("packageName")?.let { packageName = it }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("packageName", packageName)
    }
    companion object{
        const val TAG = "InstallDeleteFragment"

        /**
         * Holds one value for all instances, since it sits in the companion object.
         */
        var apkInstallPackagePath: String = ""
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_file_installdelete, null)
        initView(view)
        return view
    }

    fun initView(view: View) {
        // Logged each time the view is built, including after the dialog is recreated.
        TeaTrack.onEvent("showdeletewindow_show")
        val tip = view.findViewById<LinearLayout>(R.id.ll_delete_notip)
        val checkBox = view.findViewById<CheckBox>(R.id.cb_notip)
        val btnDelete = view.findViewById<Button>(R.id.btn_delete)
        val btnCancel = view.findViewById<Button>(R.id.btn_cancel)
        // Mirrors the checkbox's focus onto the tip row's pressed state.
        checkBox.onFocusChangeListener = View.OnFocusChangeListener { v: View?, hasFocus: Boolean ->
            tip.isPressed = hasFocus
        }
        checkBox.setOnCheckedChangeListener { buttonView, isChecked ->
            // Same key and store as the USB pop-up switch, which holds "enabled", so it is inverted.
            SettingsDataStore.setUsbFloatWindowEnabled(!isChecked)
        }
        btnDelete.setOnClickListener {
            val map = mutableMapOf("isSelect" to if (checkBox.isChecked) "是" else "否", "controls" to "删除")
            TeaTrack.trackNewAppEvent("deletewindow_click",map)
            IOUtil.deleteFileOrDir(File(packageName))
            apkInstallPackagePath = ""
            // dismissAllowingStateLoss closes the dialog even after state has been saved, where a
            // plain dismiss would throw.
            dismissAllowingStateLoss()
        }
        btnCancel.setOnClickListener {
            val map = mutableMapOf("isSelect" to if (checkBox.isChecked) "是" else "否", "controls" to "取消")
            TeaTrack.trackNewAppEvent("deletewindow_click",map)
            apkInstallPackagePath = ""
            dismissAllowingStateLoss()
        }
    }

    /**
     * Clears the shared path for exits that bypass the buttons, such as the back key.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        apkInstallPackagePath = ""
    }

    override fun onDestroy() {
        super.onDestroy()
        apkInstallPackagePath = ""
    }
}
