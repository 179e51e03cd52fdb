package com.cytavel.system.cleaner

class ScanPointScanTask(private val point: CleanPoint) {
    suspend fun run() {
        // No try/catch here, so doScan failures propagate to the caller.
        point.doScan()
    }
}
