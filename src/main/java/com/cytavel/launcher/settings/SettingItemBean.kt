/*
 * Holds the data for one settings card that SettingAdapter binds: title, icon resource, type and
 * gradient colours. equals, hashCode and toString are written by hand because the array field
 * would otherwise be compared and printed by identity.
 */
package com.cytavel.launcher.settings

import kotlin.collections.contentEquals
import kotlin.collections.contentHashCode
import kotlin.collections.contentToString

data class SettingItemBean(var title: String, var icon: Int, var type: Int, var bgColors: IntArray)   {

    // type is left out of equality on purpose; arrays are compared by content
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as SettingItemBean

        if (title != other.title) return false
        if (icon != other.icon) return false
        if (!bgColors.contentEquals(other.bgColors)) return false

        return true
    }

    override fun hashCode(): Int {
        // The hash uses the same three fields as equals, so equal beans always produce equal
        // hashes.
        var result = title.hashCode()
        result = 31 * result + icon
        result = 31 * result + bgColors.contentHashCode()
        return result
    }

    override fun toString(): String {
        // type is printed here even though equality ignores it, and the colours are printed
        // element by element.
        return "SettingItemBean(title=" + title + ", icon=" + icon + ", type=" + type + ", bgColors=" +
                bgColors.contentToString() + ")"
    }
}
