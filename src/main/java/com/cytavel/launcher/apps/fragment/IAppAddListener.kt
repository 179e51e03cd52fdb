/*
 * Declares a single callback, onAddApp, which passes its implementer an Intent.
 */
package com.cytavel.launcher.apps.fragment

import android.content.Intent

interface IAppAddListener {
    fun onAddApp(intent: Intent);
}
