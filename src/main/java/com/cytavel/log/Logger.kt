/*
 * Wraps XLog as a process-wide logger that writes each accepted message to the Android log and, at
 * a stricter level, to one file in the app's cache directory. init must run first: it stores the
 * Application, sets the two level thresholds, and installs XLog with a logcat printer plus a
 * filtering wrapper around a file printer. Every logging method checks isLoggable against
 * curLogLevel before it builds the message, and the wrapper then drops anything below
 * curPrintLevel. readLog and clearLog rebuild the same file path from the stored Application.
 */
package com.cytavel.log

import android.app.Application
import com.elvishew.xlog.LogConfiguration
import com.elvishew.xlog.XLog
import com.elvishew.xlog.flattener.ClassicFlattener
import com.elvishew.xlog.printer.AndroidPrinter
import com.elvishew.xlog.printer.Printer
import com.elvishew.xlog.printer.file.FilePrinter
import com.elvishew.xlog.printer.file.backup.NeverBackupStrategy
import com.elvishew.xlog.printer.file.clean.CleanStrategy
import com.elvishew.xlog.printer.file.naming.ChangelessFileNameGenerator
import java.io.File

object Logger {
    const val TAG = "xjLog"
    /**
     * Int.MIN_VALUE passes any ">=" comparison, so this threshold lets every level through.
     */
    private const val ALL = Int.MIN_VALUE

    /**
     * These level numbers equal the android.util.Log priorities, which XLog also uses.
     */
    const val VERBOSE = 2

    const val DEBUG = 3

    const val INFO = 4

    const val WARN = 5

    const val ERROR = 6
    /**
     * Int.MAX_VALUE is above every real level, so until init runs both isLoggable and isPrintable
     * reject everything.
     */
    private const val NONE = Int.MAX_VALUE
    /**
     * 1 * 1024 * 1024 = 1,048,576 bytes, the size at which the clean strategy reports the log
     * file.
     */
    private const val FILE_MAX_SIZE = 1 * 1024 * 1024

    /**
     * Threshold for any output at all; calls made before init stay at NONE and never reach XLog.
     */
    private var curLogLevel = NONE
    /**
     * Threshold for the file output only; it is never lower than curLogLevel.
     */
    private var curPrintLevel = NONE

    /**
     * Set only by init; readLog and clearLog return null while it is still null.
     */
    private var ctx: Application? = null

    fun init(app: Application, isLogAll: Boolean) {
        ctx = app

        // With isLogAll true, curLogLevel is MIN_VALUE and curPrintLevel is max(MIN_VALUE, 4) = 4,
        // so every level reaches logcat but only INFO and above reach the file; with false, both
        // are 4 and VERBOSE and DEBUG are dropped everywhere.
        val fileMinPriority = if (isLogAll) ALL else INFO
        curLogLevel = fileMinPriority
        curPrintLevel = maxOf(fileMinPriority, INFO)

        // The fixed name TAG puts the file at cacheDir/xjLog, the same path readLog and clearLog
        // build; with no backup strategy there is a single file, which the clean strategy reports
        // once it exceeds FILE_MAX_SIZE.
        val filePrinter = FilePrinter.Builder(app.cacheDir.absolutePath)
                .fileNameGenerator(ChangelessFileNameGenerator(TAG))
                .backupStrategy(NeverBackupStrategy())
                .cleanStrategy(object : CleanStrategy {
                    override fun shouldClean(file: File): Boolean {
                        return file.length() > FILE_MAX_SIZE
                    }
                })
                .flattener(ClassicFlattener())
                .build()

        // Only levels at or above curPrintLevel reach the log file
        val filePrintWrapper = object : Printer {
            override fun println(level: Int, tag: String?, msg: String?) {
                if (isPrintable(level)) {
                    filePrinter.println(level, tag, msg)
                }
            }
        }

        // XLog itself is told to accept all levels, so filtering happens only in isLoggable before
        // a call and in the file wrapper after it.
        val config = LogConfiguration.Builder()
                .tag(TAG)
                .logLevel(ALL)
                .build()
        XLog.init(config, AndroidPrinter(), filePrintWrapper)
    }

    @Deprecated(message = "Use inline fun with lazyMsg instead.", replaceWith = ReplaceWith("this.v(crossinline lazyMsg: () -> Any?)"))
    fun v(msg: String) {
        if (isLoggable(VERBOSE)) {
            XLog.log(VERBOSE, msg)
        }
    }

    /**
     * The tag is prefixed only when it is not blank: tag "Net" and msg "ok" give "Net: ok", while
     * tag "  " gives just "ok".
     */
    @Deprecated(message = "Use inline fun with lazyMsg instead.", replaceWith = ReplaceWith("this.v(tag: String, crossinline lazyMsg: () -> Any?)"))
    fun v(tag: String, msg: String) {
        if (isLoggable(VERBOSE)) {
            XLog.log(VERBOSE, if (tag.isNotBlank()) "$tag: $msg" else msg)
        }
    }

