/*
 * Shared names for plugin directories, file suffixes and the log tag.
 */
package com.cytavel.tvcore.plugin

object PluginConstant {
    const val DEX = "dex"
    const val LIB = "lib"
    const val LIBS = "libs"
    const val JAR_SUFFIX = ".jar"
    const val TAG = "PluginManager"
    const val TMP_SUFFIX = ".tmp"
}
