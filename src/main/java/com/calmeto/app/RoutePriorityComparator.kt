/*
 * Orders VPN routes by ascending priority value, casting each element to a route.
 */
package com.calmeto.app

import com.calmeto.app.data.VpnRoute

private class RoutePriorityComparator<T> : Comparator<T> {
    override fun compare(first: T, second: T): Int = compareValues((first as VpnRoute).priority, (second as VpnRoute).priority)
}
