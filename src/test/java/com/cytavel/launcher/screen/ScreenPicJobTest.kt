/*
 * Checks the "My pictures" screen: listing the pictures in the app's dsj/pic folder, deleting one,
 * receiving one from a phone at the address in a QR code, and copying one from a mounted USB
 * volume. Tests seed the folder with copies of one stub PNG and open the screen through
 * ScreentSettingsActivity. They then compare the folder's files with the item count of the vgPic
 * adapter. The second test fills the folder to ten and checks that a phone upload is refused with
 * a toast.
 */
package com.cytavel.launcher.screen

import android.content.Intent
import android.os.Environment
import android.os.UserHandle
import android.os.storage.StorageManager
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cytavel.launcher.R
import com.cytavel.launcher.host.Phone
import com.cytavel.launcher.host.ServerRule
import com.cytavel.launcher.host.TvHost
import com.cytavel.launcher.settings.ScreentSettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.StorageVolumeBuilder
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TvHost.TV)
class ScreenPicJobTest {
    @get:Rule
    val server = ServerRule()

    /**
     * A path relative to the working directory, so the tests must run where stubs/server is found.
     */
    private val picture = File("stubs/server/data/files/pic/screen1.png").readBytes()
    private val host = TvHost()
    /**
     * The folder the screen lists; the tests write here directly rather than through the app.
     */
    private val pictures = File(host.app.filesDir, "dsj/pic")

    private fun havePictures(vararg names: String) {
        pictures.mkdirs()
        names.forEach { File(pictures, it).writeBytes(picture) }
    }

    /** ScreentSettingsActivity, then "My pictures" (its third item). */
    private fun openScreenPictures() {
        host.start(Intent(host.app, ScreentSettingsActivity::class.java))
            .press("DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER").settle(1000)
        assertEquals(ScreenPicActivity::class.java, host.top!!.javaClass)
    }

    /**
     * Counts adapter items, not laid-out views, so items scrolled off screen are counted too.
     */
    private fun shown() = host.top!!.findViewById<RecyclerView>(R.id.vgPic).adapter!!.itemCount

    private fun phoneAddress(): String {
        val address = host.top!!.findViewById<TextView>(R.id.tv_ipAddress).text.toString()
        // The shown address must equal what the QR code decodes to, so the upload goes where a
        // phone scanning it would.
        assertEquals(address, Phone.scan(host.top!!.findViewById<ImageView>(R.id.img_qrcode)))
        return address
    }

    @Test
    fun picturesAreDeletedUploadedFromAPhoneAndCopiedFromUsb() {
        havePictures("a.png", "b.png")
        val usb = File(host.app.cacheDir, "usb").apply { mkdirs() }
        File(usb, "photo.jpg").writeBytes(picture)
        // Registers a removable, mounted, non-primary volume backed by cacheDir/usb, so the USB
        // tab finds photo.jpg there.
        shadowOf(host.app.getSystemService(StorageManager::class.java)).addStorageVolume(
            StorageVolumeBuilder("usb1", usb, "USB", UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED)
                .setIsPrimary(false).setIsRemovable(true).build()
        )
        openScreenPictures()
        assertEquals(2, shown())

        // The newest first: MENU then OK deletes b.png.
        host.press("DPAD_RIGHT", "MENU", "DPAD_CENTER")
        assertEquals(listOf("a.png"), pictures.list()!!.toList())
        assertEquals(1, shown())

        // Phone tab: the address the QR code holds takes a picture, shown back on "My pictures".
        host.press("DPAD_LEFT", "DPAD_DOWN")
        // The upload answers HTTP 200, and the file is expected in the pictures folder next to
        // a.png.
        assertEquals(200, Phone.upload(phoneAddress(), "beach.png", picture))
        // Up goes back to My pictures, which then lists the upload.
        host.press("DPAD_UP")
        assertEquals(setOf("a.png", "beach.png"), pictures.list()!!.toSet())
        assertEquals(2, shown())

        // USB tab: OK copies the photo.
        host.press("DPAD_DOWN", "DPAD_DOWN").settle(1000)
        // The USB tab's grid shows the one photo on the volume.
        assertEquals(1, shown())
        // The copy is then compared with the stub byte for byte.
        host.press("DPAD_RIGHT", "DPAD_CENTER").settle(500)
        assertTrue(File(pictures, "photo.jpg").readBytes().contentEquals(picture))

        host.press("BACK")
    }

    @Test
    fun aPhoneCannotAddAnEleventhPicture() {
        // Ten files, p0.png to p9.png, fill the folder to the limit the toast names.
        havePictures(*Array(10) { "p$it.png" })
        openScreenPictures()
        host.press("DPAD_DOWN")
        // The upload still answers 200; the refusal shows only as the unchanged count of ten and
        // the toast text.
        assertEquals(200, Phone.upload(phoneAddress(), "beach.png", picture))
        host.settle(300)
        assertEquals(10, pictures.list()!!.size)
        assertEquals("最多只能选择10张图片", (ShadowToast.getLatestToast().view as TextView).text)
        host.press("BACK")
    }
}
