/*
 * Adds a required, non-null ScreenData payload to the shared BaseResponse fields.
 */
package com.cytavel.launcher.network.module

data class ScreenResponeData(val data: ScreenData) : BaseResponse()
