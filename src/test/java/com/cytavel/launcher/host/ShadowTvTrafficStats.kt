package com.cytavel.launcher.host

import android.net.TrafficStats
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import stubserver.StubServer

/**
 * The device's traffic counters (registered in robolectric.properties): what the program receives
 * from and sends to the stand-in server, the one network here.
 */
@Implements(TrafficStats::class)
class ShadowTvTrafficStats {
    companion object {
        @JvmStatic
        @Implementation
        fun getTotalRxBytes(): Long = StubServer.sent()

        @JvmStatic
        @Implementation
        fun getTotalTxBytes(): Long = StubServer.received()
    }
}
