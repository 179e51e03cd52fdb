package com.cytavel.system.cleaner

import kotlinx.coroutines.delay

class CleanMinDurationDelayTask {
    suspend fun run() {
        // Suspends for 2000 ms; cancelling the caller ends it early.
        delay(2000)
    }
}
