/*
 * Builds the main activity's Compose screen and keeps it in step with the VPN service. MainContent
 * chooses between a splash, a Classic or Minimal auth screen, and the signed-in shell, then draws
 * the Telegram login, QR login, VPN share and coverage dialogs on top. The share and coverage
 * dialogs follow showVpnShare and showCoverageDisclosure flags on the activity, which the wired
 * callbacks set. The shell is one LazyColumn filled from the selected tab, above a bottom tab bar.
 * observeMainState polls VpnStateStore alongside this and asks the view model to resync when the
 * published state changes.
 */
package com.calmeto.app

import android.Manifest
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.PowerSettingsNew
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Send
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.calmeto.app.data.AppAppearance
import com.calmeto.app.data.SplitTunnelMode
import com.calmeto.app.ui.RootlessShareDialog
import com.calmeto.app.ui.minimal.AwgExperimentalNote
import com.calmeto.app.ui.minimal.MinimalAdminMessagesItem
import com.calmeto.app.ui.minimal.MinimalAppearanceSelectorItem
import com.calmeto.app.ui.minimal.MinimalAuthFormItem
import com.calmeto.app.ui.minimal.MinimalAuthScreen
import com.calmeto.app.ui.minimal.MinimalAuthStatusItem
import com.calmeto.app.ui.minimal.MinimalBrandHeaderItem
import com.calmeto.app.ui.minimal.MinimalConnectionAction
import com.calmeto.app.ui.minimal.MinimalDevicesItems
import com.calmeto.app.ui.minimal.MinimalProfileKeyValues
import com.calmeto.app.ui.minimal.MinimalQrLoginItem
import com.calmeto.app.ui.minimal.MinimalSplashScreen
import com.calmeto.app.ui.minimal.MinimalUpdateItems
import com.calmeto.app.ui.minimal.MinimalUpdateNoticeItem
import com.calmeto.app.ui.minimal.ResearchConsentControl
import com.calmeto.app.ui.minimal.minimalConnectionPresentation
import com.calmeto.app.ui.qr.QrLoginOverlay
import com.calmeto.app.ui.theme.CurrentAppearance
import com.calmeto.app.ui.theme.VeilBg
import com.calmeto.app.ui.theme.VeilControl
import com.calmeto.app.ui.theme.VeilCyan
import com.calmeto.app.ui.theme.VeilMuted
import com.calmeto.app.ui.theme.VeilText
import com.calmeto.app.vpn.SatrixVpnService
import com.calmeto.app.vpn.VpnStateStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * While the activity is resumed: the coverage-map samples, and the VPN state the service publishes
 * (notification, tile, failover), which the screen would otherwise not see.
 */
internal suspend fun observeMainState(activity: MainActivity) = coroutineScope {
    // The coverage sampler runs as a child of this scope. The function therefore returns only
    // after both the sampler and the polling loop end, which happens on cancellation.
    launch { activity.observeCoverageLocation(this) }
    // Re-reads the status only when the service has published another state or reason, so a
    // message the view model shows is not replaced every two seconds.
    var published = VpnStateStore.state to VpnStateStore.reason
    // Cancelling the caller's scope ends the loop, since isActive turns false and the delay itself
    // is cancellable.
    while (isActive) {
        delay(2_000)
        val current = VpnStateStore.state to VpnStateStore.reason
        // Comparing the pair means a change in either half triggers a resync. The first sync
        // happens only after the first change, not at start.
        if (current == published) continue
        published = current
        activity.viewModel.syncVpnStatus()
    }
}

