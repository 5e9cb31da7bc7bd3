/*
 * Wraps another comparator and, only when it reports a tie, orders the two apps by their
 * lowercased labels, giving case-insensitive alphabetical order.
 */
package com.calmeto.app

import com.calmeto.app.data.InstalledApp

private class LabelTieBreakComparator<T>(private val baseComparator: Comparator<T>) : Comparator<T> {
    override fun compare(first: T, second: T): Int {
        val base = baseComparator.compare(first, second)
        if (base != 0) return base
        val firstLabel = (first as InstalledApp).label.lowercase()
        val secondLabel = (second as InstalledApp).label.lowercase()
        return compareValues(firstLabel, secondLabel)
    }
}
