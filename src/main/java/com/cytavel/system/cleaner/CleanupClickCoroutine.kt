package com.cytavel.system.cleaner

class CleanupClickCoroutine(private val activity: CleanupActivity) {
    suspend fun run() {
        // Suspends within the caller's coroutine until doCleanWithAnim returns.
        activity.doCleanWithAnim()
    }
}
