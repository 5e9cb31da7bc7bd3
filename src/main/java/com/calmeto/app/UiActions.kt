/*
 * Gathers every callback the interface can fire into one value that can be passed around whole.
 * The callbacks cover sign-in, server address, tabs, VPN routes and start/stop, support,
 * diagnostics, appearance, split tunneling, updates, devices and logout. The holder keeps no
 * state: what each action does depends entirely on the lambda its creator supplies.
 */
package com.calmeto.app

import com.calmeto.app.data.AppAppearance
import com.calmeto.app.data.SplitTunnelMode
import com.calmeto.app.data.VpnRoute

/**
 * Generated equality compares the lambda references, so two instances built from freshly created
 * lambdas are unequal even if they behave the same. Only onRenameDevice and onRevokeDevice are
 * suspend functions, so callers must invoke them from a coroutine.
 */
data class UiActions(
    val onEmailChange: (String) -> Unit,
    val onLoginChange: (String) -> Unit,
    val onPasswordChange: (String) -> Unit,
    val onDisplayNameChange: (String) -> Unit,
    val onCodeChange: (String) -> Unit,
    val onRequestEmailCode: () -> Unit,
    val onVerifyEmail: () -> Unit,
    val onPasswordLogin: () -> Unit,
    val onSetBaseUrl: (String) -> Unit,
    val onTab: (MainTab) -> Unit,
    val onCheckRoutes: () -> Unit,
    val onSelectRoute: (VpnRoute) -> Unit,
    val onStartVpn: () -> Unit,
    val onStopVpn: () -> Unit,
    val onSupportTextChange: (String) -> Unit,
    val onSendSupport: () -> Unit,
    val onRefreshSupport: () -> Unit,
    val onRefresh: () -> Unit,
    val onRunDeviceDiagnostics: () -> Unit,
    val onAutoMobileRouteChange: (Boolean) -> Unit,
    val onAppearanceChange: (AppAppearance) -> Unit,
    val onRetryTelemetry: () -> Unit,
    val onCoverageLocation: () -> Unit,
    val onAppSearchChange: (String) -> Unit,
    val onSplitTunnelModeChange: (SplitTunnelMode) -> Unit,
    val onToggleSplitTunnelApp: (String) -> Unit,
    val onApplySplitTunnel: () -> Unit,
    val onRefreshApps: () -> Unit,
    val onInstallUpdate: () -> Unit,
    val onCheckUpdate: () -> Unit,
    val onRenameDevice: suspend (String, String) -> Unit,
    val onRevokeDevice: suspend (String) -> Unit,
    val onVpnShare: () -> Unit,
    val onDismissUpdate: () -> Unit,
    val onDismissAdminMessage: (Long) -> Unit,
    val onOpenQrLogin: () -> Unit,
    val onLogout: () -> Unit,
)
