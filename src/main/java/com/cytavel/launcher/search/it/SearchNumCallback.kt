/*
 * Callback contract for a numeric keypad: arrow keys, digit clicks and dismissal.
 */
package com.cytavel.launcher.search.it

interface SearchNumCallback {
    fun callKeyUp()
    fun callKeyLeft()
    fun callKeyRight()
    fun clickNum(num: String)
    fun callDismiss()
}
