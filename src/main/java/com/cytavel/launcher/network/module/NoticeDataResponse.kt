/*
 * Holds a notice reply whose error code and payload may both be absent.
 */
package com.cytavel.launcher.network.module

data class NoticeDataResponse(val errCode: Int?, val data: NoticeData?)
