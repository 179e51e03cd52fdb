package com.cytavel.launcher.host

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.junit.Rule
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The program's start under Robolectric (run by ./start, not by the test suite): App is created
 * from the manifest, then the HOME intent, or the intent given in -Dstart.intent (words as `am start`
 * takes them; -b sends it as a broadcast, -s starts a service), is delivered. The keys in
 * -Dstart.keys (e.g. DPAD_DOWN,DPAD_CENTER,BACK) are pressed one by one, and after each the screen
 * is printed. The window is saved as target/start.png at the end. The stand-in server runs meanwhile.
 * The device is fresh (the privacy agreement comes before the home page) and has the live-TV app.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = TvHost.TV)
class Start {
    @get:Rule
    val server = ServerRule(offerUpdate = true)

    @Test
    fun run() {
        val words = System.getProperty("start.intent", "").trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        val broadcast = "-b" in words
        val service = "-s" in words
        // A fresh device, with the live-TV app that the home's mini player plays.
        val host = TvHost(agreed = false).apply { liveTv() }
        val intent = TvHost.parse(words.filter { it != "-b" && it != "-s" }.joinToString(" "), host.app.packageName)
        println("== start: $intent")
        host.start(intent, broadcast, service).settle(1500)
        println(host.screen())
        System.getProperty("start.keys", "").split(',').map { it.trim() }.filter { it.isNotEmpty() }.forEach {
            println("== key $it")
            host.press(it).settle(500)
            println(host.screen())
        }
        val png = File("target/start.png")
        println(if (host.savePng(png)) "== window saved as $png" else "== no window picture")
    }
}
