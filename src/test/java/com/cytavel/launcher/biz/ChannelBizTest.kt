/*
 * Checks ChannelBiz.loadChannelDisk against a JSON file at App.ROM_CONFIG_FILE under Robolectric's
 * external storage directory. A written file comes back as a JSON object whose fields are read
 * with optString, and a missing file gives null.
 */
package com.cytavel.launcher.biz

import android.os.Environment
import com.cytavel.launcher.App
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChannelBizTest {

    private val configFile by lazy { File(Environment.getExternalStorageDirectory(), App.ROM_CONFIG_FILE) }

    @Test
    fun readsTheChannelConfigFromDisk() {
        // The parent folders are made first, because writeText throws when the file's directory
        // does not exist.
        configFile.parentFile?.mkdirs()
        configFile.writeText("""{"channel":"tv01","settings":"com.example.settings"}""")

        val config = ChannelBiz.loadChannelDisk()

        assertEquals("tv01", config?.optString("channel"))
        assertEquals("com.example.settings", config?.optString("settings"))
    }

    @Test
    fun noConfigFileGivesNoConfig() {
        configFile.delete()

        assertNull(ChannelBiz.loadChannelDisk())
    }
}
