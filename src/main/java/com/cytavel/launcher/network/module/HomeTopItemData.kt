/*
 * Top-menu entry with a title and a mutable integer icon, implementing HomeTopMenuItem.
 */
package com.cytavel.launcher.network.module

data class HomeTopItemData(
        override val type: Int,
        val title: String,
        var icon: Int,
        override val canShowInShortcut: Boolean,
        override val sortNum: Int
) : HomeTopMenuItem
