/*
 * An ArrayList of AccessPoint whose overrides all delegate to ArrayList, so lookups and removals
 * match through AccessPoint.equals, which follows compareTo. The GLOBAL companion is itself an
 * instance, giving one shared list.
 */
package com.cytavel.system.wifi

open class AccessPointsHolder : ArrayList<AccessPoint>() {

    override fun contains(element: AccessPoint): Boolean {
        return super.contains(element)
    }

    override val size: Int
        get() {
            return super.size
        }

    override fun indexOf(element: AccessPoint): Int {
        return super.indexOf(element)
    }

    override fun lastIndexOf(element: AccessPoint): Int {
        return super.lastIndexOf(element)
    }

    override fun removeAt(index: Int): AccessPoint {
        return super.removeAt(index)
    }

    override fun remove(element: AccessPoint): Boolean {
        return super.remove(element)
    }

    companion object GLOBAL : AccessPointsHolder()
}
