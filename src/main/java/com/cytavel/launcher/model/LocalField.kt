package com.cytavel.launcher.model

/**
 * 本地字段
 */
@kotlin.annotation.MustBeDocumented
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.SOURCE)
annotation class LocalField(val message: String)