    @Deprecated(message = "Use inline fun with lazyMsg instead.", replaceWith = ReplaceWith("this.d(crossinline lazyMsg: () -> Any?)"))
    fun d(msg: String) {
        if (isLoggable(DEBUG)) {
            XLog.log(DEBUG, msg)
        }
    }

    @Deprecated(message = "Use inline fun with lazyMsg instead.", replaceWith = ReplaceWith("this.d(tag: String, crossinline lazyMsg: () -> Any?)"))
    fun d(tag: String, msg: String) {
        if (isLoggable(DEBUG)) {
            XLog.log(DEBUG, if (tag.isNotBlank()) "$tag: $msg" else msg)
        }
    }

    @Deprecated(message = "Use inline fun with lazyMsg instead.", replaceWith = ReplaceWith("this.i(crossinline lazyMsg: () -> Any?)"))
    fun i(msg: String) {
        if (isLoggable(INFO)) {
            XLog.log(INFO, msg)
        }
    }

    @Deprecated(message = "Use inline fun with lazyMsg instead.", replaceWith = ReplaceWith("this.i(tag: String, crossinline lazyMsg: () -> Any?)"))
    fun i(tag: String, msg: String) {
        if (isLoggable(INFO)) {
            XLog.log(INFO, if (tag.isNotBlank()) "$tag: $msg" else msg)
        }
    }

    @Deprecated(message = "Use inline fun with lazyMsg instead.", replaceWith = ReplaceWith("this.w(crossinline lazyMsg: () -> Any?)"))
    fun w(msg: String) {
        if (isLoggable(WARN)) {
            XLog.log(WARN, msg)
        }
    }

    @Deprecated(message = "Use inline fun with lazyMsg instead.", replaceWith = ReplaceWith("this.w(tag: String, crossinline lazyMsg: () -> Any?)"))
    fun w(tag: String, msg: String) {
        if (isLoggable(WARN)) {
            XLog.log(WARN, if (tag.isNotBlank()) "$tag: $msg" else msg)
        }
    }

    /**
     * The message string is built by the caller even when WARN is filtered out; the throwable is
     * passed through to XLog as a third argument.
     */
    @Deprecated(message = "Use inline fun with lazyMsg instead.", replaceWith = ReplaceWith("this.w(e: Throwable, crossinline lazyMsg: () -> Any?)"))
    fun w(msg: String, e: Throwable) {
        if (isLoggable(WARN)) {
            XLog.log(WARN, msg, e)
        }
    }

    @Deprecated(message = "Use inline fun with lazyMsg instead.", replaceWith = ReplaceWith("this.w(tag: String, e: Throwable, crossinline lazyMsg: () -> Any?)"))
    fun w(tag: String, msg: String, e: Throwable) {
        if (isLoggable(WARN)) {
            XLog.log(WARN, if (tag.isNotBlank()) "$tag: $msg" else msg, e)
        }
    }

    @Deprecated(message = "Use inline fun with lazyMsg instead.", replaceWith = ReplaceWith("this.e(crossinline lazyMsg: () -> Any?)"))
    fun e(msg: String) {
        if (isLoggable(ERROR)) {
            XLog.log(ERROR, msg)
        }
    }

    @Deprecated(message = "Use inline fun with lazyMsg instead.", replaceWith = ReplaceWith("this.e(tag: String, crossinline lazyMsg: () -> Any?)"))
    fun e(tag: String, msg: String) {
        if (isLoggable(ERROR)) {
            XLog.log(ERROR, if (tag.isNotBlank()) "$tag: $msg" else msg)
        }
    }

    @Deprecated(message = "Use inline fun with lazyMsg instead.", replaceWith = ReplaceWith("this.e(e: Throwable, crossinline lazyMsg: () -> Any?)"))
    fun e(msg: String, e: Throwable) {
        if (isLoggable(ERROR)) {
            XLog.log(ERROR, msg, e)
        }
    }

    @Deprecated(message = "Use inline fun with lazyMsg instead.", replaceWith = ReplaceWith("this.e(tag: String, e: Throwable, crossinline lazyMsg: () -> Any?)"))
    fun e(tag: String, msg: String, e: Throwable) {
        if (isLoggable(ERROR)) {
            XLog.log(ERROR, if (tag.isNotBlank()) "$tag: $msg" else msg, e)
        }
    }

    /**
     * Generic entry point: lazyMsg runs only if logLevel passes, a null or blank tag yields the
     * bare message, and a null result from lazyMsg is written as "null".
     */
    fun log(logLevel: Int, tag: String?,
            lazyMsg: () -> Any?,
            e: Throwable? = null) {
        if (isLoggable(logLevel)) {
            val msg = lazyMsg().toString()
            val content = if (tag.isNullOrBlank()) msg else "$tag: $msg"
            // A null throwable selects the two-argument XLog call so no empty throwable is
            // attached.
            if (e == null) {
                XLog.log(logLevel, content)
            } else {
                XLog.log(logLevel, content, e)
            }
        }
    }

