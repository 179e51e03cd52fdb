/*
 * Matches only AppData items whose pkg equals the given package name, so any other object yields
 * false.
 */
package com.cytavel.launcher.home.fragment

import com.cytavel.launcher.network.module.AppData

private class PkgNameMatcher(private val pkgName: String) : (Any) -> Boolean {
    override operator fun invoke(it: Any) = it is AppData && it.pkg == pkgName
}
