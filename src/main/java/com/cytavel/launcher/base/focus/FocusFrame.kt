/*
 * Mutable frame rectangle in screen pixels, made of a top-left corner plus a size. reset
 * overwrites all four values; FocusView keeps one for the drawn frame and one as a move's starting
 * snapshot.
 */
package com.cytavel.launcher.base.focus

class FocusFrame {
    private var mPositionX = 0f
    private var mPositionY = 0f
    private var mWidth = 0f
    private var mHeight = 0f

    fun reset(positionX: Float, positionY: Float, width: Float, height: Float) {
        mPositionX = positionX
        mPositionY = positionY
        mWidth = width
        mHeight = height
    }

    val positionX: Float
        get() = mPositionX
    val positionY: Float
        get() = mPositionY
    val width: Float
        get() = mWidth
    val height: Float
        get() = mHeight

}
