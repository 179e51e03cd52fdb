/*
 * Compares two nullable collections by size and membership, ignoring order; two nulls count as
 * equal.
 */
package com.cytavel.lib.util

fun <E> Collection<E>?.areItemsEqual(other: Collection<E>?): Boolean {
    if (this == null) {
        return other == null
    }

    if (other == null) {
        return false
    }

    if (other.size != this.size) {
        return false
    }

    // Duplicates are not counted, so [a, a, b] and [a, b, b] have the same size, contain each
    // other's items and compare equal.
    return this.containsAll(other)
}
