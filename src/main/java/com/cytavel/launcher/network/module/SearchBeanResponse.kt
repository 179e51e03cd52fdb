/*
 * Adds an optional list of search result items to the BaseResponse fields.
 */
package com.cytavel.launcher.network.module

data class SearchBeanResponse(val data: List<SearchDataBean>?) : BaseResponse()
