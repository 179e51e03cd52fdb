/*
 * Helpers for Android views that detach a view from its parent, set its width and height, check
 * whether it can take focus, and show or hide a TextView depending on whether its text is empty.
 * When a view has no layout params yet, the size setters create plain ViewGroup.LayoutParams.
 */
package com.cytavel.lib.util

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

fun View?.removeFromParent() {
    val parent = this?.parent
    (parent as? ViewGroup)?.removeView(this)
}

fun View.updateSize(width: Int, height: Int) {
    val layoutParams = this.layoutParams
    if (layoutParams != null) {
        layoutParams.width = width
        layoutParams.height = height
        // Assigning the edited object back is what makes the view request a new layout; changing
        // the fields alone does not.
        this.layoutParams = layoutParams
    } else {
        this.layoutParams = ViewGroup.LayoutParams(width, height)
    }
}

/**
 * @param defWidthOfNull 未设置LayoutParams时默认值
 */
fun View.updateHeight(height: Int, defWidthOfNull: Int = ViewGroup.LayoutParams.WRAP_CONTENT) {
    val layoutParams = this.layoutParams
    if (layoutParams != null) {
        layoutParams.height = height
        this.layoutParams = layoutParams
    } else {
        this.layoutParams = ViewGroup.LayoutParams(defWidthOfNull, height)
    }
}

/**
 * @param defHeightOfNull 未设置LayoutParams时默认值
 */
fun View.updateWidth(width: Int, defHeightOfNull: Int = ViewGroup.LayoutParams.WRAP_CONTENT) {
    val layoutParams = this.layoutParams
    if (layoutParams != null) {
        layoutParams.width = width
        this.layoutParams = layoutParams
    } else {
        this.layoutParams = ViewGroup.LayoutParams(width, defHeightOfNull)
    }
}

fun View.canTakeFocusCompat(): Boolean {
    return try {
        this.canTakeFocusReflection()
    } catch (e: Throwable) {
        // The hidden View method is tried first, and any failure there, including blocked
        // reflection, falls back to these three checks.
        isFocusable && isEnabled && visibility == View.VISIBLE
    }
}


@Throws(
        NoSuchMethodException::class,
        SecurityException::class,
        IllegalAccessException::class,
        InvocationTargetException::class
)
fun View.canTakeFocusReflection(): Boolean {
    // The lookup throws if the method is missing or access is refused.
    val method: Method = View::class.java.getDeclaredMethod("canTakeFocus")
    method.isAccessible = true
    return method.invoke(this) as Boolean
}

fun TextView.setTextOrGone(message: CharSequence?) {
    // Null and empty text both hide the view, and the text is still assigned, so no old text stays
    // behind.
    visibility = if (message.isNullOrEmpty()) {
        View.GONE
    } else {
        View.VISIBLE
    }
    text = message
}

fun TextView.setTextOrGone(message: CharSequence?, visibleInvoke: TextView.() -> Unit) {
    if (message.isNullOrEmpty()) {
        visibility = View.GONE
        // Old text is cleared when hiding, and visibleInvoke runs only for non-empty text, after
        // that text is set.
        text = ""
    } else {
        visibility = View.VISIBLE
        text = message
        this.visibleInvoke()
    }
}

fun TextView.setTextOrInvisible(message: CharSequence?) {
    visibility = if (message.isNullOrEmpty()) {
        // INVISIBLE keeps the view's space in the layout, unlike GONE in setTextOrGone.
        View.INVISIBLE
    } else {
        View.VISIBLE
    }
    text = message
}
