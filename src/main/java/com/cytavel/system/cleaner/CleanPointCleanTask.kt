package com.cytavel.system.cleaner

class CleanPointCleanTask(private val point: CleanPoint) {
    suspend fun run() {
        // No try/catch here, so doClean failures propagate to the caller.
        point.doClean()
    }
}
