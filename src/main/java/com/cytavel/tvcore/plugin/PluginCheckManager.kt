/*
 * Decides which version of a plugin jar a module should use and puts that jar at the module's
 * destination file. checkPlugin compares the version bundled in assets with the jar already in
 * place, then asks the server through the caller's getPluginInfo lambda. It then keeps the current
 * jar, extracts the bundled one, or downloads a new one. Extraction and download both write a
 * temporary file in the cache directory first and rename it into place. A version of 0 stands for
 * a missing or unreadable source.
 */
package com.cytavel.tvcore.plugin

import android.content.Context
import android.util.Log

import com.elvishew.xlog.XLog
import com.cytavel.log.Logger
import com.cytavel.tvcore.module.Data
import com.cytavel.tvcore.module.PluginResponse
import com.cytavel.tvcore.plugin.PluginConstant.DEX
import com.cytavel.tvcore.plugin.PluginConstant.JAR_SUFFIX
import com.cytavel.tvcore.plugin.PluginConstant.TAG
import com.cytavel.tvcore.plugin.PluginConstant.TMP_SUFFIX
import com.cytavel.tvcore.util.IOUtil
import com.cytavel.tvcore.util.Md5Util

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.jar.JarFile
import java.util.zip.GZIPInputStream

import org.json.JSONObject

object PluginCheckManager {

    private const val AVER = "1.0"
    /**
     * Connection and read timeouts for the jar download, in milliseconds.
     */
    private const val CONNECT_TIMEOUT = 3000
    private const val PLUGIN_PARAM = "?module=%s&verCode=%s&aver=%s&tm=%s&sign=%s"
    private const val READ_TIMEOUT = 5000

    /**
     * Set on each checkPlugin call that has a plugin URL, before getPluginInfo runs, so the lambda
     * can read the full query URL.
     */
    var requestUrl: String? = null

    suspend fun checkPlugin(context: Context, pluginUrl: String?, module: String, tm: Long,
                            getPluginInfo: suspend () -> PluginResponse?) {
        val builtin = getBuiltInVersionCode(context, module)
        val nowUsing = getNowUsingVersionCode(context, module)
        // With no server URL the only choice is between the bundled jar and the current one. The
        // bundled jar is extracted only when it is strictly newer, so equal versions keep the
        // existing jar.
        if (pluginUrl.isNullOrBlank()) {
            if (builtin > nowUsing) {
                if (Logger.isLoggable(Log.DEBUG)) {
                    XLog.log(Log.DEBUG, "$TAG: checkPlugin: url is null or blank, choose builtin")
                }
                extractBuiltIn(context, getDestFile(context, module), module)
            } else if (Logger.isLoggable(Log.DEBUG)) {
                XLog.log(Log.DEBUG, "$TAG: checkPlugin: url is null or blank, choose nowUsing")
            }
            return
        }
        // The server is told the highest version already available locally; for example, builtin 3
        // and nowUsing 2 send verCode=3.
        val request = maxOf(builtin, nowUsing)
        if (Logger.isLoggable(Log.DEBUG)) {
            XLog.log(Log.DEBUG, "$TAG: checkPlugin: builtin: $builtin, nowUsing: $nowUsing, request: $request")
        }
        // The sign is the MD5 of tm, module and AVER joined with no separator; for example, tm 100
        // and module "epg" hash "100epg1.0".
        val param = String.format(PLUGIN_PARAM, module, request, AVER, tm,
                Md5Util.getStrMD5("$tm$module$AVER"))
        requestUrl = "$pluginUrl$param"
        // A non-zero errCode is treated the same as no response, so data is null.
        val data = getPluginInfo()?.let {
            if (it.errCode == 0) {
                it.data
            } else null
        }
        when {
            data == null -> if (builtin > nowUsing) {
                if (Logger.isLoggable(Log.DEBUG)) {
                    XLog.log(Log.DEBUG, "$TAG: checkPlugin: no update, choose builtin")
                }
                extractBuiltIn(context, getDestFile(context, module), module)
            } else if (Logger.isLoggable(Log.DEBUG)) {
                XLog.log(Log.DEBUG, "$TAG: checkPlugin: no update, choose nowUsing")
            }
            // Branch order matters: a server version equal to the current jar keeps that jar even
            // when it also equals builtin. With builtin 3 and nowUsing 2, a server verCode of 2
            // keeps the jar, 3 extracts from assets, and 5 downloads.
            data.verCode == nowUsing -> if (Logger.isLoggable(Log.DEBUG)) {
                XLog.log(Log.DEBUG, "$TAG: checkPlugin: has update, choose nowUsing")
            }
            data.verCode == builtin -> {
                if (Logger.isLoggable(Log.DEBUG)) {
                    XLog.log(Log.DEBUG, "$TAG: checkPlugin: has update, choose builtin")
                }
                extractBuiltIn(context, getDestFile(context, module), module)
            }
            else -> {
                if (Logger.isLoggable(Log.DEBUG)) {
                    XLog.log(Log.DEBUG, "$TAG: checkPlugin: has update, need download")
                }
                downloadNewVersion(context, module, data)
            }
        }
    }

