/*
 * Holds nullable WeChat and QQ contact values.
 */
package com.cytavel.launcher.network.module

data class ContactData(
    val weChat: String?,
    val qq: String?
)
