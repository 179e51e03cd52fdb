/*
 * Checks what inserting a USB disk does on several screens. Over home it shows the
 * FileUsbDialogFragment pop-up, which has a checkbox that turns it off. It also shows the file
 * manager's USB tile, the file item in home's top menu and the screensaver pictures' USB tab. The
 * disk is a temporary folder holding holiday.jpg. The later(1000) call after usb(disk, insert =
 * true) covers the pop-up's one-second delay. After each test, mUsbDialogFragment is cleared and
 * the USB float window setting is turned back on.
 */
package com.cytavel.launcher.file

import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.cytavel.launcher.R
import com.cytavel.launcher.host.ServerRule
import com.cytavel.launcher.screen.ScreenPicActivity
import com.cytavel.launcher.host.TvHost
import com.cytavel.launcher.settings.sp.SettingsDataStore
import com.cytavel.tvcore.util.FileUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TvHost.TV)
class UsbInsertJobTest {
    @get:Rule val server = ServerRule()
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Lazy, so the folder is created only once the TemporaryFolder rule has made its root;
     * newFolder throws before that.
     */
    private val disk by lazy { tmp.newFolder("usb").also { File(it, "holiday.jpg").writeText("jpg") } }

    // A new process for each test, as after a reboot: no pop-up left open, and the settings the
    // program keeps in static fields (Robolectric keeps them from test to test) back as stored.
    @After fun newProcess() {
        mUsbDialogFragment = null
        SettingsDataStore.setUsbFloatWindowEnabled(true)
    }

    private fun home() = TvHost().start(TvHost.home()).settle(1500)

    /** The disk goes in again: Android sends MEDIA_MOUNTED; the pop-up comes a second later. */
    private fun TvHost.reinsert() = start(Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(disk)), broadcast = true).later(1000)

    private val TvHost.popUp get() =
        (top as? FragmentActivity)?.supportFragmentManager?.fragments.orEmpty().any { it is FileUsbDialogFragment && it.isAdded }

    @Test
    fun insertShowsThePopUpWhoseIconsOpenTheDisk() {
        val host = home().usb(disk, insert = true).later(1000)
        assertTrue(host.popUp)
        host.press("DPAD_CENTER")
        assertTrue(host.top is FileStorageActivity)
        assertTrue("holiday.jpg" in host.texts())
    }

    @Test
    fun theCheckboxTurnsThePopUpOff() {
        // Down to the checkbox, OK ticks it, and BACK closes the pop-up. The next reinsert then
        // shows nothing.
        val host = home().usb(disk, insert = true).later(1000).press("DPAD_DOWN", "DPAD_CENTER", "BACK")
        assertFalse(host.popUp)
        host.reinsert()
        assertFalse(host.popUp)
    }

    @Test
    fun aLaterInsertShowsItAgainWhileItIsOn() {
        val host = home().usb(disk, insert = true).later(1000).press("BACK")
        assertFalse(host.popUp)
        host.reinsert()
        assertTrue(host.popUp)
    }

    @Test
    fun thePopUpClosesWhenThePageIsMadeAnewAndComesOnTheNextInsert() {
        val host = home().usb(disk, insert = true).later(1000)
        assertTrue(host.popUp)
        // Recreating the activity drops the pop-up, and it is not restored.
        assertFalse(host.recreate().popUp)
        // Over the file manager an insert closes the pop-up that the receiver holds.
        host.start(Intent(host.app, FileManagerActivity::class.java)).reinsert()
        // Back on home, a further insert shows the pop-up again.
        host.press("BACK").reinsert()
        assertTrue(host.popUp)
    }

    @Test
    fun theFileManagerShowsTheUsbTileOnInsert() {
        val host = TvHost()
        host.start(Intent(host.app, FileManagerActivity::class.java))
        val tile = host.top!!.findViewById<View>(R.id.usbFile)
        // Without a disk the tile is INVISIBLE and keeps its space. After the insert it becomes
        // visible and takes focus, with no pop-up over the file manager.
        assertEquals(View.INVISIBLE, tile.visibility)
        host.usb(disk, insert = true).later(1000)
        assertEquals(View.VISIBLE, tile.visibility)
        assertTrue(tile.isFocused)
        assertFalse(host.popUp)
    }

    @Test
    fun homePutsTheFileItemFirstInTheTopMenu() {
        val host = home().usb(disk, insert = true).later(1000).press("BACK", "DPAD_UP", "DPAD_CENTER")
        assertTrue(host.top is FileManagerActivity)
    }

    @Test
    fun theScreensaverPicturesUsbTabShowsTheDisk() {
        val host = TvHost()
        host.start(Intent(host.app, ScreenPicActivity::class.java)).press("DPAD_DOWN", "DPAD_DOWN")
        assertTrue(host.app.getString(R.string.no_usb_pic) in host.texts())
        host.usb(disk, insert = true).later(1000)
        assertFalse(host.app.getString(R.string.no_usb_pic) in host.texts())
        // One adapter item, matching the single picture on the disk.
        assertEquals(1, host.top!!.findViewById<RecyclerView>(R.id.vgPic).adapter!!.itemCount)
    }

    @Test
    fun theScreensaverPicturesKeepTheirOwnListOnInsert() {
        // With the pop-up off, the insert must leave the locally stored sea.jpg shown rather than
        // the empty-picture text.
        SettingsDataStore.setUsbFloatWindowEnabled(false)
        val host = TvHost()
        File(FileUtils.getPicFileLocation(host.app), "sea.jpg").writeText("jpg")
        host.start(Intent(host.app, ScreenPicActivity::class.java))
        host.usb(disk, insert = true).later(1000)
        assertFalse(host.app.getString(R.string.no_screen_pic) in host.texts())
        assertTrue(host.top!!.findViewById<View>(R.id.vgPic).isShown)
    }
}
