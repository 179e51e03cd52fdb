/*
 * Adds an optional SearchConfigData payload to the common BaseResponse fields.
 */
package com.cytavel.launcher.network.module

data class SearchConfigResponse(
        val data: SearchConfigData?
) : BaseResponse()