/** Every UI callback joined to its view-model call or activity action. */
private fun MainActivity.uiActions(vm: MainViewModel) = UiActions(
    onEmailChange = EmailChangeHandler(vm),
    onLoginChange = LoginHandler(vm),
    onPasswordChange = vm::updatePassword,
    onDisplayNameChange = vm::updateDisplayName,
    onCodeChange = vm::updateCode,
    onRequestEmailCode = { vm.requestEmailCode() },
    onVerifyEmail = vm::verifyEmailCode,
    onPasswordLogin = vm::passwordLogin,
    onSetBaseUrl = vm::setBaseUrl,
    onTab = TabSelectHandler(vm),
    onCheckRoutes = CheckRoutesHandler(vm),
    onSelectRoute = RouteSelectHandler(vm),
    onStartVpn = VpnStartHandler(this),
    onStopVpn = VpnStopHandler(vm),
    onSupportTextChange = SupportTextHandler(vm),
    onSendSupport = SendSupportHandler(vm),
    onRefreshSupport = { vm.loadSupportChat(true) },
    onRefresh = RefreshHandler(vm),
    onRunDeviceDiagnostics = DiagnosticsHandler(vm),
    onAutoMobileRouteChange = AutoMobileRouteHandler(vm),
    onAppearanceChange = AppearanceHandler(vm),
    onRetryTelemetry = TelemetryRetryHandler(vm),
    onCoverageLocation = { showCoverageDisclosure = true },
    onAppSearchChange = vm::updateAppSearch,
    onSplitTunnelModeChange = vm::setSplitTunnelMode,
    onToggleSplitTunnelApp = vm::toggleSplitTunnelPackage,
    onApplySplitTunnel = vm::applySplitTunnel,
    onRefreshApps = { vm.loadInstalledApps() },
    onInstallUpdate = ::installUpdate,
    onCheckUpdate = { vm.checkAppUpdate(manual = true) },
    onRenameDevice = vm::renameDevice,
    onRevokeDevice = vm::revokeDevice,
    onVpnShare = { showVpnShare = true },
    onDismissUpdate = vm::dismissOptionalUpdate,
    onDismissAdminMessage = vm::dismissAdminMessage,
    onOpenQrLogin = ::requestQrLoginScan,
    onLogout = vm::logout,
)

@Composable
internal fun MainActivity.MainContent(state: MainUiState) {
    // remember without keys builds the callback set once for this composition, so the lambdas keep
    // their identity across recompositions. It stays bound to the viewModel read at that first
    // composition.
    val actions = remember { uiActions(viewModel) }
    val minimal = CurrentAppearance == AppAppearance.Minimal
    Column(Modifier.fillMaxSize().background(VeilBg)) {
        // The branch order matters. A signed-out user sees the splash while initializing whatever
        // the look, and only afterwards the Minimal or Classic auth screen. Any signed-in user
        // gets the shell, even while initializing.
        when {
            state.user == null && state.initializing -> MinimalSplashScreen()
            state.user == null && minimal -> MinimalAuthScreen(state, actions)
            state.user == null -> ClassicAuthScreen(state, actions)
            else -> AppShell(state, actions, minimal, installerMessage)
        }
    }
    // The dialog is drawn after the Column, so it sits over whichever screen is showing for as
    // long as a Telegram review exists. Tapping outside and Отмена both cancel, and Продолжить is
    // disabled during Submitting.
    state.telegramLoginReview?.let { review ->
        AlertDialog(
            onDismissRequest = viewModel::cancelTelegramLogin,
            title = { Text("Вход через Telegram") },
            text = {
                Text(
                    when (review.stage) {
                        // orEmpty keeps a missing name or contact from printing as null.
                        TelegramLoginReviewStage.ReviewingAccount ->
                            "Войти как ${review.accountName.orEmpty()} ${review.maskedContact.orEmpty()}?"
                        TelegramLoginReviewStage.WaitingForPreviousAttempt -> "Дождитесь завершения предыдущего входа."
                        TelegramLoginReviewStage.Submitting -> "Проверяем ссылку…"
                        TelegramLoginReviewStage.AwaitingConfirmation -> "Открыта ссылка входа через Telegram. Продолжить?"
                    },
                )
            },
            confirmButton = {
                TextButton(
                    onClick = viewModel::confirmTelegramLogin,
                    enabled = review.stage != TelegramLoginReviewStage.Submitting,
                ) { Text("Продолжить") }
            },
            dismissButton = { TextButton(onClick = viewModel::cancelTelegramLogin) { Text("Отмена") } },
        )
    }
    // The state is collected with the lifecycle, so QR updates stop arriving while the activity is
    // below STARTED.
    val qrState by qrLoginViewModel.state.collectAsStateWithLifecycle()
    // The overlay is composed on every pass and uses qrState to decide what to show. Retry goes
    // through the same scan request that the profile's QR action uses.
    QrLoginOverlay(
        state = qrState,
        onPayload = qrLoginViewModel::handleScannerPayload,
        onReviewConfirmed = qrLoginViewModel::confirmReview,
        onApprove = { qrLoginViewModel.decide(true) },
        onDeny = { qrLoginViewModel.decide(false) },
        onRetry = ::requestQrLoginScan,
        onOpenCamera = ::launchQrCamera,
        onChooseImage = ::launchQrImage,
        onClose = qrLoginViewModel::close,
    )
    // Stopping the share goes straight to SatrixVpnService as an ACTION_SHARE_STOP start command,
    // not through the view model.
    if (showVpnShare) {
        RootlessShareDialog(
            onDismiss = { showVpnShare = false },
            onStart = ::requestVpnShare,
            onStop = { startService(Intent(this, SatrixVpnService::class.java).setAction(SatrixVpnService.ACTION_SHARE_STOP)) },
        )
    }
    // This dialog is raised by the coverage-location action. Dismissing it counts as declining,
    // just like the Не сейчас button.
    if (showCoverageDisclosure) {
        AlertDialog(
            onDismissRequest = ::declineCoverageLocation,
            title = { Text("Карта покрытия") },
            text = {
                Text(
                    "Приложение раз в две минуты отправляет примерное местоположение вместе с качеством сети, " +
                        "чтобы строить карту покрытия. История сайтов не собирается. Можно отключить в любой момент.",
                )
            },
            confirmButton = { TextButton(onClick = ::acceptCoverageLocation) { Text("Разрешить") } },
            dismissButton = { TextButton(onClick = ::declineCoverageLocation) { Text("Не сейчас") } },
        )
    }
}

