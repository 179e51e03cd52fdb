/*
 * Marks Int values that are meant to be server key event types.
 */
package com.cytavel.launcher.network.module

/**
 * SOURCE retention drops this marker at compile time, so nothing sees it at runtime.
 */
@Retention(AnnotationRetention.SOURCE)
annotation class ServerKeyEventType
