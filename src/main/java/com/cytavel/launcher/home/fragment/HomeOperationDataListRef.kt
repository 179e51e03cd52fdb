package com.cytavel.launcher.home.fragment

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

/**
 * Reference bound to one HomeFragment's homeOperationDataList; set replaces the list outright.
 */
internal class HomeOperationDataListRef(fragment: HomeFragment) : MutablePropertyReference0(fragment) {
    override fun get(): Any? = (receiver as HomeFragment).homeOperationDataList

    /**
     * Only the MutableList type is checked at runtime, not the elements.
     */
    override fun set(value: Any?) {
        (receiver as HomeFragment).homeOperationDataList = value as MutableList<Any?>
    }

    override fun getName(): String = "homeOperationDataList"

    override fun getSignature(): String = "getHomeOperationDataList()Ljava/util/List;"

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(HomeFragment::class.java)
}
