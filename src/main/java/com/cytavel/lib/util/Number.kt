package com.cytavel.lib.util

import kotlin.math.abs

/**
 * 比较两个数尾数是否大致相等
 * @param other the other float value to compare with this float value
 * @param tolerance, the tolerance value less than which float values are considered to be equal
 * @return the value indicating whether the given floats are approximetly equal
 */
fun Float.approximatelyEquals(other: Float, tolerance: Double = 1.0e-10): Boolean {
    // Equal values give 0, which passes any positive tolerance; a tolerance of zero or less always
    // returns false.
    return abs(this - other) < tolerance
}

fun Double.toDecimal2(): String {
    return NumberUtils.toDecimal2(this)
}
