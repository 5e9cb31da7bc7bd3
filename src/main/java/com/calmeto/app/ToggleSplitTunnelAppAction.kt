/*
 * Binds one installed app to a no-argument callback that toggles its package in split tunneling.
 */
package com.calmeto.app

import com.calmeto.app.data.InstalledApp

internal class ToggleSplitTunnelAppAction(
    private val actions: UiActions,
    private val app: InstalledApp,
) : () -> Unit {
    override fun invoke() {
        actions.onToggleSplitTunnelApp(app.packageName)
    }
}
