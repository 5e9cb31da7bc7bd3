/*
 * No-argument callback bound to one route; calling it selects that route.
 */
package com.calmeto.app

import com.calmeto.app.data.VpnRoute

internal class ServerRouteTapAction(
    private val actions: UiActions,
    private val route: VpnRoute
) : () -> Unit {
    override fun invoke() = actions.onSelectRoute(route)
}
