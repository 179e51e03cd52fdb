/*
 * Wraps a nullable list of ChannelData alongside the inherited msg and code.
 */
package com.cytavel.launcher.network.module

data class ChannelDataResponse(
    val data: List<ChannelData>?
):BaseResponse()
