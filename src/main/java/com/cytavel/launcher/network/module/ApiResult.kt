/*
 * Generic envelope holding a status code, optional message and optional typed payload.
 */
package com.cytavel.launcher.network.module

data class ApiResult<T> (
    @JvmField val code: Int,
    @JvmField val msg: String?,
    @JvmField val data: T?
)