    /**
     * Public because the public inline functions below call it, and Kotlin forbids public inline
     * functions from using private members.
     */
    fun isLoggable(logLevel: Int): Boolean {
        return logLevel >= curLogLevel
    }

    /**
     * Returns null when init has not run or the file is missing, not a regular file, or empty;
     * otherwise the whole file is read into memory as UTF-8.
     */
    fun readLog(): String? {
        val context = ctx ?: return null
        val logFile = File(context.cacheDir, TAG)
        if (!logFile.exists() || !logFile.isFile || logFile.length() <= 0) {
            return null
        }
        return logFile.readText()
    }

    /**
     * Returns null only when init has not run and Unit otherwise, whether or not a non-empty file
     * was there to delete.
     */
    fun clearLog(): Unit? {
        val context = ctx ?: return null
        val logFile = File(context.cacheDir, TAG)
        if (logFile.exists() && logFile.isFile && logFile.length() > 0) {
            logFile.delete()
        }
        return Unit
    }

    /**
     * Only the file wrapper calls this, so it can stay private.
     */
    private fun isPrintable(printLevel: Int): Boolean {
        return printLevel >= curPrintLevel
    }

    /**
     * Being inline, the lambda body is pasted at the call site and never evaluated when VERBOSE is
     * filtered, so building the message costs nothing in that case.
     */
    inline fun v(lazyMsg: () -> Any?) {
        if (isLoggable(VERBOSE)) {
            XLog.log(VERBOSE, lazyMsg().toString())
        }
    }

    /**
     * Same tag rule as the eager versions, but the message is built only after the level check
     * passes.
     */
    inline fun v(tag: String, lazyMsg: () -> Any?) {
        if (isLoggable(VERBOSE)) {
            val msg = lazyMsg().toString()
            XLog.log(VERBOSE, if (tag.isNotBlank()) "$tag: $msg" else msg)
        }
    }

    inline fun d(lazyMsg: () -> Any?) {
        if (isLoggable(DEBUG)) {
            XLog.log(DEBUG, lazyMsg().toString())
        }
    }

    inline fun d(tag: String, lazyMsg: () -> Any?) {
        if (isLoggable(DEBUG)) {
            val msg = lazyMsg().toString()
            XLog.log(DEBUG, if (tag.isNotBlank()) "$tag: $msg" else msg)
        }
    }

    inline fun i(lazyMsg: () -> Any?) {
        if (isLoggable(INFO)) {
            XLog.log(INFO, lazyMsg().toString())
        }
    }

    inline fun i(tag: String, lazyMsg: () -> Any?) {
        if (isLoggable(INFO)) {
            val msg = lazyMsg().toString()
            XLog.log(INFO, if (tag.isNotBlank()) "$tag: $msg" else msg)
        }
    }

    inline fun w(lazyMsg: () -> Any?) {
        if (isLoggable(WARN)) {
            XLog.log(WARN, lazyMsg().toString())
        }
    }

    inline fun w(tag: String, lazyMsg: () -> Any?) {
        if (isLoggable(WARN)) {
            val msg = lazyMsg().toString()
            XLog.log(WARN, if (tag.isNotBlank()) "$tag: $msg" else msg)
        }
    }

    /**
     * The throwable comes first so the message lambda can remain the trailing argument.
     */
    inline fun w(e: Throwable, lazyMsg: () -> Any?) {
        if (isLoggable(WARN)) {
            XLog.log(WARN, lazyMsg().toString(), e)
        }
    }

    inline fun w(tag: String, e: Throwable, lazyMsg: () -> Any?) {
        if (isLoggable(WARN)) {
            val msg = lazyMsg().toString()
            XLog.log(WARN, if (tag.isNotBlank()) "$tag: $msg" else msg, e)
        }
    }

    inline fun e(lazyMsg: () -> Any?) {
        if (isLoggable(ERROR)) {
            XLog.log(ERROR, lazyMsg().toString())
        }
    }

    inline fun e(tag: String, lazyMsg: () -> Any?) {
        if (isLoggable(ERROR)) {
            val msg = lazyMsg().toString()
            XLog.log(ERROR, if (tag.isNotBlank()) "$tag: $msg" else msg)
        }
    }

    inline fun e(e: Throwable, lazyMsg: () -> Any?) {
        if (isLoggable(ERROR)) {
            XLog.log(ERROR, lazyMsg().toString(), e)
        }
    }

    /**
     * Combines the tag prefix with an attached throwable; an ERROR passes the file filter under
     * either init setting, since curPrintLevel is always 4.
     */
    inline fun e(tag: String, e: Throwable, lazyMsg: () -> Any?) {
        if (isLoggable(ERROR)) {
            val msg = lazyMsg().toString()
            XLog.log(ERROR, if (tag.isNotBlank()) "$tag: $msg" else msg, e)
        }
    }
}
