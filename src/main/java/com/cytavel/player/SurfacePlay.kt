package com.cytavel.player

/**
 * Pairs a version number with a service name that may be null.
 */
data class SurfacePlay(
    val version: Int,
    val service: String?,
)