@Composable
private fun ClassicAuthScreen(state: MainUiState, actions: UiActions) {
    val uriHandler = LocalUriHandler.current
    // The chosen sign-in mode survives recomposition but resets to email whenever this screen
    // leaves composition. It is shared with the credentials item.
    val mode = remember { mutableStateOf("email") }
    LazyColumn(
        modifier = Modifier.fillMaxSize().statusBarsPadding(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        item { BrandHeader("Вход в аккаунт", false) }
        // The update item appears only when an update is known. Each AuthScreen*Item call builds a
        // value that is then invoked with this item scope to emit its content.
        state.appUpdate?.let { update -> item { AuthScreenUpdateItem(update, state, actions)(this) } }
        item { AuthScreenGlassItem(state, uriHandler)(this) }
        item { AuthScreenCredentialsItem(state, actions, mode)(this) }
        // The password form is added only when passwordEnabled is set.
        if (state.passwordEnabled) item { MinimalAuthFormItem(state, actions) }
        item { MinimalAuthStatusItem(state) }
    }
}

@Composable
private fun AppShell(state: MainUiState, actions: UiActions, minimal: Boolean, installerMessage: String?) {
    Column(Modifier.fillMaxSize()) {
        // weight(1f) gives the list all height left over by the bottom tab bar, which keeps the
        // bar pinned at the bottom.
        LazyColumn(
            modifier = Modifier.weight(1f).statusBarsPadding(),
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            if (minimal) {
                // Fixed keys let Compose keep each item's remembered state when items before it
                // appear or disappear, for example when the update notice drops out.
                item(key = "brand") { MinimalBrandHeaderItem(state, actions).Content() }
                item(key = "admin") { MinimalAdminMessagesItem(state, actions).Content() }
                // Minimal Profile shows the same notice among its update items.
                if (state.tab != MainTab.Profile) item(key = "update") { MinimalUpdateNoticeItem(state, actions).Content() }
            } else {
                item(key = "brand") { AppShellBrandHeaderItem(state)(this) }
                item(key = "admin") { AppShellAdminItem(state, actions)(this) }
                // In Classic, the update card follows appUpdate on every tab, Profile included.
                state.appUpdate?.let { update -> item(key = "update") { AppShellUpdateItem(update, state, actions)(this) } }
            }
            // The installer's own note sits with the update card.
            installerMessage?.let { item(key = "installer") { Text(it, color = VeilMuted, fontSize = 13.sp) } }
            // The view model's status text appears above the tab content, and its test tag lets UI
            // tests read it.
            state.message?.let { item(key = "status") { Text(it, color = VeilMuted, fontSize = 13.sp, modifier = Modifier.testTag("status_message")) } }
            // The when covers every MainTab, so a new tab will not compile until it gets content
            // here and a title below.
            when (state.tab) {
                MainTab.Home -> homeItems(state, actions)
                MainTab.Servers -> serverItems(state, actions)
                MainTab.Apps -> appItems(state, actions)
                MainTab.Support -> supportItems(state, actions)
                MainTab.Profile -> profileItems(state, actions, minimal)
            }
        }
        Row(Modifier.fillMaxWidth().background(VeilControl).navigationBarsPadding()) {
            // Each tab gets one equal-width button, in entry order. Taps go through onTab, and the
            // tab_<name> tag identifies each button for tests.
            MainTab.entries.forEach { tab ->
                TextButton(
                    onClick = { actions.onTab(tab) },
                    modifier = Modifier.weight(1f).testTag("tab_${tab.name}"),
                    contentPadding = PaddingValues(horizontal = 2.dp),
                ) {
                    // The current tab is highlighted in cyan, and maxLines keeps each 11sp label
                    // on a single line.
                    Text(tab.title(), color = if (tab == state.tab) VeilCyan else VeilMuted, fontSize = 11.sp, maxLines = 1)
                }
            }
        }
    }
}

private fun MainTab.title() = when (this) {
    MainTab.Home -> "Главная"
    MainTab.Servers -> "Серверы"
    MainTab.Apps -> "Приложения"
    MainTab.Support -> "Поддержка"
    MainTab.Profile -> "Профиль"
}

private fun LazyListScope.homeItems(state: MainUiState, actions: UiActions) = item(key = "home") {
    // == true turns a missing update into not mandatory, so only a known mandatory update changes
    // the presentation.
    val presentation = minimalConnectionPresentation(state.status, state.appUpdate?.mandatory == true)
    GlassPanel {
        Text(presentation.badge, color = VeilCyan, fontSize = 12.sp, letterSpacing = 1.4.sp)
        Text(presentation.headline, color = VeilText, fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
        Text(presentation.caption, color = VeilMuted)
        Text(state.selectedRoute?.publicName() ?: "Маршрут не выбран", color = VeilText, modifier = Modifier.testTag("selected_route"))
        PrimaryButton(
            presentation.actionLabel,
            Icons.Outlined.PowerSettingsNew,
            when (presentation.action) {
                MinimalConnectionAction.Start -> actions.onStartVpn
                MinimalConnectionAction.Stop -> actions.onStopVpn
                MinimalConnectionAction.Disabled -> ({})
            },
            enabled = presentation.action != MinimalConnectionAction.Disabled,
            color = VeilCyan,
        )
        Text(presentation.actionHint, color = VeilMuted, fontSize = 13.sp)
    }
}

private fun LazyListScope.serverItems(state: MainUiState, actions: UiActions) {
    // While probes run, the button is disabled and relabelled, so a second probe round cannot
    // start from here.
    item(key = "check_routes") {
        PrimaryButton(
            if (state.probingRoutes) "Проверяем…" else "Проверить маршруты",
            Icons.Outlined.Refresh,
            actions.onCheckRoutes,
            enabled = !state.probingRoutes,
            color = VeilCyan,
        )
    }
    // Route ids serve as LazyColumn keys, so they must be unique within state.routes; Compose
    // rejects duplicate keys.
    items(state.routes, key = { it.id }) { route ->
        val probe = state.probeResults.firstOrNull { it.route.id == route.id }
        Column(
            Modifier.fillMaxWidth()
                .background(VeilControl)
                .clickable(onClick = ServerRouteTapAction(actions, route))
                .padding(14.dp)
                .testTag("route_${route.id}"),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(route.publicName(), color = VeilText, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                if (route.id == state.selectedRoute?.id) Text("выбран", color = VeilCyan, fontSize = 12.sp)
            }
            when {
                route.id in state.unavailableRouteIds -> Text("недоступен", color = VeilMuted, fontSize = 12.sp)
                probe != null -> Text(if (probe.reachable) "${probe.latencyMs ?: "?"} мс" else "не отвечает", color = VeilMuted, fontSize = 12.sp)
            }
            if (route.profileLink.startsWith("awg31://")) AwgExperimentalNote()
        }
    }
    item(key = "servers_panel") {
        val uriHandler = LocalUriHandler.current
        GlassPanel { ServerItemsPanelContent(state.account, state, uriHandler) }
    }
}

private fun LazyListScope.appItems(state: MainUiState, actions: UiActions) {
    item(key = "split_mode") {
        Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp)) {
            SplitTunnelMode.entries.forEach { mode ->
                TextButton(onClick = { actions.onSplitTunnelModeChange(mode) }, modifier = Modifier.weight(1f)) {
                    Text(
                        when (mode) {
                            SplitTunnelMode.All -> "Все"
                            SplitTunnelMode.IncludeSelected -> "Только выбранные"
                            SplitTunnelMode.ExcludeSelected -> "Кроме выбранных"
                        },
                        color = if (mode == state.splitTunnelMode) VeilCyan else VeilMuted,
                        fontSize = 12.sp,
                    )
                }
            }
        }
    }
    item(key = "app_selection") {
        // The panel receives the count of selected packages alongside the full state and the
        // actions.
        val panel = AppItemsSelectionPanel(state, actions, state.splitTunnelPackages.size)
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) { with(panel) { Content() } }
    }
    // The query is trimmed and matched case-insensitively against the label or the package name.
    // For example, " map " matches an app labelled Maps, and an empty query keeps every installed
    // app.
    val query = state.appSearch.trim()
    val apps = state.installedApps.filter { query.isEmpty() || it.label.contains(query, true) || it.packageName.contains(query, true) }
    // Package names key the rows, so each installed app must appear only once.
    items(apps, key = { it.packageName }) { app ->
        Row(
            Modifier.fillMaxWidth().clickable(onClick = ToggleSplitTunnelAppAction(actions, app)).testTag("app_${app.packageName}"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The checkbox ignores the Boolean it is given and runs the same toggle as a row tap,
            // so both paths flip membership the same way.
            Checkbox(app.packageName in state.splitTunnelPackages, { ToggleSplitTunnelAppAction(actions, app)() })
            Column(Modifier.weight(1f)) {
                Text(app.label, color = VeilText)
                Text(app.packageName, color = VeilMuted, fontSize = 11.sp)
            }
        }
    }
}