    /**
     * Resolves to the module's jar inside the private dex directory; for example, module "epg"
     * gives dex/epg.jar.
     */
    fun getDestFile(context: Context, module: String): File {
        val dex = context.getDir(DEX, Context.MODE_PRIVATE)
        if (!dex.exists()) dex.mkdirs()
        return File(dex, "$module$JAR_SUFFIX")
    }

    private fun getBuiltInVersionCode(context: Context, module: String): Int {
        var input: InputStream? = null
        var output: ByteArrayOutputStream? = null
        return try {
            // Reads assets/<module>/version.json and expects an integer versionCode field; any
            // read or parse failure yields 0.
            input = context.assets.open("$module/version.json")
            output = ByteArrayOutputStream()
            IOUtil.copyStream(input, output)
            val jObject = JSONObject(output.toString())
            jObject.getInt("versionCode")
        } catch (e: Throwable) {
            if (Logger.isLoggable(Log.WARN)) {
                XLog.log(Log.WARN, "$TAG: getBuiltInVersionCode", e)
            }
            0
        } finally {
            IOUtil.closeSafely(input)
            IOUtil.closeSafely(output)
        }
    }

    fun getNowUsingVersionCode(context: Context, module: String): Int {
        val file = getDestFile(context, module)
        return if (file.exists()) {
            getJarVersion(file)
        } else 0
    }

    /**
     * The version comes from the Jar-VersionCode attribute in the jar manifest. A missing
     * manifest, a missing attribute or a non-numeric value ends in the catch and yields 0.
     */
    private fun getJarVersion(moduleFile: File): Int = try {
        JarFile(moduleFile).use { jarFile ->
            val manifest = jarFile.manifest
            val attrs = manifest.mainAttributes
            attrs.getValue("Jar-VersionCode").toInt()
        }
    } catch (e: Throwable) {
        if (Logger.isLoggable(Log.WARN)) {
            XLog.log(Log.WARN, "$TAG: getJarVersion", e)
        }
        0
    }

    private fun extractBuiltIn(context: Context, destFile: File, module: String): Boolean {
        // Writing to a temporary file first keeps the destination jar untouched if the copy fails
        // partway.
        val tmp = File(context.cacheDir, "$module$TMP_SUFFIX")
        if (tmp.exists()) tmp.delete()
        var input: InputStream? = null
        var output: OutputStream? = null
        return try {
            input = context.assets.open("$module/${module}$JAR_SUFFIX")
            output = FileOutputStream(tmp)
            IOUtil.copyStream(input, output)
            // The result is the rename's outcome, so false also covers a failed move.
            tmp.renameTo(destFile)
        } catch (e: Throwable) {
            if (Logger.isLoggable(Log.WARN)) {
                XLog.log(Log.WARN, "$TAG: extractBuiltIn, module: $module", e)
            }
            false
        } finally {
            IOUtil.closeSafely(input)
            IOUtil.closeSafely(output)
        }
    }

    /**
     * Returns false on a blank file URL, a failed download or an MD5 mismatch; in each of these
     * cases the destination jar is left unchanged.
     */
    private fun downloadNewVersion(context: Context, module: String, data: Data): Boolean {
        val url = data.fileUrl
        if (url.isNullOrBlank()) {
            return false
        }
        val destFile = getDestFile(context, module)
        val tmp = File(context.cacheDir, "$module$TMP_SUFFIX")
        if (tmp.exists()) tmp.delete()

        // A fileType of "gz" makes the body be decompressed as it is written, so the MD5 is
        // checked against the uncompressed bytes.
        if (!downLoadFile(url, "gz" == data.fileType, tmp)) {
            return false
        }

        if (!Md5Util.checkFileMD5(tmp, data.fileMd5)) {
            return false
        }

        return tmp.renameTo(destFile)
    }

    private fun downLoadFile(url: String, isGzip: Boolean, destFile: File): Boolean {
        var input: InputStream? = null
        var output: OutputStream? = null
        try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = CONNECT_TIMEOUT
            conn.readTimeout = READ_TIMEOUT
            input = if (isGzip) {
                GZIPInputStream(conn.inputStream)
            } else {
                conn.inputStream
            }
            output = FileOutputStream(destFile)
            IOUtil.copyStream(input, output)
            return true
        } catch (e: Throwable) {
            if (Logger.isLoggable(Log.WARN)) {
                XLog.log(Log.WARN, "$TAG: downLoadFile, url: $url", e)
            }
            return false
        } finally {
            IOUtil.closeSafely(input)
            IOUtil.closeSafely(output)
        }
    }

}
