/*
 * Interface with one method taking a Context and a Boolean flag.
 */
package com.cytavel

import android.content.Context

interface DI {

    fun startGeneralWifiSettings(context: Context, toastIfFail: Boolean)

}
