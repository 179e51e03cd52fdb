/*
 * Sends a diagnostic message to one chosen sink: logcat, a short toast, an alert dialog, or a text
 * file in the external cache directory. Callers get an instance from create, picking the sink with
 * one of the integer constants, and then call mark with a Context and the message. createMerge
 * wraps several instances so that one mark call reaches each of them in the order given.
 */
package com.cytavel.lib.util

import android.content.Context
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.io.IOException

/**
 * 使用方法：
 * ```
 * var log = BugFixLog.create(TAG, type)
 *
 * //开启多个
 * val toastLog = BugFixLog.create(TAG, BugFixLog.TOAST)
 * val logLog = BugFixLog.create(TAG, BugFixLog.LOG)
 * log = BugFixLog.createMerge(toastLog, logLog)
 *
 * var msg = StringBuilder()
 * .apply {
 *      append("标记处").append("\n")
 *      append("参数名").append(":").append(bodyRequest).append("\n")
 * }.toString()
 *
 * log.mark(context, msg)
 *
 * ```
 */
abstract class BugFixLog private constructor(val tag: String) {

    @Throws(IOException::class)
    abstract fun mark(context: Context, msg: String)

    /**
     * Priority passed to logcat defaults to INFO, and create never sets any other level.
     */
    private class Log(tag: String, private val level: Int = android.util.Log.INFO) :
        BugFixLog(tag) {
        override fun mark(context: Context, msg: String) {
            android.util.Log.println(level, tag, msg)
        }
    }

    private class ToastLog(tag: String) : BugFixLog(tag) {
        override fun mark(context: Context, msg: String) {
            Toast.makeText(context.applicationContext, msg, Toast.LENGTH_SHORT).show()
        }
    }

    private class AlertLog(tag: String) : BugFixLog(tag) {
        override fun mark(context: Context, msg: String) {
            // The context must be able to show an AppCompat dialog, so an application context will
            // not work here.
            AlertDialog.Builder(context)
                .setMessage(msg)
                .setPositiveButton("确定", null)
                .show()
        }
    }

    private class FileLog(tag: String) : BugFixLog(tag) {
        @Throws(IOException::class)
        override fun mark(context: Context, msg: String) {
            val file = File(context.externalCacheDir, "bugfix.txt")
            if (!file.exists()) {
                file.createNewFile()
            }
            // Messages are appended with no separator, so callers must add their own line breaks;
            // an IOException from the file goes to the caller.
            file.appendText(msg)
        }
    }

    /**
     * The tag is empty because each wrapped instance writes with its own tag.
     */
    private class Merge(vararg val bugFixes: BugFixLog) : BugFixLog("") {
        @Throws(IOException::class)
        override fun mark(context: Context, msg: String) {
            // Sinks run in the given order, and an exception from one stops the sinks after it.
            bugFixes.forEach { it.mark(context, msg) }
        }
    }

    companion object {

        const val LOG = 0
        const val TOAST = 1
        const val ALERT = 2
        const val FILE = 3

        /**
         * Any unknown type value, as well as LOG, falls back to logcat at INFO level.
         */
        fun create(tag: String, type: Int): BugFixLog = when (type) {
            TOAST -> ToastLog(tag)
            ALERT -> AlertLog(tag)
            FILE -> FileLog(tag)
            else -> Log(tag)
        }

        fun createMerge(vararg logs: BugFixLog): BugFixLog = Merge(*logs)

    }

}
