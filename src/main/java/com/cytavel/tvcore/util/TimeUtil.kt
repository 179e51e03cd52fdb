/*
 * Supplies the current time, formats and parses dates, and corrects clock drift against a given
 * reference time. getNowTime uses a TimeCallback set through initCallback when there is one and
 * otherwise reads the system clock; every formatter and weekday helper reads the time through it.
 * syncTime compares a reference time with the system clock. When they differ by ten seconds or
 * more, it tries to set the device clock through a root shell. Its block receives 0 when no
 * correction remains and the measured offset otherwise.
 */
package com.cytavel.tvcore.util

import com.elvishew.xlog.XLog
import com.cytavel.log.Logger
import java.io.DataOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

object TimeUtil {

    const val PATTERN_yMd = "yyyyMMdd"
    const val PATTERN_yMdH = "yyyyMMddHH"
    const val PATTERN_yMdHm = "yyyyMMddHHmm"
    const val PATTERN_yMdHms = "yyyyMMddHHmmss"

    const val PATTERN_y_M_d_1 = "yyyy/MM/dd"
    const val PATTERN_y_M_d_2 = "yyyy-MM-dd"
    const val PATTERN_y_M_d_H_m_1 = "yyyy/MM/dd HH:mm"
    const val PATTERN_y_M_d_H_m_2 = "yyyy-MM-dd HH:mm"
    const val PATTERN_y_M_d_H_m_s_1 = "yyyy-MM-dd HH:mm:ss"
    const val PATTERN_H_m = "HH:mm"
    const val PATTERN_yMd_Hms = "yyyyMMdd.HHmmss"

    /**
     * This stays null until initCallback runs, and while it is null getNowTime falls back to
     * System.currentTimeMillis. A later initCallback replaces the earlier callback.
     */
    private var mTimeCallback: TimeCallback? = null

    interface TimeCallback {
        fun getNowTime(): Long
    }

    fun initCallback(timeCallback: TimeCallback) {
        mTimeCallback = timeCallback
    }

    fun syncTime(time: Long, block: (offset:Long) -> Unit) {
        try {
            // The offset is measured against the system clock, not getNowTime. A reference 15 000
            // ms ahead gives +15 000, which passes the 10 000 ms threshold and triggers a clock
            // set. If the set fails, +15 000 goes to block. If anything throws, block is never
            // called.
            val offset = time - System.currentTimeMillis()
            //时间误差不小于十秒才校准
            if (abs(offset) < 1000 * 10) {
                block(0)
                return
            }
            val syncSystemTime = syncSystemTime(time)
            if (syncSystemTime) {
                block(  0)
            } else {
                block(offset)
            }
        } catch (e: Throwable) {
            if (Logger.isLoggable(5)) {
                XLog.log(5, "syncTime", e)
            }
        }
    }

    fun getDate() = Date(getNowTime())

    fun getNowTime() = mTimeCallback?.getNowTime() ?: System.currentTimeMillis()

    fun getNowDate(pattern: String, time: Long = getNowTime()): String {
        return getDateString(time, pattern)
    }

    /**
     * Parses dateStr in GMT+08:00. It returns -1 when dateStr does not match pattern, so callers
     * must treat -1 as failure rather than as a time.
     */
    fun getTimeMills(pattern: String, dateStr: String): Long {
        return try {
            val date = getSdf(pattern).parse(dateStr)

            date.time
        } catch (e: Throwable) {
            -1L
        }
    }

    fun getDateString(timeMills: Long, pattern: String): String {
        val date = Date(timeMills)
        return getSdf(pattern).format(date)
    }

    /**
     * A new SimpleDateFormat is built on every call, so no formatter is shared between threads.
     * The fixed GMT+08:00 zone makes results independent of the device's zone.
     */
    private fun getSdf(pattern: String): SimpleDateFormat {
        val sdf = SimpleDateFormat(pattern, Locale.CHINA)
        sdf.timeZone = TimeZone.getTimeZone("GMT+08:00")
        return sdf
    }

