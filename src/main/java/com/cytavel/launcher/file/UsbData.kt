/*
 * Holds one dialog entry: its icon resource ids and title.
 */
package com.cytavel.launcher.file

class UsbData(val icon: Int = 0, val highIcon: Int = 0, val title: String? = null)
