package com.cytavel.lib.core.graphics

import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape

/**
 * A filled rectangle with all four corners rounded by [cornerSize] px; the colour is paint.color.
 */
class RoundedRectShapeDrawable(cornerSize: Int) :
    ShapeDrawable(RoundRectShape(FloatArray(8) { cornerSize.toFloat() }, null, null))
