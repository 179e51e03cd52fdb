/*
 * Shows a one-time privacy notice as a modal dialog and records in SettingsDataStore that the user
 * has read it. The dialog is made non-cancelable and its key listener swallows Back releases, so
 * the button is the normal way out. Pressing the button sets the flag and then dismisses the
 * dialog. The click listener is attached in onStart, after onCreateView has built the view, and a
 * copy restored from saved state closes itself in onCreate.
 */
package com.cytavel.launcher.privacy

import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.content.DialogInterface
import android.widget.Button

import com.bytedance.applog.tracker.Tracker
import com.cytavel.launcher.R
import com.cytavel.launcher.base.BaseDialogFragment
import com.cytavel.launcher.settings.sp.SettingsDataStore

class PerRequestDialog(private val store: SettingsDataStore) : BaseDialogFragment(),
    View.OnClickListener, DialogInterface.OnKeyListener {

    companion object {
        const val TAG = "PerRequestDialog"
    }

    init {
        setStyle(STYLE_NORMAL, R.style.DialogTheme)
    }

    /** For the system, which makes a shown dialog anew after a configuration change; see onCreate. */
    constructor() : this(SettingsDataStore())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Made anew by the system, it closes: PrivacyAgreementPage, made anew too, shows a new one
        // while the notice is not yet acknowledged.
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.dialog_per_request, null)
        initView(rootView)
        return rootView
    }

    fun initView(view: View) {
        // The dialog already exists when the view is built, so the key listener can be set here.
        // If dialog were null, no key listener would be attached.
        dialog?.setOnKeyListener(this)
        isCancelable = false
    }

    override fun onStart() {
        super.onStart()
        // The non-null assertion holds because onCreateView always returns the inflated root.
        view!!.findViewById<Button>(R.id.btnIKnow).setOnClickListener(this)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onClick(v: View?) {
        Tracker.onClick(v)
        val viewId = v?.id
        when (viewId) {
            R.id.btnIKnow -> {
                iKnow()
            }
        }
    }

    private fun iKnow() {
        // The flag is stored before dismissing, so anything that checks it after the dialog closes
        // sees the notice as acknowledged.
        store.setPriKnow(true)
        dismissAllowingStateLoss()
    }

    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        Log.d("kanyunlog", "AppUpgradeDialog onKey keyCode ${keyCode} action ${event?.action}")
        // Only the release of Back is consumed. The Back press itself and every other key return
        // false and go on to normal handling.
        return keyCode == KeyEvent.KEYCODE_BACK && event != null
                && event.action == KeyEvent.ACTION_UP
    }
}
