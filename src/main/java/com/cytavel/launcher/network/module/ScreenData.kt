/*
 * Wraps a list of screen strings that may itself be null.
 */
package com.cytavel.launcher.network.module

data class ScreenData(val screen: List<String>?)
