/*
 * A dialog that lists storage actions as a horizontal row, built from the usb_titles and
 * usb_icon_n resources, with a checkbox below it. Clicking an entry opens FileStorageActivity for
 * the last path in the given set, with the entry's position. Pressing down on an entry moves focus
 * to the checkbox. Checking the box turns the USB float window setting off, and closing the dialog
 * while the box is checked logs an event. The path set comes only from the constructor, so a copy
 * that the system recreates has no paths.
 */
package com.cytavel.launcher.file

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import androidx.leanback.widget.HorizontalGridView
import com.bytedance.applog.tracker.Tracker
import com.cytavel.launcher.R
import com.cytavel.launcher.anyalytics.tea.TeaTrack
import com.cytavel.launcher.base.BaseDialogFragment
import com.cytavel.launcher.file.adapter.UsbAdapter
import com.cytavel.launcher.settings.sp.SettingsDataStore
import com.cytavel.tvcore.recyclerview.interfaces.OnItemKeyListener
import com.cytavel.tvcore.recyclerview.interfaces.OnItemViewClickedListener
import com.cytavel.tvcore.recyclerview.interfaces.OnItemViewFocusedListener
import com.velnera.uicompat.scale.ScaleCalculator

/**
 * Only the last element of mUsbList is read, in goToStorageActivity.
 */
class FileUsbDialogFragment(private val mUsbList: Set<String>) : BaseDialogFragment() {


    companion object {
        const val TAG = "FileUsbDialogFragment"
    }

    init {
        // Runs for both constructors, because the no-argument one delegates to the primary
        // constructor.
        setStyle(STYLE_NORMAL, R.style.DialogTheme)
    }

    /** For the system, which makes a shown dialog anew after a configuration change; see onCreate. */
    constructor() : this(emptySet())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Made anew by the system (a configuration change or a restored process), it has lost
        // its disk, and UsbReceiver no longer holds it: it closes, and the next insert shows it.
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    private var mHorizonGridView: HorizontalGridView? = null

    /**
     * The checkbox is read again in onDismiss, so its state when the dialog closes decides the
     * event.
     */
    private var tip: CheckBox? = null

    private var mUsbAdapter = UsbAdapter()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val dialog = inflater.inflate(R.layout.dialog_file_usb, null)
        initView(dialog)
        return dialog
    }

    override fun onDestroy() {
        super.onDestroy()
        // Gone without a dismiss too (its page made anew or finished): UsbReceiver lets go of it.
        if (mUsbDialogFragment === this) mUsbDialogFragment = null
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        if (tip?.isChecked == true) {
            TeaTrack.onEvent("uwindow_no")
        }
    }

    fun initView(view: View) {
        val titles = resources.getStringArray(R.array.usb_titles)
        // Icon indexes line up with the titles; a missing icon gives resource id 0, and highIcon
        // is left at its default.
        val iconsHigh = resources.obtainTypedArray(R.array.usb_icon_n)

        tip = view.findViewById(R.id.btn_notip)
        val llTip: LinearLayout = view.findViewById(R.id.ll_usb_notip)
        val data = mutableListOf<UsbData>()
        titles.forEachIndexed { index, s ->
            data.add(UsbData(iconsHigh.getResourceId(index, 0), title = s))
        }
        // Recycled once every resource id has been copied into UsbData.
        iconsHigh.recycle()
        mHorizonGridView = view.findViewById(R.id.horizontal)
        mHorizonGridView?.let {
            // The spacing is 31 units, scaled to the screen width.
            it.horizontalSpacing = ScaleCalculator.getInstance().scaleWidth(31)
            it.adapter = mUsbAdapter
            mUsbAdapter.setData(data)
        }
        tip?.setOnCheckedChangeListener { bt, checked ->
            Tracker.onCheckedChanged(bt, checked)
            // The setting is inverted: checking the box stores the float window as disabled.
            SettingsDataStore.setUsbFloatWindowEnabled(!checked)
        }
        tip?.setOnFocusChangeListener { v, hasFocus ->
            Tracker.onFocusChange(v, hasFocus)
            // Mirrors focus as the pressed state of the surrounding row, so the row highlights
            // along with the checkbox.
            llTip.isPressed = hasFocus
        }
        mUsbAdapter.setOnItemViewFocusedListener { _, itemViewHolder, item, _, hasFocus ->
            mUsbAdapter.updateItemFocus(itemViewHolder, hasFocus, item)
        }

        mUsbAdapter.setOnItemViewClickedListener { _, pos, _, _ ->
            goToStorageActivity(pos)
        }

        mUsbAdapter.setItemKeyListener { _, _, event, keyCode, _, _ ->
            if (event?.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                tip?.requestFocus()
                return@setItemKeyListener true
            }
            false
        }
    }

    private fun goToStorageActivity(pos: Int) {
        // With several paths, the last one in the set's iteration order wins; an empty set makes
        // every click do nothing.
        val usb: String = mUsbList.lastOrNull() ?: ""
        if (usb.isEmpty()) return
        val context: Context = requireContext()
        runCatching {
            val intent = Intent(context, FileStorageActivity::class.java)
            intent.putExtra(FileStorageActivity.POS_KEY, pos)
            intent.putExtra(FileStorageActivity.FILE_PATH_KEY, usb)
            // Dismisses before starting the activity, allowing state loss so the dismiss still
            // works after state is saved.
            dismissAllowingStateLoss()
            // Starting an activity from a context that is not an Activity requires
            // FLAG_ACTIVITY_NEW_TASK.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
