/*
 * Reads device identity and system properties. A property is read through SystemProperties.get by
 * reflection, falling back to running getprop. getSN chains several property and hardware sources
 * and uses NetworkUtil's Ethernet MAC to vet Build.SERIAL. Failures are swallowed and come back as
 * null, false or a fallback value.
 */
package com.cytavel.tvcore.util

import android.content.Context
import android.os.Build
import java.io.BufferedReader
import java.io.FileReader
import java.io.InputStreamReader

object InfoUtil {

    /**
     * Compares the name read from /proc/<pid>/cmdline with the package name. A failed read leaves
     * procName null, so the result is false, and a process named with a colon suffix never
     * matches.
     */
    fun isMainProcess(context: Context): Boolean {
        var reader: BufferedReader? = null
        var procName: String? = null
        try {
            reader = BufferedReader(FileReader("/proc/${android.os.Process.myPid()}/cmdline"))
            procName = reader.readLine()
            if (!procName.isNullOrBlank()) {
                // cmdline is padded with NUL characters, so control characters are trimmed too
                procName = procName.trim { it <= ' ' }
            }
        } catch (t: Throwable) {
            // do nothing
        } finally {
            IOUtil.closeSafely(reader)
        }
        return context.packageName == procName
    }

    fun isYunOS(): Boolean {
        val uuid = getProp("ro.aliyun.clouduuid")
        return uuid.isNullOrBlank().not()
    }

    fun getSN(): String? {
        try {
            // Sources are tried in this order: ro.serialno, Build.SERIAL vetted by the Ethernet
            // MAC, ro.sn, ro.deviceid, then Build.SERIAL unvetted. The first non-blank one wins.
            var sn: String? = getProp("ro.serialno")
            if (!sn.isNullOrBlank()) {
                return sn
            }
            var serial: String? = Build.SERIAL
            val mac = NetworkUtil.getEthMac()
            // The serial is accepted only when both values are known and the lowercased serial
            // ends with the MAC minus its colons.
            if (!serial.isNullOrBlank() && mac.isNotBlank()) {
                serial = serial.lowercase()
                if (serial.endsWith(mac.replace(":".toRegex(), ""))) {
                    return serial
                }
            }
            sn = getProp("ro.sn")
            if (!sn.isNullOrBlank()) {
                return sn
            }
            val deviceId = getProp("ro.deviceid")
            return if (!deviceId.isNullOrBlank()) deviceId else serial
        } catch (t: Throwable) {
            return null
        }
    }

    private fun getProp(name: String): String? {
        // A blank result from reflection also triggers the getprop fallback, which launches a
        // process.
        var prop = getPropFromReflect(name)
        if (prop.isNullOrBlank()) {
            prop = getPropFromCmd(name)
        }
        return prop
    }

    private fun getPropFromReflect(name: String): String? {
        try {
            val cls = Class.forName("android.os.SystemProperties")
            val getMethod = cls.getMethod("get", *arrayOf(String::class.java))
            val value = getMethod.invoke(cls, *arrayOf<Any>(name))
            if (value is String) {
                return value
            }
        } catch (t: Throwable) {
            // do nothing
        }
        return null
    }

    fun getPropFromCmd(name: String): String? {
        var reader: BufferedReader? = null
        var keyValue: String? = null
        var process: Process? = null
        try {
            process = Runtime.getRuntime().exec("getprop $name")
            reader = BufferedReader(InputStreamReader(process.inputStream), 1024)
            // Only the first line of output is kept, and the process is destroyed in finally
            // whether or not the read succeeded.
            keyValue = reader.readLine()
        } catch (t: Throwable) {
            // do nothing
        } finally {
            IOUtil.closeSafely(reader)
            process?.destroy()
        }
        return keyValue
    }

    fun setPropFromCmd(name: String, value: String): Boolean {
        var process: Process? = null
        return try {
            // An argument array keeps a value with spaces as one argument. True means only that
            // setprop exited, because its exit code is not read.
            process = Runtime.getRuntime().exec(arrayOf("setprop", name, value))
            process.waitFor()
            true
        } catch (t: Throwable) {
            false
        } finally {
            process?.destroy()
        }
    }


    fun isH10e11Device(): Boolean {
        return try {
            val model = Build.MODEL!!.lowercase()
            model == "h10e-11"
        } catch (t: Throwable) {
            false
        }
    }
}
