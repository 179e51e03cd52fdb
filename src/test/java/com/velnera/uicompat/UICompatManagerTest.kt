/*
 * Checks that after useAutoScale the activity's inflater factory builds Scale views for plain tag
 * names, and that ScaleCalculator shrinks a child's layout size by the ratio of screen to design.
 */
package com.velnera.uicompat

import android.app.Activity
import android.app.Application
import android.view.LayoutInflater
import com.velnera.uicompat.scale.ScaleCalculator
import com.velnera.uicompat.scale.ScaleLinearLayout
import com.velnera.uicompat.scale.ScaleTextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w960dp-h540dp-land-mdpi")
class UICompatManagerTest {

    @Test
    fun autoScaleInflatesScaleViewsThatScaleTheirChildren() {
        UICompatManager.init(RuntimeEnvironment.getApplication()).useAutoScale()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val factory = LayoutInflater.from(activity).factory

        val text = factory.onCreateView("TextView", activity, null)
        val row = factory.onCreateView("LinearLayout", activity, null) as ScaleLinearLayout
        row.addView(text, 192, 108)
        ScaleCalculator.getInstance().scaleViewGroup(row)

        // A 960x540 screen is half the 1920x1080 design.
        assertTrue(text is ScaleTextView)
        // 192 by 108 at a ratio of 960/1920 = 0.5 gives 96 by 54.
        assertEquals(96, text.layoutParams.width)
        assertEquals(54, text.layoutParams.height)
    }
}
