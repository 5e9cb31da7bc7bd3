/*
 * Holds everything the main screen shows as one value with read-only properties: sign-in form
 * input, the signed-in user and account, VPN routes and probe results, split-tunnel choices,
 * support chat, admin messages, app update progress and device diagnostics. Changes are made by
 * building a new instance, such as with the data class `copy`, rather than by editing fields.
 */
package com.calmeto.app

import com.calmeto.app.data.AppAppearance
import com.calmeto.app.data.AppUpdateInfo
import com.calmeto.app.data.DeviceNetworkReport
import com.calmeto.app.data.InstalledApp
import com.calmeto.app.data.MobileAccountResponse
import com.calmeto.app.data.MobileAdminMessage
import com.calmeto.app.data.MobileUser
import com.calmeto.app.data.ProbeResult
import com.calmeto.app.data.SplitTunnelMode
import com.calmeto.app.data.SupportChatMessage
import com.calmeto.app.data.SupportTicket
import com.calmeto.app.data.VpnRoute

/**
 * Defaults describe a fresh start before anything loads: `initializing` and `loading` are true, no
 * user or route is set, and email sign-in is on while password and QR approval are off. `user`
 * being null is the only authentication signal that `toString` reports.
 */
data class MainUiState(
    val initializing: Boolean = true,
    val loading: Boolean = true,
    val user: MobileUser? = null,
    val email: String = "",
    val displayName: String = "",
    val code: String = "",
    val login: String = "",
    val password: String = "",
    val message: String? = null,
    val baseUrl: String = "",
    val emailEnabled: Boolean = true,
    val passwordEnabled: Boolean = false,
    val qrApprovalEnabled: Boolean = false,
    val routes: List<VpnRoute> = emptyList(),
    val unavailableRouteIds: Set<String> = emptySet(),
    val selectedRoute: VpnRoute? = null,
    val probeResults: List<ProbeResult> = emptyList(),
    val probingRoutes: Boolean = false,
    val networkKind: NetworkKind = NetworkKind.Unknown,
    val autoMobileRouteEnabled: Boolean = true,
    val appearance: AppAppearance = AppAppearance.Minimal,
    val telemetryQueueSize: Int = 0,
    val telemetryLastDeliveredAtMs: Long = 0L,
    val telemetryDeliveryBusy: Boolean = false,
    val installedApps: List<InstalledApp> = emptyList(),
    val appSearch: String = "",
    val splitTunnelMode: SplitTunnelMode = SplitTunnelMode.All,
    val splitTunnelPackages: Set<String> = emptySet(),
    val splitTunnelNeedsApply: Boolean = false,
    val status: ConnectionStatus = ConnectionStatus.Disconnected,
    val tab: MainTab = MainTab.Home,
    val supportText: String = "",
    val supportTicket: SupportTicket? = null,
    val supportMessages: List<SupportChatMessage> = emptyList(),
    val supportLoading: Boolean = false,
    val telegramUrl: String? = null,
    val adminMessages: List<MobileAdminMessage> = emptyList(),
    val appUpdate: AppUpdateInfo? = null,
    val updateBusy: Boolean = false,
    val updateDownload: UpdateDownloadUiState? = null,
    val updateApkPath: String? = null,
    val updateChecking: Boolean = false,
    val updateCheckMessage: String? = null,
    val deviceDiagnosticsBusy: Boolean = false,
    val deviceNetworkReport: DeviceNetworkReport? = null,
    val account: MobileAccountResponse? = null,
    val telegramLoginReview: TelegramLoginReviewUiState? = null,
) {
    // Replaces the generated `toString`, which would print every property, including `password`,
    // `email`, `login` and `code`. Only flags, counts and the route id are kept here. For example,
    // a state with three routes and a blank `message` prints `routes=3` and
    // `messagePresent=false`. The password always appears as `<redacted>`, whatever its value.
    override fun toString(): String =
        "MainUiState(" +
            "initializing=$initializing, " +
            "loading=$loading, " +
            "authenticated=${user != null}, " +
            "status=$status, " +
            "tab=$tab, " +
            "routes=${routes.size}, " +
            "selectedRoute=${selectedRoute?.id}, " +
            "messagePresent=${!message.isNullOrBlank()}, " +
            "updatePresent=${appUpdate != null}, " +
            "password=<redacted>" +
        ")"
}
