package com.cytavel.tvcore.util

import android.app.Application
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CacheUtilTest {

    @Test
    fun keepsValuesAcrossARestart() {
        val app = RuntimeEnvironment.getApplication()
        // A value an older build left in plain SharedPreferences.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("old", "a").commit()
        CacheUtil("settings", app).putInt("count", 7)

        // A new instance, as after a restart, sees both.
        val restarted = CacheUtil("settings", app)
        assertEquals("a", restarted.getString("old", null))
        assertEquals(7, restarted.getInt("count", 0))
    }
}
