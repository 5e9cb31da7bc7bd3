/*
 * Compose building blocks for the Classic look, plus small functions that turn status values into
 * Russian display text. PrimaryButton and GlassPanel are the base pieces: the device, update and
 * admin-message cards are built from them. The cards pass each user action straight to the lambdas
 * they receive and keep no state of their own. The plain functions at the end map connection
 * status, network kind, timestamps and split-tunnel mode to strings.
 */
package com.calmeto.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calmeto.app.data.AppAppearance
import com.calmeto.app.data.AppUpdateInfo
import com.calmeto.app.data.ClientDeviceSummary
import com.calmeto.app.data.MobileAdminMessage
import com.calmeto.app.data.SplitTunnelMode
import com.calmeto.app.ui.AdminMessageActions
import com.calmeto.app.ui.DeviceNameEditor
import com.calmeto.app.ui.DeviceSessionAction
import com.calmeto.app.ui.UpdateDownloadActions
import com.calmeto.app.ui.theme.VeilBorder
import com.calmeto.app.ui.theme.VeilControl
import com.calmeto.app.ui.theme.VeilCyan
import com.calmeto.app.ui.theme.VeilMuted
import com.calmeto.app.ui.theme.VeilPrimary
import com.calmeto.app.ui.theme.VeilSurface
import com.calmeto.app.ui.theme.VeilText
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// The Classic appearance's shared pieces.

@Composable
fun PrimaryButton(
    text: String,
    icon: ImageVector,
    onClick: () -> Unit,
    enabled: Boolean = true,
    color: Color = VeilPrimary,
) {
    // The button fills the row width at a fixed 54dp height. The container color comes from the
    // caller and the content color is fixed. When enabled is false, Button applies Material's
    // disabled colors instead.
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.fillMaxWidth().height(54.dp),
        shape = RoundedCornerShape(20.dp),
        colors = ButtonDefaults.buttonColors(containerColor = color, contentColor = Color(0xFF04111D)),
    ) {
        // The icon has no content description, so screen readers announce only the text.
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text(text, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun GlassPanel(content: @Composable ColumnScope.() -> Unit) {
    // The fill and the 1dp border use the same 28dp shape, so their corners line up. The caller's
    // children then get 20dp padding and 14dp between each.
    Column(
        modifier = Modifier.fillMaxWidth()
            .background(VeilSurface, RoundedCornerShape(28.dp))
            .border(1.dp, VeilBorder, RoundedCornerShape(28.dp))
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        content = content,
    )
}

/**
 * This has to be composable because OutlinedTextFieldDefaults.colors reads the current Material
 * theme. Only the listed text, border, label and cursor colors are overridden; all others keep the
 * theme defaults.
 */
@Composable
fun textFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = VeilText,
    unfocusedTextColor = VeilText,
    focusedBorderColor = VeilCyan,
    unfocusedBorderColor = VeilBorder,
    focusedLabelColor = VeilCyan,
    unfocusedLabelColor = VeilMuted,
    cursorColor = VeilCyan,
)

@Composable
fun ProfileRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
        Text(label, color = VeilMuted, fontSize = 14.sp)
        Text(value, color = VeilText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun SettingSwitchRow(title: String, subtitle: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(12.dp), Alignment.CenterVertically) {
        // weight(1f) gives the text column all the width the Switch does not need. Long subtitles
        // therefore wrap instead of pushing the Switch off screen.
        Column(Modifier.weight(1f), Arrangement.spacedBy(3.dp)) {
            Text(title, color = VeilText, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = VeilMuted, fontSize = 13.sp, lineHeight = 18.sp)
        }
        Switch(checked, onCheckedChange)
    }
}

@Composable
fun AppearanceSelector(selected: AppAppearance, onSelect: (AppAppearance) -> Unit) {
    Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(10.dp)) {
        // Each AppAppearance entry gets one equal-width button, and the entry equal to selected
        // gets the cyan fill, text and border.
        AppAppearance.entries.forEach { appearance ->
            val active = appearance == selected
            // Tapping any button, including the active one, calls onSelect, and the caller decides
            // whether anything changes. Every entry other than Minimal is labelled Классика.
            OutlinedButton(
                onClick = { onSelect(appearance) },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(18.dp),
                colors = ButtonDefaults.outlinedButtonColors(
                    containerColor = if (active) VeilCyan.copy(alpha = 0.16f) else VeilControl,
                    contentColor = if (active) VeilText else VeilMuted,
                ),
                border = BorderStroke(1.dp, if (active) VeilCyan else VeilBorder),
            ) { Text(if (appearance == AppAppearance.Minimal) "Минимал" else "Классика", fontWeight = FontWeight.SemiBold) }
        }
    }
}

