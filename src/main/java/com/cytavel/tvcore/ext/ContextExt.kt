/*
 * Context helpers for reading asset text off the main thread, showing a custom toast, and starting
 * activities by class, action, package or component. Each launcher catches any Throwable and
 * returns false instead of throwing. Each also adds FLAG_ACTIVITY_NEW_TASK when the receiver is
 * not an Activity.
 */
package com.cytavel.tvcore.ext

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.Toast

import com.cytavel.tvcore.R
import com.velnera.uicompat.scale.ScaleCalculator

import java.util.zip.GZIPInputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs on Dispatchers.IO. useGzip defaults to true, so a plain asset must pass false. If the gzip
 * header cannot be read, the raw stream is closed before the error is rethrown; otherwise use
 * closes the stream after reading the UTF-8 text.
 */
suspend fun Context.getAssetsData(fileName: String, useGzip: Boolean = true) : String = withContext(Dispatchers.IO) {
    val isr = assets.open(fileName)
    (if (useGzip) try { GZIPInputStream(isr) } catch (e: Throwable) { isr.close(); throw e } else isr)
        .bufferedReader(charset = Charsets.UTF_8).use { it.readText() }
}

/**
 *  创建Toast
 */
fun Context.toast(stringResId: Int, duration: Int = Toast.LENGTH_SHORT) {
    val content = getString(stringResId)
    toast(content, duration)
}

/**
 * Inflates layout_toast, whose root must be a TextView; any failure falls back to a standard Toast
 * and returns null. CENTER or BOTTOM leaves the toast horizontally centered at the bottom, raised
 * by 80 scaled through ScaleCalculator.
 */
fun Context.toast(message: CharSequence, duration: Int = Toast.LENGTH_SHORT): Toast? {
    return try {
        val tvToast =
            LayoutInflater.from(this).inflate(R.layout.layout_toast, null)
                    as TextView
        tvToast.text = message
        val toast = Toast(this)
        toast.view = tvToast
        toast.duration = duration
        toast.setGravity(Gravity.CENTER or Gravity.BOTTOM, 0, ScaleCalculator.getInstance().scaleHeight(80))
        toast.show()
        toast
    } catch (e: Throwable) {
        Toast.makeText(this, message, duration).show()
        null
    }
}


inline fun <reified T> Context.startActivity(block: Intent.() -> Unit): Boolean {
    return try {
        val intent = Intent(this, T::class.java)
        block.invoke(intent)
        // Checked after block runs, and OR-ed in, so flags set by the caller are kept.
        if (this !is Activity) {
            intent.flags = intent.flags or Intent.FLAG_ACTIVITY_NEW_TASK
        }
        startActivity(intent)
        true
    } catch (e: Throwable) {
        false
    }
}

/**
 * 通过action启动Activity
 */
fun Context.startActivityByAction(action: String, component: ComponentName? = null): Boolean {
    return try {
        val intent = Intent(action)
        // A null component leaves the intent implicit, resolved by action alone.
        intent.component = component
        if (this !is Activity) {
            intent.flags = intent.flags or Intent.FLAG_ACTIVITY_NEW_TASK
        }
        startActivity(intent)
        true
    } catch (e: Throwable) {
        false
    }
}

/**
 * 启动apk
 */
fun Context.startActivityByName(pkgName: String): Boolean {
    return try {
        val intent = packageManager?.getLaunchIntentForPackage(pkgName)
        // Null when the package is not installed or has no launch activity, which gives false.
        if (intent != null) {
            if (this !is Activity) {
                intent.flags = intent.flags or Intent.FLAG_ACTIVITY_NEW_TASK
            }
            startActivity(intent)
            true
        } else false
    } catch (e: Throwable) {
        false
    }
}

fun Context.startActivityByComponent(packageName: String, clazzName: String): Boolean {
    return try {
        val intent = Intent()
        val cp = ComponentName(packageName, clazzName)
        intent.component = cp
        // 非Activity启动或启动其他应用时添加 FLAG_ACTIVITY_NEW_TASK
        if (this !is Activity || packageName != this.packageName) {
            intent.flags = intent.flags or Intent.FLAG_ACTIVITY_NEW_TASK
        }
        startActivity(intent)
        true
    } catch (e: Throwable) {
        e.printStackTrace()
        false
    }
}
