/*
 * Models the individual entries produced under a CleanPoint. A sealed base holds the parent link,
 * a numeric type code, a status and a selection flag, with subclasses for process memory, app
 * cache files and app rubbish files. Selecting an entry directly notifies the parent so it can
 * recompute its own flag, while the parent passes notifyParentChange false when it cascades.
 * Status 4 marks an entry as cleaned, which zeroes Memory's reported size.
 */
package com.cytavel.system.cleaner

import android.graphics.drawable.Drawable
import android.os.Debug
import java.io.File

sealed class CleanPointCeil private constructor(
    private var parent: CleanPoint,
    val name: String,
    val type: Int,
) {

    var status: Int = 0
        internal set

    private var _isSelected: Boolean = true
    val isSelected: Boolean
        get() = _isSelected

    /**
     * An unchanged value returns early, so the parent is not notified redundantly.
     */
    fun setSelected(isSelected: Boolean, notifyParentChange: Boolean = true) {
        if (_isSelected == isSelected) {
            return
        }
        _isSelected = isSelected
        if (notifyParentChange) {
            parent.onChildSelectStateChanged(this)
        }
    }

    val isCleaned: Boolean
        get() {
            return status == 4
        }

    abstract val size: Long
    /**
     * Memory's size is zero once cleaned, otherwise customSize when that is positive, otherwise
     * totalPrivateDirty (in kilobytes) times 1024. For example, 2048 becomes 2097152 bytes.
     */
    class Memory(
        parent: CleanPoint,
        val pid: Int,
        name: String,
        val relatePkg: List<String>,
        val memoryInfo: Debug.MemoryInfo?,
        val customSize: Long = 0,
    ) : CleanPointCeil(parent, name, 1) {
        override val size: Long
            get() {
                if (status == 4) {
                    return 0
                }
                if (customSize > 0) {
                    return customSize
                }
                return memoryInfo?.totalPrivateDirty?.let {
                    it.toLong() * 1024
                } ?: 0
            }
    }

    class AppCache(
        parent: CleanPoint,
        val icon: Drawable?,
        name: String,
        val cacheFiles: List<File>,
        override val size: Long,
    ) : CleanPointCeil(parent, name, 2)

    data class RubbishConfig(
        val name: String,
        val packageName: String,
        val paths: List<String>,
        val alias: String?,
    ) {
        /**
         * A null other returns this unchanged. An empty name or packageName falls back to other's
         * value. Paths keep this side's entries first, then other's new entries, without
         * duplicates. An empty or null alias falls back to other's alias, then to an empty string.
         */
        operator fun plus(other: RubbishConfig?): RubbishConfig {
            if (other == null) {
                return this
            }
            return RubbishConfig(
                name = if (name.isEmpty()) other.name else name,
                packageName = if (packageName.isEmpty()) other.packageName else packageName,
                paths = paths.union(other.paths).toList(),
                alias = (alias?.takeUnless { it.isEmpty() }) ?: other.alias ?: ""
            )
        }
    }

    /**
     * Unlike in AppCache, size here is a var, and alias is set after construction rather than
     * passed in.
     */
    class AppRubbish(
        parent: CleanPoint,
        name: String,
        val packageName: String?,
        val files: List<File>,
        override var size: Long,
    ) : CleanPointCeil(parent, name, 3) {
        var alias: String? = null
    }

    /**
     * Only Memory has a factory here; the other subclasses are built through their own
     * constructors.
     */
    companion object {
        fun newMemory(
            parent: CleanPoint,
            pid: Int,
            name: String,
            relatePkg: List<String>,
            memoryInfo: Debug.MemoryInfo?,
            customSize: Long = 0,
        ): CleanPointCeil = Memory(parent, pid, name, relatePkg, memoryInfo, customSize)
    }
}
