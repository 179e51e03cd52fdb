/*
 * Describes one channel entry with a nullable code, name and channel number.
 */
package com.cytavel.launcher.network.module

data class ChannelData(
    val code: String?,
    val name: String?,
    val channelNum: Int?
)
