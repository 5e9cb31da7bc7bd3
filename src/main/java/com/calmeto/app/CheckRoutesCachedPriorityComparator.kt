/*
 * Orders routes by their priority value via compareValues, lowest first. Kotlin's sortedWith is
 * stable, so routes with equal priority keep their input order.
 */
package com.calmeto.app

import com.calmeto.app.data.VpnRoute

/**
 * Ascending priority order; a non-VpnRoute element throws ClassCastException.
 */
internal class CheckRoutesCachedPriorityComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        @Suppress("UNCHECKED_CAST")
        val x = a as VpnRoute
        @Suppress("UNCHECKED_CAST")
        val y = b as VpnRoute
        return compareValues(x.priority, y.priority)
    }
}
