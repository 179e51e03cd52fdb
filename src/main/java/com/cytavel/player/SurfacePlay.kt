/*
 * Immutable pairing of a version number with an optional service name.
 */
package com.cytavel.player

data class SurfacePlay(
    val version: Long,
    val service: String?,
)
