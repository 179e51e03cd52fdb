package com.cytavel.launcher.home.fragment

import com.cytavel.launcher.network.module.HomeAppData
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

/**
 * Reference bound to one HomeFragment; get and set read and write its homeAppDataList, so set
 * replaces the whole list.
 */
internal class PackageInstalledHomeAppDataListRef(fragment: HomeFragment) : MutablePropertyReference0(fragment) {
    override fun get(): Any? = (receiver as HomeFragment).homeAppDataList

    /**
     * Only the MutableList type is checked at runtime; the element type is not.
     */
    override fun set(value: Any?) {
        (receiver as HomeFragment).homeAppDataList = value as MutableList<HomeAppData?>
    }

    override fun getName(): String = "homeAppDataList"

    /**
     * JVM getter descriptor; it must match the property's getter.
     */
    override fun getSignature(): String = "getHomeAppDataList()Ljava/util/List;"

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(HomeFragment::class.java)
}
