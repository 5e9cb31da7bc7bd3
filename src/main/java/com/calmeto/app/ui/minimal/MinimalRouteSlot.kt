/*
 * Pairs a display title and code with an optional VpnRoute.
 */
package com.calmeto.app.ui.minimal

import com.calmeto.app.data.VpnRoute

private data class MinimalRouteSlot(
    val title: String,
    val code: String,
    val route: VpnRoute?
)
