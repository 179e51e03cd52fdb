/*
 * Lazily creates one shared T from the first argument; later arguments are ignored.
 */
package com.cytavel.tvcore.util

open class SingletonHolder<out T, in A>(private val constructor: (A) -> T) {

    @Volatile
    private var instance: T? = null

    fun getInstance(arg: A): T {
        return instance ?: synchronized(this) {
            return instance ?: constructor(arg).also { instance = it }
        }
    }
}
