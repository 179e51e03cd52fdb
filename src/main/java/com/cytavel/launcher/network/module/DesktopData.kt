/*
 * Carries only a nullable app name for the desktop configuration.
 */
package com.cytavel.launcher.network.module

data class DesktopData constructor(
    val appName: String?,
)
