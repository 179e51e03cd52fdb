/*
 * Tests which of three copies of one plugin PluginCheckManager puts in use: a built-in version 3
 * packed as assets into a temporary apk, a version 2 already written to the install file, and
 * whatever a local HTTP server offers, whose bytes are a version-5 jar. serverOffers runs
 * checkPlugin with a fixed response pointing at that server, and each test then reads the version
 * in use.
 */
package com.cytavel.tvcore.plugin

import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.res.AssetManager
import com.cytavel.tvcore.module.Data
import com.cytavel.tvcore.module.PluginResponse
import com.cytavel.tvcore.util.Md5Util
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.jar.Attributes
import java.util.jar.JarOutputStream
import java.util.jar.Manifest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PluginCheckManagerTest {

    private val module = "launcher"
    private val served = jar(5)
    private lateinit var server: HttpServer
    private lateinit var context: Context

    /** A plugin jar whose manifest names its version, as the server and the assets ship it. */
    private fun jar(version: Int): ByteArray {
        val manifest = Manifest()
        manifest.mainAttributes[Attributes.Name.MANIFEST_VERSION] = "1.0"
        manifest.mainAttributes.putValue("Jar-VersionCode", "$version")
        val out = ByteArrayOutputStream()
        // Closing a JarOutputStream with no entries leaves a jar holding only the manifest, so the
        // version attribute is all that tells these jars apart.
        JarOutputStream(out, manifest).close()
        return out.toByteArray()
    }

    @Before
    fun setUp() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/launcher.jar") { exchange ->
            exchange.sendResponseHeaders(200, served.size.toLong())
            exchange.responseBody.use { it.write(served) }
        }
        server.start()
        // The app's assets as the build would package them: the built-in plugin at version 3.
        val apk = File.createTempFile("assets", ".apk")
        ZipOutputStream(apk.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("assets/$module/version.json"))
            zip.write("{\"versionCode\":3}".toByteArray())
            zip.putNextEntry(ZipEntry("assets/$module/$module.jar"))
            zip.write(jar(3))
        }
        val assets = AssetManager()
        assets.addAssetPath(apk.absolutePath)
        // Only getAssets is overridden, so the temporary apk's assets are read while everything
        // else comes from the test application.
        context = object : ContextWrapper(RuntimeEnvironment.getApplication()) {
            override fun getAssets() = assets
        }
        // The plugin installed earlier, at version 2.
        PluginCheckManager.getDestFile(context, module).writeBytes(jar(2))
    }

    @After
    fun tearDown() = server.stop(0)

    private fun serverOffers(verCode: Int, md5: String) = runBlocking {
        val url = "http://127.0.0.1:${server.address.port}"
        PluginCheckManager.checkPlugin(context, "$url/plugin", module, 1L) {
            PluginResponse(Data(md5, "jar", "$url/$module.jar", verCode, null), 0, null)
        }
    }

    @Test
    fun takesTheNewestOfAssetInstalledAndServer() {
        // With a blank md5 and version 3 on offer, the newest of asset 3, installed 2 and server 3
        // is 3.
        serverOffers(3, "")
        assertEquals(3, PluginCheckManager.getNowUsingVersionCode(context, module))

        serverOffers(5, Md5Util.getBytesMD5(served))
        assertEquals(5, PluginCheckManager.getNowUsingVersionCode(context, module))
    }

    @Test
    fun refusesADownloadWhoseMd5Differs() {
        // A mismatched md5 must leave version 2, the installed one, in use rather than the asset's
        // 3.
        serverOffers(5, "0123456789abcdef0123456789abcdef")
        assertEquals(2, PluginCheckManager.getNowUsingVersionCode(context, module))
    }
}
