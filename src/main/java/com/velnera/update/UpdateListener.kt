package com.velnera.update

/**
 * Result of UpdateEngine.check, on the main thread.
 */
interface UpdateListener {
    fun onError(throwable: Throwable)

    fun onUpdateReturned(updateInfo: UpdateInfo)
}
