/*
 * Callback object that toggles split tunnelling for one installed app, identified by its package
 * name.
 */
package com.calmeto.app.ui.minimal

import com.calmeto.app.UiActions
import com.calmeto.app.data.InstalledApp

private class MinimalToggleSplitTunnelAction(
    private val actions: UiActions,
    private val app: InstalledApp,
) : () -> Unit {
    override fun invoke() {
        actions.onToggleSplitTunnelApp(app.packageName)
    }
}
