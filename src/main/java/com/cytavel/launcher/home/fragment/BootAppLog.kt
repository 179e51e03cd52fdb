/*
 * Supplies a fixed boot log message each time the object is invoked as a function.
 */
package com.cytavel.launcher.home.fragment

private class BootAppLog : () -> String {
    override operator fun invoke() = "启动bootApp"
}
