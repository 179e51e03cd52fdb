/*
 * Wraps a plugin Data payload with an error code and message.
 */
package com.cytavel.tvcore.module

data class PluginResponse(
        val data: Data?,
        val errCode: Int,
        val msg: String?
)
