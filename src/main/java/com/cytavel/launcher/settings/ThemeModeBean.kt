/*
 * Immutable pairing of a drawable resource id with its display name.
 */
package com.cytavel.launcher.settings

data class ThemeModeBean(val imageRes: Int, val name: String)
