/*
 * Lets a caller hear when a CleanManager cleanup run starts and ends.
 */
package com.cytavel.launcher.settings.clean

interface ICleanListener {
    fun onCleanStart()
    fun onCleanFinish()
}
