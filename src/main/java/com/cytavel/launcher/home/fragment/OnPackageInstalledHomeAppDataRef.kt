package com.cytavel.launcher.home.fragment

import com.cytavel.launcher.network.module.HomeAppData
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

/**
 * Bound mutable reference to homeAppDataList of one fragment. Get and set always go through the
 * receiver, so a reassigned list is seen.
 */
private class OnPackageInstalledHomeAppDataRef(fragment: MiniHomeFragment) : MutablePropertyReference0(fragment) {
    override fun get(): Any? = (receiver as MiniHomeFragment).homeAppDataList

    override fun set(value: Any?) {
        (receiver as MiniHomeFragment).homeAppDataList = value as MutableList<HomeAppData>
    }

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(MiniHomeFragment::class.java)

    override fun getName(): String = "homeAppDataList"

    override fun getSignature(): String = "getHomeAppDataList()Ljava/util/List;"

}
