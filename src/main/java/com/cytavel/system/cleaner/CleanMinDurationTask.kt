package com.cytavel.system.cleaner

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CleanMinDurationTask {
    suspend fun run() {
        // The caller suspends, not blocks, until the fixed delay finishes.
        withContext(Dispatchers.Default) {
            CleanMinDurationDelayTask().run()
        }
    }
}
