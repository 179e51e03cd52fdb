/*
 * Shares the WifiUtilKt Java class with the Wi-Fi extension functions.
 */
@file:JvmName("WifiUtilKt")
@file:JvmMultifileClass

package com.cytavel.system.wifi

const val MIN_RSSI_LEVEL = 0
const val WIFI_NUM_LEVELS = 4
