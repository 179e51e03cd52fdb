/*
 * Reports List as the raw type, clz as its only type argument and no owner, which describes
 * List<clz> at run time.
 */
package com.cytavel.tvcore.util

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * The type List<clz>, for Gson.
 */
class ListParameterizedTypeImpl(private val clz: Class<*>) : ParameterizedType {
    override fun getActualTypeArguments(): Array<Type> = arrayOf(clz)

    override fun getRawType(): Type = List::class.java

    override fun getOwnerType(): Type? = null
}
