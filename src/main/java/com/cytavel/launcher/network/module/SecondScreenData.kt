/*
 * Holds an optional promotion entry given as AppData.
 */
package com.cytavel.launcher.network.module

data class SecondScreenData(val promotion : AppData?)
