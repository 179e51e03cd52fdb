/*
 * Holds a reply with a Long curtime and nullable remote, geo and desc strings.
 */
package com.cytavel.launcher.network.module

data class IpResponse(val curtime: Long,
                      val remote: String?,
                      val geo: String?,
                      val desc: String?)
