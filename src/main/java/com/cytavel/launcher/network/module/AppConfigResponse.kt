package com.cytavel.launcher.network.module

/**
 * 配置接口返回
 * {
 *    code: 0,
 *    msg: "",
 *    data: {
 *      apis: {
 *          upgrade:"",
 *          searchConfig:"",
 *          config:"",
 *      }
 *    }
 * }
 */
data class AppConfigResponse(val apis: Apis?):BaseResponse()