@Composable
fun AccountDeviceRow(
    summary: ClientDeviceSummary,
    currentDevice: ClientDeviceSummary?,
    onRename: suspend (String, String) -> Unit,
    onRevoke: suspend (String) -> Unit,
) {
    Column(
        Modifier.fillMaxWidth().background(VeilControl, RoundedCornerShape(18.dp)).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Without a saved name, the title falls back to the platform plus the last four key
        // characters. For example, platform Android with key ab12cd34 gives Android · cd34, and a
        // key shorter than four characters is shown whole. The current device gets an extra
        // suffix.
        Text(
            (summary.name ?: "${summary.platform} · ${summary.key.takeLast(4)}") + if (summary.isCurrent) " · это устройство" else "",
            color = VeilText,
            fontWeight = FontWeight.SemiBold,
        )
        Text("Активных сеансов: ${summary.activeSessionCount}", color = VeilMuted, fontSize = 13.sp)
        // Renaming and revoking sessions are delegated to DeviceNameEditor and
        // DeviceSessionAction, which receive the suspend callbacks passed in here.
        DeviceNameEditor(summary, onRename)
        DeviceSessionAction(summary, currentDevice, onRevoke)
    }
}

@Composable
fun UpdateAvailableCard(
    update: AppUpdateInfo,
    busy: Boolean,
    download: UpdateDownloadUiState?,
    onInstall: () -> Unit,
    onLater: () -> Unit,
) {
    // Nothing is drawn when the update carries no release details.
    val release = update.release ?: return
    GlassPanel {
        Text("Доступно обновление ${release.versionName}", color = VeilText, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        release.changelog.forEach { Text("• $it", color = VeilMuted, fontSize = 13.sp) }
        // A progress bar appears only while a download state exists. It is determinate when
        // progressFraction is known and indeterminate otherwise.
        download?.let { progress ->
            val fraction = progress.progressFraction
            if (fraction != null) LinearProgressIndicator(progress = { fraction }, modifier = Modifier.fillMaxWidth())
            else LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        // While busy, the button is disabled and shows the downloading label, so it cannot call
        // onInstall a second time.
        PrimaryButton(if (busy) "Скачиваем…" else "Установить", Icons.Outlined.Download, onInstall, !busy, VeilCyan)
        // A mandatory update cannot be put off.
        if (!update.mandatory) TextButton(onClick = onLater, enabled = !busy) { Text("Позже") }
        UpdateDownloadActions()
    }
}

@Composable
fun AdminMessageStack(messages: List<MobileAdminMessage>, onDismiss: (Long) -> Unit, onAction: () -> Unit) {
    messages.forEach { message ->
        GlassPanel {
            Text(message.title, color = VeilText, fontWeight = FontWeight.SemiBold)
            Text(message.body, color = VeilMuted, fontSize = 13.sp, lineHeight = 18.sp)
            // Only messages whose kind is exactly app_update get the update-check button. onAction
            // receives no message, so every such button triggers the same action.
            if (message.kind == "app_update") TextButton(onClick = onAction) { Text("Проверить обновление") }
            AdminMessageActions(message, onDismiss)
        }
    }
}

@Composable
fun BrandHeader(subtitle: String, compact: Boolean) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // compact shrinks only the brand title, from 28sp to 20sp; the subtitle stays at 14sp.
        Text("CALMETO", color = VeilText, fontSize = if (compact) 20.sp else 28.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
        Text(subtitle, color = VeilMuted, fontSize = 14.sp)
    }
}

/**
 * Connected names the selected route, or shows generic text when none is set. Disconnected greets
 * the user by display name when one is known.
 */
fun MainUiState.headerSubtitle(): String = when (status) {
    ConnectionStatus.Connected -> "Защищено · ${selectedRoute?.publicName() ?: "маршрут выбран"}"
    ConnectionStatus.Checking -> "Подключаем…"
    ConnectionStatus.Paused -> "VPN на паузе"
    ConnectionStatus.CoreMissing -> "VPN-ядро недоступно"
    ConnectionStatus.Disconnected -> user?.displayName?.let { "Здравствуйте, $it" } ?: "VPN выключен"
}

fun label(kind: NetworkKind): String = when (kind) {
    NetworkKind.Wifi -> "Wi‑Fi"
    NetworkKind.Mobile -> "Мобильная сеть"
    NetworkKind.Other -> "Другая сеть"
    NetworkKind.Unknown -> "Нет данных"
}

/** 12345 kopecks read "123,45 ₽". */
fun formatKopecks(kopecks: Long): String = "%d,%02d ₽".format(kopecks / 100, Math.abs(kopecks % 100))

/**
 * A timestamp of zero or less means nothing has been delivered yet. Otherwise the time is
 * formatted in the default time zone, so 9 March 14:05 local time prints 09.03 14:05.
 */
fun telemetryDeliveryLabel(lastDeliveredAtMs: Long): String =
    if (lastDeliveredAtMs <= 0L) "ещё не было" else SimpleDateFormat("dd.MM HH:mm", Locale.ROOT).format(Date(lastDeliveredAtMs))

/**
 * Only the two selective modes look at the count. With zero apps marked they ask the user to mark
 * some; otherwise they describe the active rule.
 */
fun selectionHint(mode: SplitTunnelMode, selectedCount: Int): String = when (mode) {
    SplitTunnelMode.All -> "Через VPN идут все приложения."
    SplitTunnelMode.IncludeSelected ->
        if (selectedCount == 0) "Отметьте приложения, которые пойдут через VPN." else "Через VPN идут только отмеченные приложения."
    SplitTunnelMode.ExcludeSelected ->
        if (selectedCount == 0) "Отметьте приложения, которые пойдут в обход VPN." else "Отмеченные приложения идут в обход VPN."
}
