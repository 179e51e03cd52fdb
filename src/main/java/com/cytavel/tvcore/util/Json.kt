/*
 * JSON helpers backed by Gson, sharing one lazily created Gson instance.
 */
package com.cytavel.tvcore.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

@PublishedApi
internal val mGson by lazy { Gson() }

inline fun <reified T> String?.toObjectList(): List<T>? {
    if (this == null || length == 0) {
        return null
    }
    // The reified T lets the TypeToken keep the element type at runtime. Malformed JSON throws
    // Gson's exception.
    val type: Type = object : TypeToken<List<T>>() {}.type
    return mGson.fromJson(this, type)
}

fun Any?.toJson(): String? {
    if (this == null) {
        return null
    }
    return mGson.toJson(this)
}
