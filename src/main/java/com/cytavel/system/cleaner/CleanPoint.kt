/*
 * Groups the results of one cleaning category. doScan asks the CleanProcessor for child entries
 * and stores them in a private list, which is exposed as ceils; doClean then hands each selected
 * child back to the processor. Selection flows both ways: setting the group's flag pushes it to
 * every child without child callbacks, and a child toggled on its own makes the group recompute
 * its flag and report through the listener. Status changes are applied on the main dispatcher, so
 * doScan must run in a coroutine.
 */
package com.cytavel.system.cleaner

import com.cytavel.system.toStorageSizeFormatSafely
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CleanPoint(
    val name: String,
    val cleaner: CleanProcessor,
    val callback: OnCleanStatusChangeListener,
    isSelected: Boolean = true,
    var displayChildren: Boolean = false,
) {
    interface OnCleanStatusChangeListener {
        fun onSelectStateChanged(point: CleanPoint) {}
        fun onSelectStateChanged(point: CleanPoint, child: CleanPointCeil) {}
        fun onCleanStatusChanged(point: CleanPoint, prvState: Int) {}
    }

    var status: Int = 0
        private set
    private var selected: Boolean = isSelected
    val isSelected: Boolean
        get() = selected

    /**
     * Returns early when the value is unchanged, so neither the children nor the listener are
     * touched. Children get notifyParentChange false so they do not call back and recompute the
     * group flag in the middle of the loop.
     */
    fun setSelected(isSelect: Boolean) {
        if (selected == isSelect) {
            return
        }
        selected = isSelect
        _items.forEach { ceil ->
            ceil.setSelected(isSelect, notifyParentChange = false)
        }
        callback.onSelectStateChanged(this)
    }

    private val _items = mutableListOf<CleanPointCeil>()
    val ceils: List<CleanPointCeil> = _items

    /**
     * Moves status to 2 before scanning and to 3 after. The previous child list is replaced
     * wholesale, and each new child takes the group's current selection.
     */
    suspend fun doScan() {
        notifyStatusChangedIfNotExpect(2)
        val scanResult = cleaner.scan(this)
        _items.clear()
        _items.addAll(scanResult)
        _items.forEach { ceil ->
            ceil.setSelected(isSelected, notifyParentChange = false)
        }
        notifyStatusChangedIfNotExpect(3)
    }

    suspend fun doClean() {
        ceils.filter {
            it.isSelected
        }.forEach { ceil ->
            cleaner.handleCleanPoint(ceil)
        }
    }

    /**
     * The group counts as selected only while every child is selected. With no children, all() is
     * true.
     */
    internal fun onChildSelectStateChanged(child: CleanPointCeil) {
        selected = _items.all { it.isSelected }
        callback.onSelectStateChanged(this, child)
    }

    /**
     * Skips the switch to the main dispatcher when status already equals expectState, so the
     * listener fires once per real transition and receives the prior value.
     */
    private suspend fun notifyStatusChangedIfNotExpect(expectState: Int) {
        if (status == expectState) {
            return
        }
        withContext(Dispatchers.Main) {
            val prvState = status
            status = expectState
            callback.onCleanStatusChanged(this@CleanPoint, prvState)
        }
    }

    /**
     * With displayChildren set, only selected children count; otherwise every child counts
     * regardless of selection. foldRight is used only for its side effect on count.
     */
    val size: Long
        get() {
            var count = 0L
            if (displayChildren) {
                ceils.filter {
                    it.isSelected
                }.foldRight(0) { ceil: CleanPointCeil, _: Int ->
                    count += ceil.size
                    0
                }
            } else {
                _items.foldRight(0) { ceil: CleanPointCeil, _: Int ->
                    count += ceil.size
                    0
                }
            }
            return count
        }

    /**
     * In collapsed mode the group is one row. When expanded, each child with a positive size adds
     * a row, plus one header row. For example, children sized 0, 10 and 20 give (3, 30). This
     * total ignores selection, unlike size.
     */
    fun getRowCountAndSize(): Pair<Int, Long> {
        if (!displayChildren) {
            return 1 to size
        }
        var count = 0L
        var rowCount = 0
        _items.forEach { ceil ->
            if (ceil.size > 0L) {
                rowCount++
                count += ceil.size
            }
        }
        return (rowCount + 1) to count
    }

    val sizeFormatted: String
        get() = size.toStorageSizeFormatSafely()
}
