/*
 * Measures device-wide receive and transmit throughput from the TrafficStats byte counters. Each
 * direction keeps its own start snapshot, so recordRxTest or recordTxTest must run first. After
 * that, the elapse methods give a running rate and change no state, while the end methods store
 * the final rate in rxEndMbs or txEndMbs.
 */
package com.cytavel.system.netspeed

import android.net.TrafficStats

/**
 * scale multiplies every rate this class returns.
 */
class GlobalNetSpeed @JvmOverloads constructor(private val scale: Float = 1f) {
    private var rxStartBytes: Long = 0
    private var rxStartTime: Long = 0
    private var rxEndBytes: Long = 0
    var rxEndMbs: Double = 0.toDouble()
        private set
    private var rxEndTime: Long = 0
    private var txStartBytes: Long = 0
    private var txStartTime: Long = 0
    private var txEndBytes: Long = 0
    var txEndMbs: Double = 0.toDouble()
        private set
    private var txEndTime: Long = 0

    private val M = (1024 * 1024).toDouble()

    fun recordRxTest() {
        rxStartBytes = TrafficStats.getTotalRxBytes()
        rxStartTime = System.currentTimeMillis()
    }

    /**
     * Reads the counters without storing them, so it can be polled any number of times between
     * record and end.
     */
    fun elapseRxOnce() = calculateSpeedMbs(TrafficStats.getTotalRxBytes() - rxStartBytes
                , System.currentTimeMillis() - rxStartTime)

    fun endRxTest(): Double {
        rxEndBytes = TrafficStats.getTotalRxBytes()
        rxEndTime = System.currentTimeMillis()
        rxEndMbs = calculateSpeedMbs(rxEndBytes - rxStartBytes, rxEndTime - rxStartTime)

        return rxEndMbs
    }

    fun recordTxTest() {
        txStartBytes = TrafficStats.getTotalTxBytes()
        txStartTime = System.currentTimeMillis()
    }

    fun elapseTxOnce() = calculateSpeedMbs(TrafficStats.getTotalTxBytes() - txStartBytes
            , System.currentTimeMillis() - txStartTime)

    fun endTxTest(): Double {
        txEndBytes = TrafficStats.getTotalTxBytes()
        txEndTime = System.currentTimeMillis()
        txEndMbs = calculateSpeedMbs(txEndBytes - txStartBytes, txEndTime - txStartTime)

        return txEndMbs
    }

    /**
     * Gives mebibits per second times scale: 2,097,152 bytes over 2000 ms gives 2 × 8 / 2 = 8 at
     * scale 1.
     */
    private fun calculateSpeedMbs(bytes: Long, millis: Long) = bytes / M * 8 / (millis / 1000.0) * scale

}
