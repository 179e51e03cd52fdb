/*
 * A function object that returns a fixed label string for starting the boot app each time it is
 * invoked.
 */
package com.cytavel.launcher.home.fragment

object BootAppLabel : () -> String {
    override fun invoke(): String {
        return "启动bootApp"
    }
}
