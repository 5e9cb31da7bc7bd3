package com.calmeto.app

import com.calmeto.app.data.VpnRoute

/**
 * Usable as a (VpnRoute) -> Unit callback. The chosen route is passed through unchanged.
 */
internal class RouteSelectHandler(private val viewModel: MainViewModel) : (VpnRoute) -> Unit {
    override operator fun invoke(route: VpnRoute) = viewModel.selectRoute(route)
}
