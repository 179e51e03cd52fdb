/*
 * Builds a leanback VerticalGridView in a bare activity and gives it a presenter through
 * rvalSingle. The presenter creates TextViews, its binder writes the String model into each one,
 * and its click handler records the model. The test then sets two items, binds them and clicks the
 * second.
 */
package com.cytavel.lib.brv.leanback

import android.app.Activity
import android.app.Application
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.leanback.widget.VerticalGridView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RvalTest {

    @Test
    fun bindsItemsAndDeliversAClick() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val grid = VerticalGridView(activity)
        activity.setContentView(grid, ViewGroup.LayoutParams(1000, 1000))
        var clicked: Any? = null
        grid.rvalSingle(RvalPresenter().apply {
            itemViewCreate { TextView(it.context) }
            itemBind { (view as TextView).text = getModel<String>() }
            itemClick { clicked = model }
        })

        grid.getRval().setItems(listOf("a", "b"))
        val exactly = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY)
        // Measuring and laying out at 1000x1000 by hand makes the grid create its children, so
        // getChildAt(1) is the view bound to "b".
        grid.measure(exactly, exactly)
        grid.layout(0, 0, 1000, 1000)

        val second = grid.getChildAt(1) as TextView
        assertEquals("b", second.text)
        second.performClick()
        assertEquals("b", clicked)
    }
}
