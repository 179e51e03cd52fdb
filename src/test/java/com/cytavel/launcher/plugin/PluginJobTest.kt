/*
 * Runs the TV app from its home start and checks that the plugin named by the server is loaded at
 * version 2. It then checks that the plugin received a channel key press and a live-channel call.
 * PluginManager's private invokerUtil field is cleared before each test, so the plugin is loaded
 * anew. After the run, the same field is read back by reflection to reach the plugin class and its
 * static CALLS list.
 */
package com.cytavel.launcher.plugin

import android.content.Intent
import android.view.KeyEvent
import com.cytavel.launcher.host.ServerRule
import com.cytavel.launcher.host.TvHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TvHost.TV)
class PluginJobTest {
    @get:Rule
    val server = ServerRule()

    /**
     * Reflection handle on PluginManager's private invokerUtil field, with PluginManager itself as
     * the receiver for both set and get.
     */
    private val loaded = PluginManager::class.java.getDeclaredField("invokerUtil").apply { isAccessible = true }

    /** A new process: no plugin loaded yet. */
    @Before
    fun freshProcess() = loaded.set(PluginManager, null)

    /** The plugin's class, as PluginManager loaded it. */
    private fun agent(): Class<*> {
        // Throws a NullPointerException if no plugin was loaded, since invokerUtil is then still
        // null.
        val invoker = loaded.get(PluginManager)!!
        return invoker.javaClass.getDeclaredField("mClazz").apply { isAccessible = true }.get(invoker) as Class<*>
    }

    @Test
    fun pluginFromTheServerTakesKeysAndLiveCalls() {
        val host = TvHost().start(TvHost.home()).settle(4000)
        // The update offered at the start is put off.
        host.press("DPAD_RIGHT", "DPAD_CENTER")

        // The jar that plugin/config names, downloaded, checked and loaded.
        assertEquals(2, PluginManager.getPluginVerCode(host.app))
        host.press("CHANNEL_UP")
        // Sends the semantic intent to the app's own package as a service start. It carries a live
        // type, a foreground package and a channel name, which the plugin should receive as
        // openLiveByCne.
        host.start(
            Intent("com.iflytek.xiri.semantic.transmission").setPackage(host.app.packageName)
                .putExtra("semantic_type", "tv_live").putExtra("top_pkg", "com.example.tv")
                .putExtra("channel_name", "CCTV-1"),
            service = true
        )

        @Suppress("UNCHECKED_CAST")
        val calls = agent().getField("CALLS").get(null) as List<String>
        // Entries are plain text, and this one holds the channel-up key code. The whole list is
        // the failure message, so a failing run shows what was recorded.
        assertTrue(calls.toString(), "onKey ${KeyEvent.KEYCODE_CHANNEL_UP}" in calls)
        assertTrue(calls.toString(), "openLiveByCne com.example.tv CCTV-1" in calls)
    }
}