private fun LazyListScope.supportItems(state: MainUiState, actions: UiActions) {
    item(key = "support_title") { Text("Поддержка", color = VeilText, fontSize = 20.sp, fontWeight = FontWeight.SemiBold) }
    // Messages whose senderKind is user align to the end and all others to the start; rows are
    // keyed by message id.
    items(state.supportMessages, key = { it.id }) { message ->
        Column(
            Modifier.fillMaxWidth().background(VeilControl).padding(12.dp),
            horizontalAlignment = if (message.senderKind == "user") Alignment.End else Alignment.Start,
        ) {
            // Falls back to the raw sender kind when no sender name is set.
            Text(message.senderName ?: message.senderKind, color = VeilMuted, fontSize = 11.sp)
            Text(message.body, color = VeilText)
        }
    }
    item(key = "support_form") {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlinedTextField(
                value = state.supportText,
                onValueChange = actions.onSupportTextChange,
                modifier = Modifier.fillMaxWidth().testTag("support_text"),
                label = { Text("Сообщение") },
                colors = textFieldColors(),
            )
            // Sending is enabled only while no support request is loading and the text has
            // non-whitespace content.
            PrimaryButton("Отправить", Icons.Outlined.Send, actions.onSendSupport, !state.supportLoading && state.supportText.isNotBlank(), VeilCyan)
            TextButton(onClick = actions.onRefreshSupport) { Text("Обновить переписку") }
        }
    }
}

