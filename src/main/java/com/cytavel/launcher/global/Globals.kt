@file:JvmMultifileClass
@file:JvmName("GlobalsKt")

package com.cytavel.launcher.global

/**
 * The overshoot step is shorter than the gain and loss scales, which share one value.
 */
const val FOCUS_GAIN_SCALE_DURATION = 220L
const val FOCUS_GAIN_OVERSHOT_SCALE_DURATION = 100L
const val FOCUS_LOST_SCALE_DURATION = 220L
