/*
 * Shared integer codes for a clean point's status during scanning and cleaning, and for the kinds
 * of clean task.
 */
package com.cytavel.system.cleaner

const val CLEAN_STATUS_TODO = 0

const val CLEAN_STATUS_CLEANING = 1

const val CLEAN_STATUS_SCANNING = 2

const val CLEAN_STATUS_SCANNED = 3

const val CLEAN_STATUS_CLEANED = 4

const val CLEAN_TYPE_MEMORY = 1

const val CLEAN_TYPE_APP_EXTERNAL_CACHE = 2

const val CLEAN_TYPE_APP_RUBBISH = 3
