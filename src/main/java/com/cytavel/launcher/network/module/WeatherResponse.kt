/*
 * Carries city, temp and weather strings, each nullable, as a BaseResponse subtype.
 */
package com.cytavel.launcher.network.module

data class WeatherResponse(
    val city: String?,
    val temp: String?,
    val weather: String?
) : BaseResponse()
