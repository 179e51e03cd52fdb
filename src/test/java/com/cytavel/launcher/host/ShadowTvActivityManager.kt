package com.cytavel.launcher.host

import android.app.ActivityManager
import android.os.Debug
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivityManager

/**
 * Android's part that Robolectric's ActivityManager lacks (registered in robolectric.properties):
 * the system answers getProcessMemoryInfo with an entry for every pid asked about.
 */
@Implements(ActivityManager::class)
class ShadowTvActivityManager : ShadowActivityManager() {
    @Implementation
    protected fun getProcessMemoryInfo(pids: IntArray): Array<Debug.MemoryInfo> = Array(pids.size) { Debug.MemoryInfo() }
}
