/*
 * Describes one search result item; all sixteen fields are nullable, so each must be null-checked
 * before use, and one class carries both package download details and titled content details.
 */
package com.cytavel.launcher.network.module

data class SearchDataBean(val code: String?,
                          val name: String?,
                          val apkMd5:String?,
                          val apkSize:Long?,
                          val pkgName : String?,
                          val type: Int?,
                          val source: String?,
                          val title: String?,
                          val chName: String?,
                          val epTotal: Int?,
                          val link: String?,
                          val cover: String?,
                          val chTypeUrl: String?,
                          val appUrl: String?,
                          val downloadUrl: String?,
                          val appName: String?)