private fun LazyListScope.profileItems(state: MainUiState, actions: UiActions, minimal: Boolean) {
    // Minimal and Classic show different profile and device blocks. The panel, passport and
    // research-consent sections below are common to both.
    if (minimal) {
        item(key = "profile_values") { Column { MinimalProfileKeyValues(state, state.account).Content() } }
        // In Minimal, the QR approval entry is added only when qrApprovalEnabled is true.
        if (state.qrApprovalEnabled) item(key = "qr_login") { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { MinimalQrLoginItem(state, actions).Content() } }
        item(key = "appearance") { MinimalAppearanceSelectorItem(state, actions).Content() }
        item(key = "profile_update") { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { MinimalUpdateItems(state, actions).Content() } }
        item(key = "devices") { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { MinimalDevicesItems(state.account, actions).Content() } }
    } else {
        item(key = "profile_details") { GlassPanel { with(ProfileDetailsPanel(state, state.account, actions)) { Content() } } }
        item(key = "devices") { GlassPanel { ProfileDevicesSection(state, actions, state.account) } }
    }
    item(key = "profile_panel") { GlassPanel { ProfilePanelContent(state, actions) } }
    item(key = "passport") { GlassPanel { ProfilePassportSection(state, actions) } }
    item(key = "research_consent") { GlassPanel { ResearchConsentControl() } }
    // Only the Minimal profile adds a logout button to this list.
    if (minimal) item(key = "logout") { PrimaryButton("Выйти из аккаунта", Icons.Outlined.CheckCircle, actions.onLogout) }
}