    /**
     * Formats time as yyyyMMdd.HHmmss and writes a date -s command to a su shell. It then checks
     * whether the system clock is within ten seconds of time. Without root, either exec throws or
     * that check fails, and the method returns false.
     */
    private fun syncSystemTime(time: Long): Boolean {
        return try {
            val dateStr = getDateString(time, PATTERN_yMd_Hms)
            val os: DataOutputStream
            val process = Runtime.getRuntime().exec("su")
            try {
                os = DataOutputStream(process.outputStream)
                val command = "date -s $dateStr\n"
                os.writeBytes(command)
                os.flush()
                os.writeBytes("exit\n")
                os.flush()
                // waitFor blocks until the shell exits, so the clock check below sees the effect
                // of date -s.
                process.waitFor()
                abs(System.currentTimeMillis() - time) < 1000 * 10
            } finally {
                process.outputStream.close()
                process.inputStream.close()
                process.errorStream.close()
                process.destroy()
            }
        } catch (e: Throwable) {
            if (Logger.isLoggable(5)) {
                XLog.log(5, "syncSystemTime: ${e.message}", e)
            }
            false
        }
    }


    /**
     * Returns month and day in the form MM月dd日. Unlike getDateString(timeMills, pattern), this
     * formatter uses the device's default time zone rather than GMT+08:00.
     */
    fun getDateString(): String {
        val sdf = SimpleDateFormat("MM月dd日", Locale.CHINA)
        val date = Date(getNowTime())
        return sdf.format(date)
    }

    fun getDateStringEn(): String {
        val sdf = SimpleDateFormat("MM/dd", Locale.CHINA)
        val date = Date(getNowTime())
        return sdf.format(date)
    }


    /**
     * DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 indexes the array
     * starting at Sunday. Calendar.getInstance uses the device's time zone.
     */
    private fun getWeekOfDate(date: Date): String {
        val weekDays = arrayOf("周日", "周一", "周二", "周三", "周四", "周五", "周六")
        val cal = Calendar.getInstance()
        cal.time = date
        val w = cal.get(Calendar.DAY_OF_WEEK) - 1
        return weekDays[if (w < 0) 0 else w]
    }

    private fun getWeekOfDateEn(date: Date): String {
        val weekDays = arrayOf("Sunday", "Monday", "Tuesday", "Wednesday", "Thursday","Friday","Saturday")
        val cal = Calendar.getInstance()
        cal.time = date
        val w = cal.get(Calendar.DAY_OF_WEEK) - 1
        return weekDays[if (w < 0) 0 else w]
    }


    fun getXingQi(): String {
        val date = Date(getNowTime())
        val weekDays = arrayOf("星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六")
        val cal = Calendar.getInstance()
        cal.time = date
        val w = cal.get(Calendar.DAY_OF_WEEK) - 1
        return weekDays[if (w < 0) 0 else w]
    }

    fun getXingQiEn(): String {
        val date = Date(getNowTime())
        val weekDays = arrayOf("Sunday", "Monday", "Tuesday", "Wednesday", "Thursday","Friday","Saturday")
        val cal = Calendar.getInstance()
        cal.time = date
        val w = cal.get(Calendar.DAY_OF_WEEK) - 1
        return weekDays[if (w < 0) 0 else w]
    }

    /**
     * Takes the date and the weekday from one Date so they always agree. The result is MM月dd日,
     * then a space, then the 周 weekday.
     */
    fun getDateAndWeekString(): String {
        val sdf = SimpleDateFormat("MM月dd日", Locale.CHINA)
        val date = Date(getNowTime())
        return sdf.format(date) + " " + getWeekOfDate(date)
    }

    fun getDateAndWeekStringEn(): String {
        val sdf = SimpleDateFormat("MM/dd", Locale.CHINA)
        val date = Date(getNowTime())
        return sdf.format(date) + " " + getWeekOfDateEn(date)
    }
}
