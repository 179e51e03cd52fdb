package com.cytavel.lib.brv.leanback

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ClassPresenterSelector
import androidx.leanback.widget.DiffCallback
import androidx.leanback.widget.ItemBridgeAdapter
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector

/**
 * Bridge adapter over one ArrayObjectAdapter whose presenter is chosen by the item's class (or
 * the nearest superclass registered).
 */
class RvalItemBridgeAdapter : ItemBridgeAdapter() {

    private val selector = ClassPresenterSelector()
    private val items = ArrayObjectAdapter(selector)

    init {
        setAdapter(items)
    }

    fun addClassPresenter(cls: Class<*>, presenter: Presenter) {
        selector.addClassPresenter(cls, presenter)
    }

    fun addClassPresenterSelector(cls: Class<*>, presenterSelector: PresenterSelector) {
        selector.addClassPresenterSelector(cls, presenterSelector)
    }

    /**
     * Without a diff the whole list is replaced; with one only the changed rows are notified.
     */
    @JvmOverloads
    fun setItems(list: List<*>, diff: DiffCallback<*>? = null) {
        items.setItems(list, diff)
    }

    fun unmodifiableList(): List<Any> = items.unmodifiableList()

    operator fun get(index: Int): Any = items.get(index)

    fun indexOf(item: Any?): Int = items.indexOf(item)

    fun indexOf(predicate: (Any) -> Boolean): Int {
        for (i in 0 until items.size()) {
            if (predicate(items.get(i))) return i
        }
        return -1
    }

    fun add(index: Int, item: Any) {
        items.add(index, item)
    }

    fun replace(index: Int, item: Any) {
        items.replace(index, item)
    }

    fun removeAt(index: Int) {
        items.removeItems(index, 1)
    }
}
