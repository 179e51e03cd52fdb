/*
 * Shared contract for top-menu entries: type code, shortcut visibility flag, and sort number.
 */
package com.cytavel.launcher.network.module

interface HomeTopMenuItem {
    val type: Int
    val canShowInShortcut: Boolean
    val sortNum: Int
}
