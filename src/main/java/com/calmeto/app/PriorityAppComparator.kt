package com.calmeto.app

import com.calmeto.app.data.InstalledApp

// Priority apps sort before the rest.
private class PriorityAppComparator<T> : Comparator<T> {
    /**
     * Negation makes a priority app compare as false, and false orders first.
     */
    override fun compare(first: T, second: T): Int = compareValues(!(first as InstalledApp).isPriorityApp(), !(second as InstalledApp).isPriorityApp())
}
