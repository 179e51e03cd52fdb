/*
 * Builds a DexClassLoader for a plugin file. The app's class loader is the parent, so plugin code
 * can see host classes, and native libraries are searched in the app's own directories.
 */
package com.cytavel.tvcore.plugin

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log

import com.elvishew.xlog.XLog
import com.cytavel.log.Logger
import com.cytavel.tvcore.plugin.PluginConstant.DEX
import com.cytavel.tvcore.plugin.PluginConstant.LIB
import com.cytavel.tvcore.plugin.PluginConstant.LIBS
import com.cytavel.tvcore.plugin.PluginConstant.TAG

import dalvik.system.DexClassLoader

import java.io.File

internal object LoaderUtil {

    fun getDexClassLoader(context: Context, dexFile: File): ClassLoader? = if (!dexFile.exists()) {
        if (Logger.isLoggable(Log.WARN)) {
            XLog.log(Log.WARN, "$TAG: getDexClassLoader: dynamic jar is not found")
        }
        null
    } else {
        // Optimized output goes to the same private dex directory that
        // PluginCheckManager.getDestFile stores plugin jars in.
        DexClassLoader(dexFile.absolutePath,
                getOptimizedDirectory(context),
                getLibrarySearchPath(context),
                context.classLoader)
    }

    private fun getOptimizedDirectory(context: Context): String = context.getDir(DEX, Context.MODE_PRIVATE).absolutePath

    @SuppressLint("SdCardPath")
    private fun getLibrarySearchPath(context: Context): String =
            ("${context.applicationInfo.nativeLibraryDir}${File.pathSeparator}" +
                    "${context.applicationInfo.dataDir}${File.separator}" +
                    "$LIB${File.pathSeparator}" +
                    context.getDir(LIBS, Context.MODE_PRIVATE).absolutePath)

}
