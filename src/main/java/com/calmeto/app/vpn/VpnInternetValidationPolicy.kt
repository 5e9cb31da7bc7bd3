/*
 * Runs the process-scoped probe except when only selected apps are tunneled.
 */
package com.calmeto.app.vpn

import com.calmeto.app.data.SplitTunnelMode

internal fun shouldRunProcessScopedVpnInternetProbe(mode: SplitTunnelMode): Boolean = mode != SplitTunnelMode.IncludeSelected
