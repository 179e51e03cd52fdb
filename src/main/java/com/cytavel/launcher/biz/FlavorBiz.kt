package com.cytavel.launcher.biz

import com.cytavel.launcher.BuildConfig

/**
 * Whether this build is the HeiHe flavor.
 */
fun isHeiHePackage(): Boolean = BuildConfig.FLAVOR == "heihe"
