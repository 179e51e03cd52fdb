/*
 * Stores named key-value settings in an MMKV instance when one can be opened, and otherwise in the
 * platform SharedPreferences of the same name. At construction, the SharedPreferences data is
 * copied into MMKV and then cleared, so later reads and writes use a single store. Every put,
 * remove and clear goes through edit, which opens one editor, runs the given block on it, and then
 * either commits or applies. Getters read the chosen store directly. MMKV implements
 * SharedPreferences, which is why one field can hold either store.
 */
package com.cytavel.tvcore.util

import android.content.Context
import android.content.SharedPreferences
import com.tencent.mmkv.MMKV

/**
 * SharedPreferences wrapper.
 */
class CacheUtil(name: String, context: Context, useMultiProcess: Boolean = false) {
    // Moves existing SharedPreferences data into MMKV; falls back to the SharedPreferences if MMKV is unavailable.
    private val preferences: SharedPreferences = context.getSharedPreferences(name, if (useMultiProcess) Context.MODE_MULTI_PROCESS else Context.MODE_PRIVATE).let { sp ->
        val mode = if (useMultiProcess) MMKV.MULTI_PROCESS_MODE else MMKV.SINGLE_PROCESS_MODE
        try {
            // A null from mmkvWithID falls through the elvis to the SharedPreferences. The clear
            // runs only after a successful import, so data is never wiped before it has been
            // copied.
            MMKV.mmkvWithID(name, mode)?.let {
                it.importFromSharedPreferences(sp)
                sp.edit().clear().apply()
                it
            } ?: sp
        } catch (e: Throwable) {
            // Any Throwable from opening or importing lands here, and the SharedPreferences is
            // returned with its data intact.
            sp
        }
    }

    fun hasKeys(): Boolean {
        // Returns true only when at least one key exists. The MMKV branch checks allKeys(), which
        // may be null, and the other branch checks the map from getAll().
        when (preferences) {
            is MMKV -> {
                preferences.allKeys().let {
                    if (it == null || it.isEmpty()) return false
                }
            }
            else -> {
                preferences.all.let {
                    if (it.isNullOrEmpty()) return false
                }
            }
        }
        return true
    }

    fun putString(key: String, value: String?, commit: Boolean = true): SharedPreferences.Editor {
        return edit(commit) {
            this.putString(key, value)
        }
    }

    fun getString(key: String, defValue: String?): String? {
        return preferences.getString(key, defValue)
    }

    fun putBoolean(key: String, value: Boolean, commit: Boolean = true): SharedPreferences.Editor {
        return edit(commit) {
            this.putBoolean(key, value)
        }
    }

    fun getBoolean(key: String, defValue: Boolean): Boolean {
        return preferences.getBoolean(key, defValue)
    }

    fun putInt(key: String, value: Int, commit: Boolean = true): SharedPreferences.Editor {
        return edit(commit) {
            this.putInt(key, value)
        }
    }

    fun getInt(key: String, defValue: Int): Int {
        return preferences.getInt(key, defValue)
    }

    fun putLong(key: String, value: Long, commit: Boolean = true): SharedPreferences.Editor {
        return edit(commit) {
            this.putLong(key, value)
        }
    }

    fun getLong(key: String, defValue: Long): Long {
        return preferences.getLong(key, defValue)
    }

    fun remove(key: String, commit: Boolean = true): SharedPreferences.Editor {
        return edit(commit) {
            this.remove(key)
        }
    }

    fun clear(commit: Boolean = true): SharedPreferences.Editor {
        return edit(commit) {
            this.clear()
        }
    }

    /**
     * The returned editor has already been committed or applied, so further changes made through
     * it need another commit or apply. With commit true, the calling thread blocks until the write
     * finishes; with false, the write is queued asynchronously.
     */
    fun edit(commit: Boolean = true, action: SharedPreferences.Editor.() -> Unit): SharedPreferences.Editor {
        val editor = editor()
        action.invoke(editor)
        if (commit) {
            // The Boolean result of commit is discarded, so callers are never told when a write
            // fails.
            editor.commit()
        } else {
            editor.apply()
        }
        return editor
    }

    private fun editor(): SharedPreferences.Editor {
        val editor = preferences.edit()
        return editor
    }
}
