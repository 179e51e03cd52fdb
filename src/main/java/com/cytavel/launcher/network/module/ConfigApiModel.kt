/*
 * Holds nullable clear blacklist and whitelist package lists, server key events, and network speed
 * read and write URLs, exposed to Java as plain fields.
 */
package com.cytavel.launcher.network.module

data class ConfigApiModel(
    @JvmField val clearBlackPkgs: List<String>?,
    @JvmField val clearWhitePkgs: List<String>?,
    @JvmField val codeEvents: List<ServerKeyEventApiModel>?,
    @JvmField val netSpeedReadUrl: String?,
    @JvmField val netSpeedWriteUrl: String?
)
