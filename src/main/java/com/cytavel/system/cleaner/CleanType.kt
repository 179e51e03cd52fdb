/*
 * Kept only in source, like CleanStatus; absent from compiled classes.
 */
package com.cytavel.system.cleaner

@Retention(AnnotationRetention.SOURCE)
annotation class CleanType
