/*
 * Callback that takes a route and passes it to UiActions.onSelectRoute.
 */
package com.calmeto.app

import com.calmeto.app.data.VpnRoute

internal class ServerRouteSelectAction(
    private val actions: UiActions
) : (VpnRoute) -> Unit {
    override fun invoke(route: VpnRoute) = actions.onSelectRoute(route)
}
