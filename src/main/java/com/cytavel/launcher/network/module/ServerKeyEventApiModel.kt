/*
 * Describes a server key event with an optional code and app info.
 */
package com.cytavel.launcher.network.module

/**
 * JvmField lets Java read these as plain fields, without getters.
 */
data class ServerKeyEventApiModel(@JvmField val code: String?, @JvmField @ServerKeyEventType val type: Int,
                                  @JvmField val info: AppInfoApiModel?)
