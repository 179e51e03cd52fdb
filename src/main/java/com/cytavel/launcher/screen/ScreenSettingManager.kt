/*
 * The companion holds its own ScreenManager, separate from ScreenManager.instance.
 */
package com.cytavel.launcher.screen

class ScreenSettingManager {

    companion object {
        val instance: ScreenManager = ScreenManager()
    }


}
