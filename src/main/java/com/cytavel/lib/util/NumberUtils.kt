package com.cytavel.lib.util

import java.util.Locale

object NumberUtils {

    /**
     * Rounded half up, with a dot whatever the locale: 2.0 gives "2.00".
     */
    fun toDecimal2(value: Double): String = String.format(Locale.US, "%.2f", value)

    fun toDecimal1(value: Double): String = String.format(Locale.US, "%.1f", value)
}
