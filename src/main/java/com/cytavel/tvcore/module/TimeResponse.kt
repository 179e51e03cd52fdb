/*
 * Carries a server time, defaulting to -1 when none is supplied.
 */
package com.cytavel.tvcore.module

data class TimeResponse(
        val stime: Long = -1L
)
