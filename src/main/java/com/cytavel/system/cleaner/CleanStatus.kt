/*
 * Source-retained annotation: dropped at compile time, so reflection cannot see it.
 */
package com.cytavel.system.cleaner

@Retention(AnnotationRetention.SOURCE)
annotation class CleanStatus
