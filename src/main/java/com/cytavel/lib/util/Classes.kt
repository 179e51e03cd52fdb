/*
 * Looks up a public method by name and parameter types, printing the stack trace and returning
 * null if the lookup fails.
 */
package com.cytavel.lib.util

import java.lang.reflect.Method

/***
 *
 * @param parameterTypes 传[Int]请传[Integer::class.java] 与java对齐
 */
fun Class<*>.getMethodOrNull(methodName: String, vararg parameterTypes: Class<*>): Method? {
    return try {
        getMethod(methodName, *parameterTypes)
    } catch (e: Throwable) {
        e.printStackTrace()
        null
    }
}
