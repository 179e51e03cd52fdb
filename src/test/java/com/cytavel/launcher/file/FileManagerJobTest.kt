/*
 * Drives FileManagerActivity and FileStorageActivity with remote keys over files in Robolectric's
 * mounted external storage or in a temporary USB folder. The local helper writes each relative
 * path, opens the file manager and presses OK on its local tile. The tests check that tabs filter
 * by kind and that BACK climbs one folder at a time. They also check opening through the file
 * provider, installing an APK and deleting an entry from the menu.
 */
package com.cytavel.launcher.file

import android.content.Intent
import android.os.Environment
import android.widget.TextView
import com.cytavel.launcher.R
import com.cytavel.launcher.host.ServerRule
import com.cytavel.launcher.host.TvHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TvHost.TV)
class FileManagerJobTest {
    @get:Rule val server = ServerRule()
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Creates missing parent folders, then writes the name itself as the content. For example,
     * "Movies/clip.mp4" holds the text Movies/clip.mp4.
     */
    private fun file(dir: File, name: String) = File(dir, name).apply { parentFile!!.mkdirs(); writeText(name) }

    /** Local storage with [names], then the file manager's local tile (the only one without USB). */
    private fun local(vararg names: String): TvHost {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        names.forEach { file(Environment.getExternalStorageDirectory(), it) }
        val host = TvHost()
        return host.start(Intent(host.app, FileManagerActivity::class.java)).press("DPAD_CENTER")
    }

    /**
     * Reads the focused row's file_name view, or content_title when file_name is absent. A row
     * with neither gives the string "null", because toString on a null text returns it.
     */
    private fun TvHost.focusedName() = focused()!!.let {
        (it.findViewById<TextView>(R.id.file_name) ?: it.findViewById<TextView?>(R.id.content_title))?.text.toString()
    }

    @Test
    fun topMenuFileItemOpensTheUsbDisk() {
        val usb = tmp.newFolder("usb").also { file(it, "holiday.jpg") }
        // With a disk in, the file item comes first in the top menu, and the USB tile has focus.
        val host = TvHost().usb(usb).start(TvHost.home()).settle(1500).press("DPAD_UP", "DPAD_CENTER")
        assertTrue(host.top is FileManagerActivity)
        host.press("DPAD_CENTER")
        assertTrue(host.top is FileStorageActivity)
        assertTrue("holiday.jpg" in host.texts())
    }

    @Test
    fun eachTabListsItsKind() {
        val host = local("Download/tool.apk", "Pictures/cat.png", "Movies/clip.mp4", "Music/song.mp3", "notes.txt")
        assertTrue(host.texts().containsAll(listOf("Download", "Pictures", "Movies", "Music", "notes.txt")))
        for (name in listOf("tool.apk", "cat.png", "clip.mp4", "song.mp3")) {
            val shown = host.press("DPAD_RIGHT").texts()
            // Each DPAD_RIGHT moves one tab on. Filtering the five known names against the screen
            // must leave exactly that tab's file; for example, the first press shows tool.apk and
            // no other.
            assertEquals(listOf(name), listOf("tool.apk", "cat.png", "clip.mp4", "song.mp3", "notes.txt").filter { it in shown })
        }
    }

    @Test
    fun backInASubfolderGoesUp() {
        val host = local("Movies/clip.mp4").press("DPAD_DOWN", "DPAD_CENTER")
        assertTrue("clip.mp4" in host.texts())
        host.press("BACK")
        assertTrue(host.top is FileStorageActivity)
        assertTrue("Movies" in host.texts() && "clip.mp4" !in host.texts())
        host.press("BACK")
        assertTrue(host.top is FileManagerActivity)
    }

    @Test
    fun backFromAFolderOpenedAfterASiblingGoesToTheirParent() {
        val host = local("A/B/b.txt", "A/C/c.txt").press("DPAD_DOWN")
        // Steps down one row at a time until A has focus, instead of relying on a fixed row
        // position.
        while (host.focusedName() != "A") host.press("DPAD_DOWN")
        host.press("DPAD_CENTER")
        while (host.focusedName() != "B") host.press("DPAD_DOWN")
        host.press("DPAD_CENTER", "BACK")
        while (host.focusedName() != "C") host.press("DPAD_DOWN")
        host.press("DPAD_CENTER", "BACK")
        // After B and then C have been opened, BACK must show A's children again, not B's
        // contents.
        assertTrue(host.texts().containsAll(listOf("B", "C")) && "b.txt" !in host.texts())
    }

    @Test
    fun okOpensTheFileThroughTheFileProvider() {
        // Three DPAD_RIGHT presses reach the video tab, following the tab order checked in
        // eachTabListsItsKind.
        val host = local("Movies/clip.mp4").press("DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_DOWN", "DPAD_CENTER")
        val view = host.outside.last()
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("video/*", view.type)
        assertEquals("com.cytavel.launcher.provider", view.data!!.authority)
        // Reading the content URI returns the file's text, which is its relative path as written
        // by file().
        assertEquals("Movies/clip.mp4", host.app.contentResolver.openInputStream(view.data!!)!!.reader().readText())
    }

    @Test
    fun okOnAnApkInstallsIt() {
        val host = local("Download/tool.apk").press("DPAD_RIGHT", "DPAD_DOWN", "DPAD_CENTER")
        // One installer session shows the APK was handed to the package installer.
        assertEquals(1, host.app.packageManager.packageInstaller.allSessions.size)
    }

    @Test
    fun menuThenOkDeletesTheChosenEntry() {
        val host = local("Pictures/a.png", "Pictures/b.png", "notes.txt")
        // Into the folder, to its second file.
        host.press("DPAD_DOWN")
        while (host.focusedName() != "Pictures") host.press("DPAD_DOWN")
        host.press("DPAD_CENTER", "DPAD_DOWN")
        val chosen = host.focusedName()
        host.press("MENU", "DPAD_CENTER")
        val pictures = File(Environment.getExternalStorageDirectory(), "Pictures")
        // Removing the chosen name leaves the other file. Because the listing is compared as a
        // list, exactly one entry must remain.
        assertEquals(listOf("a.png", "b.png") - chosen, pictures.list()!!.toList())
        assertFalse(chosen in host.texts())
        // The root list keeps its entries.
        host.press("BACK", "DPAD_UP", "DPAD_RIGHT", "DPAD_LEFT")
        assertTrue(host.texts().containsAll(listOf("Pictures", "notes.txt")))
    }
}
