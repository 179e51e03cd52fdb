/*
 * Loads one named class from a dex or jar file when it is built, then calls the class's public
 * methods by reflection through ReflectUtil. Static calls go straight to the class. Instance calls
 * first build one object with the no-argument constructor and reuse it for later calls. Any load
 * or call failure is logged and becomes a null result, so callers check success or the returned
 * value.
 */
package com.cytavel.tvcore.plugin

import android.content.Context
import android.util.Log

import com.elvishew.xlog.XLog
import com.cytavel.log.Logger
import com.cytavel.tvcore.plugin.PluginConstant.TAG

import java.io.File

internal class InvokerUtil(context: Context, clazz: String, dexFile: File) {
    /**
     * Created on the first invokeInstanceM call and then kept, so every instance call on this
     * object shares one plugin object's state.
     */
    private var mInstance: Any? = null
    /**
     * Null when the name is blank, the file is missing, or loading throws; every invoke then
     * returns null without touching reflection.
     */
    private val mClazz: Class<*>? = loadClass(context, clazz, dexFile)

    // Whether this instance's class loaded
    val success: Boolean = mClazz != null

    private fun loadClass(context: Context, clazz: String, dexFile: File): Class<*>? {
        if (clazz.isBlank() || !dexFile.exists()) {
            return null
        }
        return try {
            LoaderUtil.getDexClassLoader(context, dexFile)?.loadClass(clazz)
                ?: null.also {
                    if (Logger.isLoggable(Log.WARN)) {
                        XLog.log(Log.WARN, "$TAG: loadClass: create classLoader failed")
                    }
                }
        } catch (e: Throwable) {
            // This counter lives in the companion object, so it counts failed loads across every
            // InvokerUtil.
            loadErrCount++
            if (Logger.isLoggable(Log.WARN)) {
                XLog.log(Log.WARN, "$TAG: loadClass", e)
            }
            null
        }
    }

    /**
     * @param methodName signature MUST be [Context], [String], [Boolean], [Byte], [Short], [Int], [Long],
     * [Float], [Double], [Char], [List] or [Map]
     */
    fun invokeStaticM(methodName: String, vararg objects: Any?): Any? =
        if (mClazz == null) null else try {
            ReflectUtil.invoke(null, mClazz, methodName, objects)
        } catch (e: Throwable) {
            if (Logger.isLoggable(Log.WARN)) {
                XLog.log(Log.WARN, "$TAG: invokeStaticM")
            }
            null
        }

    /**
     * @param methodName signature MUST be [Context], [String], [Boolean], [Byte], [Short], [Int], [Long],
     * [Float], [Double], [Char], [List] or [Map]
     */
    fun invokeInstanceM(methodName: String, vararg objects: Any?): Any? =
        if (mClazz == null) null else try {
            // If the constructor throws, this stays null, so the next call tries to build the
            // object again.
            if (mInstance == null) {
                mInstance = mClazz.newInstance()
            }
            ReflectUtil.invoke(mInstance, mClazz, methodName, objects)
        } catch (e: Throwable) {
            if (Logger.isLoggable(Log.WARN)) {
                XLog.log(Log.WARN, "$TAG: invokeInstanceM")
            }
            null
        }

    companion object {
        private var loadErrCount = 0
    }
}
