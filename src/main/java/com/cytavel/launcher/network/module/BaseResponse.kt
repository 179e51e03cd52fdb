/*
 * Base response carrying a message and a status code that defaults to -1; msg can only be set from
 * inside the class.
 */
package com.cytavel.launcher.network.module

open class BaseResponse{
    var msg:String? = null
        private set
    val code:Int = -1
}
