package com.cytavel.lib.util

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan

/**
 * 高亮文字
 * @param color 高亮颜色
 * @param tags 需要高亮的子串
 */
fun CharSequence.toHighLight(color: Int, vararg tags: String): SpannableStringBuilder {
    // Empty text or no tags returns an unhighlighted copy of the text.
    if (tags.isEmpty() || this.isEmpty()) {
        return SpannableStringBuilder(this)
    }
    val stringBuilder = SpannableStringBuilder(this)
    // Empty tags are dropped because indexOf("") is 0 and would give a zero-length span.
    tags.filterTo(mutableListOf()) { it.isNotEmpty() }
        .forEach {
            // Only the first occurrence of each tag is highlighted.
            val index = indexOf(it)
            if (index >= 0) {
                stringBuilder.setSpan(ForegroundColorSpan(color), index, index + it.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
    return stringBuilder
}
