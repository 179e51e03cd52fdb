/*
 * Holds a plugin file's checksum, type, URL and version info.
 */
package com.cytavel.tvcore.module

data class Data(
        val fileMd5: String?,
        val fileType: String?,
        val fileUrl: String?,
        val verCode: Int,
        val version: String?)
