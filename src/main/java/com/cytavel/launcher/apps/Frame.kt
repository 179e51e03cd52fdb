package com.cytavel.launcher.apps

/**
 * A view's place on screen: its top-left corner and its size, in pixels.
 */
data class Frame(val x: Int, val y: Int, val width: Int, val height: Int)
