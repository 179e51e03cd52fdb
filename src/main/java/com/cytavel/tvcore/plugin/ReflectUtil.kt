/*
 * Finds a public method by its name and the runtime types of the arguments, then invokes it on an
 * object or, when the object is null, as a static method.
 */
package com.cytavel.tvcore.plugin

import android.app.Application
import android.content.Context
import android.util.Log

import com.elvishew.xlog.XLog
import com.cytavel.log.Logger
import com.cytavel.tvcore.plugin.PluginConstant.TAG

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

object ReflectUtil {

    @Throws(NoSuchMethodException::class, InvocationTargetException::class, IllegalAccessException::class)
    fun invoke(obj: Any?, clazz: Class<*>, methodName: String, params: Array<out Any?>?): Any? {
        if (methodName.isBlank()) {
            if (Logger.isLoggable(Log.WARN)) {
                XLog.log(Log.WARN, "$TAG: invoke: method name can't be blank")
            }
            return null
        }
        val paramsType = when {
            params == null -> null
            else -> Array(params.size) {
                // Boxed numbers, booleans and chars map to primitive types. So an Int argument
                // finds a method declared with int but not one declared with Integer; for example,
                // arguments (context, 3) look up m(Context, int).
                when (params[it]) {
                    is Application -> Application::class.java
                    is Context -> Context::class.java
                    is Boolean -> java.lang.Boolean.TYPE
                    is Byte -> java.lang.Byte.TYPE
                    is Short -> java.lang.Short.TYPE
                    is Int -> java.lang.Integer.TYPE
                    is Long -> java.lang.Long.TYPE
                    is Float -> java.lang.Float.TYPE
                    is Double -> java.lang.Double.TYPE
                    is Char -> java.lang.Character.TYPE
                    is Map<*, *> -> Map::class.java
                    is List<*> -> List::class.java
                    else -> params[it]!!.javaClass }
            }
        }
        val method: Method = if (paramsType == null) {
            clazz.getMethod(methodName)
        } else {
            clazz.getMethod(methodName, *paramsType)
        }
        return if (params == null) {
            method.invoke(obj)
        } else {
            method.invoke(obj, *params)
        }
    }
}
