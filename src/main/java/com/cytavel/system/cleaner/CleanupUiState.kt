/*
 * Holds one integer state value for the cleanup screen.
 */
package com.cytavel.system.cleaner

data class CleanupUiState(
    @JvmField val state:Int
)
