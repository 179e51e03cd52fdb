/*
 * Drives the launcher on a simulated TV from its home screen to the remote-push screen, then has a
 * simulated phone scan that screen's QR code and upload an APK to the address it finds. A session
 * callback on the package installer records each finished install. From these records the test
 * shows three things: one upload yields exactly one successful session, the uploaded bytes sit
 * unchanged at the screen's tmpPath, and that file is gone once the package-added broadcast
 * arrives. The server rule is a JUnit rule, so it wraps each test.
 */
package com.cytavel.launcher.settings.remote

import android.content.pm.PackageInstaller
import android.widget.ImageView
import android.widget.TextView
import com.cytavel.launcher.R
import com.cytavel.launcher.host.Phone
import com.cytavel.launcher.host.ServerRule
import com.cytavel.launcher.host.TvHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TvHost.TV)
class RemoteJobTest {
    @get:Rule
    val server = ServerRule()

    @Test
    fun anApkSentFromAPhoneIsInstalledAndItsFileDeleted() {
        val host = TvHost().start(TvHost.home()).settle(1500)
        // Top menu: the seventh item is the remote push.
        host.press("DPAD_UP", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER")
            .settle(1000)
        val remote = host.top as RemoteActivity
        val address = remote.findViewById<TextView>(R.id.tv_ipAddress).text.toString()
        // The phone reads the QR image, and this assertion ties it to the address text, which the
        // upload below then uses.
        assertEquals(address, Phone.scan(remote.findViewById<ImageView>(R.id.img_qrcode)))

        // Gets one entry per onFinished call, holding its success flag, so comparing it with
        // listOf(true) also catches a second or failed session.
        val finished = ArrayList<Boolean>()
        host.app.packageManager.packageInstaller.registerSessionCallback(object : PackageInstaller.SessionCallback() {
            override fun onCreated(sessionId: Int) {}
            override fun onBadgingChanged(sessionId: Int) {}
            override fun onActiveChanged(sessionId: Int, active: Boolean) {}
            override fun onProgressChanged(sessionId: Int, progress: Float) {}
            override fun onFinished(sessionId: Int, success: Boolean) { finished.add(success) }
        })
        val apk = File("stubs/server/data/files/apk/video.apk").readBytes()
        // 200 is the status the upload reports; settle(500) then lets the main thread handle the
        // received file before the installer result is read.
        assertEquals(200, Phone.upload(address, "video.apk", apk))
        host.settle(500)
        assertEquals(listOf(true), finished)
        val uploaded = File(remote.tmpPath)
        assertTrue(uploaded.readBytes().contentEquals(apk))

        // Android adds the package and says so; the uploaded file goes.
        host.install("com.example.video", "演示影视", added = true).settle(500)
        assertFalse(uploaded.exists())

        host.press("BACK", "BACK")
    }
}
