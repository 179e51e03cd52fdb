/*
 * Shows two focusable tiles, one for USB storage and one for local storage, and opens
 * FileStorageActivity with the chosen root path when a tile is clicked. Tile placement and the
 * shared focus border (fileBolder) depend on whether USB storage is present. onCreate checks
 * UsbFileManager.isMountedV2(), and later broadcasts re-check whether UsbFileManager.usb_path is
 * non-empty. The receiver is registered in onCreate and released in onDestroy. mSelectFile links
 * clicks to USB removal: if the USB tile was the last one opened and USB goes away, a
 * FileStorageActivity on top is finished.
 */
package com.cytavel.launcher.file

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bytedance.applog.tracker.Tracker
import com.elvishew.xlog.XLog
import com.cytavel.launcher.App
import com.cytavel.launcher.BuildConfig
import com.cytavel.launcher.R
import com.cytavel.launcher.base.CoroutineActivity
import com.cytavel.launcher.extensions.scaleView
import com.cytavel.log.Logger
import com.cytavel.tvcore.ui.ShadowLayout
import com.cytavel.tvcore.ui.ViewUtils
import com.velnera.uicompat.scale.ScaleCalculator

class FileManagerActivity : CoroutineActivity(), View.OnFocusChangeListener,
    View.OnClickListener {

    /**
     * True after the USB tile is clicked and false after the local tile; updateParam reads it to
     * decide whether to close a FileStorageActivity left browsing storage that is no longer
     * present.
     */
    private var mSelectFile = false


    /**
     * Non-null only between registerUsbReceiver and unResisterUsbReceiver; nulling it on release
     * makes a second release a no-op.
     */
    private var mUsbReceiver: FileReceiver? = null

    companion object {
        /**
         * The broadcast action FileReceiver is registered for; any intent carrying it makes the
         * activity re-check USB presence.
         */
        const val USB_CHANGE_RECEIVER = "com.cytavel.launcher.UsbChangeReceiver"
        const val USB_ADD = "usb_add"
        const val USB_LIST = "usbList"
        const val REMOVED_PATH = "removedPath"
    }




    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_file)
        // Registered before updateParam runs, so a broadcast arriving during setup still triggers
        // a layout refresh.
        registerUsbReceiver()
        findViewById<View>(R.id.usbFile).run {
            findViewById<ImageView>(R.id.fileIcon).setImageResource(R.drawable.usb_icon)
        }
        findViewById<View>(R.id.localFile).run {
            findViewById<ImageView>(R.id.fileIcon).setImageResource(R.drawable.local_icon)
        }
        // Links the two tiles for D-pad navigation, so left and right move focus between them.
        findViewById<View>(R.id.usbFile).nextFocusRightId = com.velnera.zhuomian.R.id.localFile
        findViewById<View>(R.id.localFile).nextFocusLeftId = com.velnera.zhuomian.R.id.usbFile
        findViewById<View>(R.id.usbFile).findViewById<TextView>(R.id.fileTitle).let {
            it.text = resources.getString(R.string.usb_file_text)
        }
        findViewById<View>(R.id.localFile).findViewById<TextView>(R.id.fileTitle).let {
            it.text = resources.getString(R.string.local_file_text)
        }


        // Both tiles get the same 16-unit scaled corner radius for focus drawable, shadow and
        // background, so their rounded corners match.
        findViewById<View>(R.id.usbFile).findViewById<View>(R.id.viewBgFocus).let {

            it.background = ViewUtils.createFocusDrawable(
                ScaleCalculator.getInstance().scaleWidth(16)
            )
        }

        findViewById<View>(R.id.localFile).findViewById<View>(R.id.viewBgFocus).let {

            it.background = ViewUtils.createFocusDrawable(
                ScaleCalculator.getInstance().scaleWidth(16)
            )
        }


        findViewById<View>(R.id.usbFile).findViewById<ShadowLayout>(R.id.vshadow)

                .setShadowInscribedRadius(ScaleCalculator.getInstance().scaleWidth(16))


        findViewById<View>(R.id.localFile).findViewById<ShadowLayout>(R.id.vshadow)

                .setShadowInscribedRadius(ScaleCalculator.getInstance().scaleWidth(16))


        // Unfocused tile background built with the same colour value passed for both colour
        // arguments.
        findViewById<View>(R.id.usbFile).background = ViewUtils.createOtherFocusDrawable(
            ScaleCalculator.getInstance().scaleWidth(16),
            0x10FFFFFF,
            0x10FFFFFF
        )


        findViewById<View>(R.id.localFile).background =  ViewUtils.createOtherFocusDrawable(
            ScaleCalculator.getInstance().scaleWidth(16),
            0x10FFFFFF,
            0x10FFFFFF
        )

        findViewById<View>(R.id.usbFile).isFocusable = true
        findViewById<View>(R.id.localFile).isFocusable = true

        findViewById<View>(R.id.usbFile).onFocusChangeListener = this
        findViewById<View>(R.id.localFile).onFocusChangeListener = this

        findViewById<View>(R.id.usbFile).setOnClickListener(this)
        findViewById<View>(R.id.localFile).setOnClickListener(this)

        // Sets the first layout and focus; the same method runs again from FileReceiver whenever
        // USB state changes.
        updateParam(
            UsbFileManager.isMountedV2()
        )

    }

    /**
     * Lays out and focuses the tiles: usbFlag true with BuildConfig.USB_CONFIG shows both tiles,
     * and any other case shows only the local tile.
     */
    private fun updateParam(usbFlag: Boolean) {
        val param = this.findViewById<View>(R.id.localFile).layoutParams as FrameLayout.LayoutParams
        // Both conditions are needed, so with USB_CONFIG false the USB tile stays hidden even when
        // a drive is present.
        if (usbFlag && BuildConfig.USB_CONFIG) {
            // Moves the local tile right by scaled 275 so it sits beside the USB tile instead of
            // on top of it.
            param.leftMargin = ScaleCalculator.getInstance().scaleWidth(275)
            findViewById<View>(R.id.localFile).layoutParams = param
            // Posting with a zero delay runs the visibility change and focus request in a later
            // message on the main thread, after the layout change just applied.
            findViewById<View>(R.id.usbFile).postDelayed({
                if (Logger.isLoggable(3)) {
                    XLog.log(3, "TestFocus: updateParam(usbFlag=$usbFlag) , usbFile.requestFocus()")
                }
                findViewById<View>(R.id.usbFile).visibility = View.VISIBLE
                // Focusing the USB tile fires onFocusChange, which moves the border to the USB
                // position.
                findViewById<View>(R.id.usbFile).requestFocus()
            }, 0)

        } else {
            // With no USB the local tile returns to margin 0, taking the place the pair would
            // otherwise share.
            param.leftMargin = 0
            findViewById<View>(R.id.localFile).layoutParams = param
            findViewById<View>(R.id.localFile).postDelayed({
                if (Logger.isLoggable(3)) {
                    XLog.log(3, "TestFocus: updateParam(usbFlag=$usbFlag) , localFile.requestFocus()")
                }
                // Focus goes to the local tile before the USB tile is hidden. INVISIBLE keeps the
                // USB tile's space in the layout but stops drawing it.
                findViewById<View>(R.id.localFile).requestFocus()
                findViewById<View>(R.id.usbFile).visibility = View.INVISIBLE
                val fileBolder = findViewById<FrameLayout>(R.id.fileBolder)
                (fileBolder.layoutParams as FrameLayout.LayoutParams).run {
                    // Sets the border explicitly to the local tile's margin, here 0, matching what
                    // onFocusChange sets for the local tile.
                    leftMargin = param.leftMargin
                    findViewById<FrameLayout>(R.id.fileBolder).layoutParams =
                        this
                }
            }, 0)
            // Runs only on the no-USB path: if the last open was from the USB tile and a
            // FileStorageActivity is in front, it is closed.
            if (mSelectFile) {
                val activity = App.topActivity
                if (activity is FileStorageActivity) {
                    activity.finish()
                }
            }
        }
    }

    /**
     * Each tile scales to 1.1 on focus and back to 1.0 on loss. Earlier animations are cancelled
     * first so quick focus moves do not leave a tile half-scaled. All border and shadow work runs
     * only on focus gain.
     */
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        Tracker.onFocusChange(v, hasFocus)
        if (Logger.isLoggable(3)) {
            XLog.log(3, "TestFocus: onFocusChange($v,$hasFocus)")
        }
        v?.clearAnimation()
        v?.animate()?.cancel()
        v?.scaleView(if (hasFocus) 1.1f else 1.0f)
        // Only the newly focused tile updates the border, so the loss event for the other tile
        // does not undo the move.
        if(hasFocus){
            val param = v?.layoutParams as FrameLayout.LayoutParams
            val params = findViewById<FrameLayout>(R.id.fileBolder)
                .layoutParams as FrameLayout.LayoutParams
            when (v.id) {
                com.velnera.zhuomian.R.id.localFile -> {
                    // The border follows the local tile's current margin: scaled 275 when both
                    // tiles show, and 0 when only the local tile does.
                    params.leftMargin = param.leftMargin
                    if (hasFocus) {
                        ViewUtils.setShadow(
                            true,
                            findViewById<View>(R.id.localFile)
                                .findViewById<ShadowLayout>(R.id.vshadow)
                        )

                        // The other tile's shadow and focus background are turned off in the same
                        // step, so only one tile looks focused at a time.
                        ViewUtils.setShadow(
                            false,
                            findViewById<View>(R.id.usbFile)
                                .findViewById<ShadowLayout>(R.id.vshadow)
                        )
                        findViewById<View>(R.id.usbFile).findViewById<View>(R.id.viewBgFocus)
                            .visibility = View.GONE
                        findViewById<View>(R.id.localFile).findViewById<View>(R.id.viewBgFocus)
                            .visibility = View.VISIBLE
                    } else {

                        findViewById<View>(R.id.localFile).findViewById<View>(R.id.viewBgFocus)
                            .visibility = View.GONE
                    }
                }
                com.velnera.zhuomian.R.id.usbFile -> {
                    // A fixed scaled -275 for the USB tile. With both tiles shown, the border
                    // moves from -275 to 275 scaled units, 550 in total, as focus goes from USB to
                    // local.
                    params.leftMargin = ScaleCalculator.getInstance().scaleWidth(-275)
                    if (hasFocus) {
                        ViewUtils.setShadow(
                            true,
                            findViewById<View>(R.id.usbFile)
                                .findViewById<ShadowLayout>(R.id.vshadow)
                        )

                        ViewUtils.setShadow(
                            false,
                            findViewById<View>(R.id.localFile)
                                .findViewById<ShadowLayout>(R.id.vshadow)
                        )

                        findViewById<View>(R.id.localFile).findViewById<View>(R.id.viewBgFocus)
                            .visibility = View.GONE
                        findViewById<View>(R.id.usbFile).findViewById<View>(R.id.viewBgFocus)
                            .visibility = View.VISIBLE
                    } else {
                        findViewById<View>(R.id.usbFile).findViewById<View>(R.id.viewBgFocus)
                            .visibility = View.GONE
                    }
                }
            }
            // Reassigning layoutParams makes the border relayout at the new margin.
            findViewById<FrameLayout>(R.id.fileBolder).layoutParams = params
        }

    }

    /**
     * Both branches open FileStorageActivity with extras "file_path" and "file_type": 0 with
     * UsbFileManager.usb_path for USB, 1 with the external storage directory for local.
     */
    override fun onClick(v: View?) {
        Tracker.onClick(v)
        when (v?.id) {
            com.velnera.zhuomian.R.id.usbFile -> {
                mSelectFile = true
                val usbPath = UsbFileManager.usb_path
                // Any exception from building or starting the intent is caught, so a failed launch
                // leaves the user on this screen.
                try {
                    val intent = Intent(this, FileStorageActivity::class.java)
                    intent.putExtra("file_path", usbPath)
                    intent.putExtra("file_type", 0)
                    if (this !is Activity) {
                        intent.flags = intent.flags or Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                    startActivity(intent)
                } catch (e: Throwable) {
                    // Launch failure is ignored
                }
            }
            com.velnera.zhuomian.R.id.localFile -> {
                mSelectFile = false
                val file = Environment.getExternalStorageDirectory()
                val path = file.path
                try {
                    val intent = Intent(this, FileStorageActivity::class.java)
                    intent.putExtra("file_path", path)
                    intent.putExtra("file_type", 1)
                    if (this !is Activity) {
                        intent.flags = intent.flags or Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                    startActivity(intent)
                } catch (e: Throwable) {
                    // Launch failure is ignored
                }
            }
        }
    }

    /**
     * Inner class, so onReceive can call updateParam on this activity. Presence here means
     * usb_path is non-empty, not the isMountedV2 check used in onCreate.
     */
    inner class FileReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A null intent is ignored. Any non-null intent with the action re-runs the layout,
            // whether or not USB state changed.
            intent?.let {
                if (Logger.isLoggable(3)) {
                    XLog.log(3, "UsbReceiver: filemanager 收到广播 $intent")
                }
                updateParam(
                    UsbFileManager.usb_path.isNotEmpty()
                )
            }
        }
    }

    private fun registerUsbReceiver() {
        mUsbReceiver = FileReceiver()
        IntentFilter().also {
            it.addAction(USB_CHANGE_RECEIVER)
            registerReceiver(mUsbReceiver, it)
        }
    }

    private fun unResisterUsbReceiver() {
        mUsbReceiver?.let {
            unregisterReceiver(it)
            mUsbReceiver = null
        }
    }

    /**
     * Unregistering in onDestroy pairs with registering in onCreate, so the receiver does not
     * outlive the activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        unResisterUsbReceiver()
    }
}
