/*
 * Compose building blocks for the Minimal look, drawn with the Veil theme colours and the 2 dp
 * MinimalShape. Small leaves (glyph, button, card, key-value row) are combined by larger pieces:
 * device rows, admin messages, appearance selector, brand header, status line and update notice.
 * Those read MainUiState or model objects and pass taps back only through the callbacks they are
 * given. None of the functions shown calls remember itself, so the screen changes when it
 * recomposes with new arguments.
 */
package com.calmeto.app.ui.minimal

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.HeadsetMic
import androidx.compose.material.icons.outlined.HealthAndSafety
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.NetworkCheck
import androidx.compose.material.icons.outlined.PowerSettingsNew
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Security
import androidx.compose.material.icons.outlined.Send
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calmeto.app.MainUiState
import com.calmeto.app.UiActions
import com.calmeto.app.data.AppAppearance
import com.calmeto.app.data.ClientDeviceSummary
import com.calmeto.app.data.MobileAdminMessage
import com.calmeto.app.headerSubtitle
import com.calmeto.app.ui.AdminMessageActions
import com.calmeto.app.ui.DeviceNameEditor
import com.calmeto.app.ui.DeviceSessionAction
import com.calmeto.app.ui.UpdateDownloadActions
import com.calmeto.app.ui.theme.VeilBorder
import com.calmeto.app.ui.theme.VeilBorderStrong
import com.calmeto.app.ui.theme.VeilControl
import com.calmeto.app.ui.theme.VeilMuted
import com.calmeto.app.ui.theme.VeilPrimary
import com.calmeto.app.ui.theme.VeilSoft
import com.calmeto.app.ui.theme.VeilSurface
import com.calmeto.app.ui.theme.VeilText

// The Minimal appearance's shared pieces: square-cornered, outlined, upper-case labels.

val MinimalShape: Shape = RoundedCornerShape(2.dp)

/**
 * Russian field labels held as compile-time constants, which are inlined at each use site.
 */
internal object MinimalStrings {
    const val LOGIN_OR_EMAIL = "Логин или email"
    const val PASSWORD = "Пароль"
}

/**
 * Unfocused fields use VeilBorder and a VeilSoft label; focus switches both to VeilBorderStrong.
 * Text stays VeilText in both states and the cursor takes VeilPrimary; colours not listed keep the
 * Material defaults.
 */
@Composable
fun minimalTextFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = VeilText,
    unfocusedTextColor = VeilText,
    focusedBorderColor = VeilBorderStrong,
    unfocusedBorderColor = VeilBorder,
    focusedLabelColor = VeilBorderStrong,
    unfocusedLabelColor = VeilSoft,
    cursorColor = VeilPrimary,
)

/**
 * Maps each MinimalGlyphType to a Material outlined icon and draws it as a square of the given
 * size.
 */
@Composable
internal fun MinimalGlyph(type: MinimalGlyphType, color: Color, size: Dp) {
    // Having no else branch, this when must cover every MinimalGlyphType, so a new type fails to
    // compile until it is given an icon here; Telegram borrows Send and Veil borrows Security.
    val icon = when (type) {
        MinimalGlyphType.Veil -> Icons.Outlined.Security
        MinimalGlyphType.Home -> Icons.Outlined.Home
        MinimalGlyphType.Server -> Icons.Outlined.Public
        MinimalGlyphType.Apps -> Icons.Outlined.Apps
        MinimalGlyphType.Support -> Icons.Outlined.HeadsetMic
        MinimalGlyphType.Account -> Icons.Outlined.AccountCircle
        MinimalGlyphType.Power -> Icons.Outlined.PowerSettingsNew
        MinimalGlyphType.Refresh -> Icons.Outlined.Refresh
        MinimalGlyphType.Network -> Icons.Outlined.NetworkCheck
        MinimalGlyphType.Search -> Icons.Outlined.Search
        MinimalGlyphType.Check -> Icons.Outlined.Check
        MinimalGlyphType.Close -> Icons.Outlined.Close
        MinimalGlyphType.Qr -> Icons.Outlined.QrCodeScanner
        MinimalGlyphType.Diagnostics -> Icons.Outlined.HealthAndSafety
        MinimalGlyphType.Download -> Icons.Outlined.Download
        MinimalGlyphType.Telegram -> Icons.Outlined.Send
    }
    // contentDescription is null, so screen readers skip the glyph and any meaning must come from
    // nearby text.
    Icon(icon, contentDescription = null, tint = color, modifier = Modifier.size(size))
}

/**
 * A full-width, 50 dp tall button with a glyph before its label. Primary fills it with VeilPrimary
 * and white content; otherwise it sits on VeilControl with VeilText and a VeilBorder outline.
 */
@Composable
internal fun MinimalButton(
    text: String,
    glyph: MinimalGlyphType,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    primary: Boolean = true,
) {
    // The caller's modifier is applied first, so a size it sets bounds the space that fillMaxWidth
    // then fills.
    OutlinedButton(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier.fillMaxWidth().height(50.dp),
        shape = MinimalShape,
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = if (primary) VeilPrimary else VeilControl,
            contentColor = if (primary) Color.White else VeilText,
        ),
        border = BorderStroke(1.dp, if (primary) VeilPrimary else VeilBorder),
    ) {
        // The glyph tint repeats the content colour choice because MinimalGlyph takes an explicit
        // colour instead of reading the button's content colour.
        MinimalGlyph(glyph, if (primary) Color.White else VeilText, 16.dp)
        Spacer(Modifier.width(10.dp))
        Text(text, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.1.sp)
    }
}

/**
 * Private panel that stacks its content with 10 dp gaps on a VeilSurface fill inside a 1 dp
 * VeilBorder outline.
 */
@Composable
private fun MinimalCard(content: @Composable () -> Unit) {
    // background and border come before padding, so the fill and outline cover the whole card and
    // only the content is inset by 16 dp.
    Column(
        Modifier.fillMaxWidth().background(VeilSurface, MinimalShape).border(1.dp, VeilBorder, MinimalShape).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) { content() }
}

/**
 * The label sits on the left and the value on the right, pushed apart by SpaceBetween across the
 * full width.
 */
@Composable
internal fun MinimalKeyValue(key: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), Arrangement.SpaceBetween, Alignment.CenterVertically) {
        // Kotlin's uppercase() is locale-independent, so the key is upper-cased the same way
        // whatever the device language.
        Text(key.uppercase(), color = VeilSoft, fontSize = 10.sp, letterSpacing = 1.2.sp)
        Text(value, color = VeilText, fontSize = 14.sp)
    }
}

/**
 * One card per device: a name, a status line, then the rename editor and session action, which
 * receive the callbacks unchanged.
 */
@Composable
internal fun MinimalDeviceRow(
    device: ClientDeviceSummary,
    onRename: suspend (String, String) -> Unit,
    currentDevice: ClientDeviceSummary?,
    onRevoke: suspend (String) -> Unit,
) {
    MinimalCard {
        // An unnamed device falls back to its platform and the last four characters of its key.
        // For example, android with key abc12345 gives android · 2345; takeLast returns the whole
        // key when it is shorter than four.
        Text(device.name ?: "${device.platform} · ${device.key.takeLast(4)}", color = VeilText, fontSize = 14.sp)
        // The current device gets the ЭТО УСТРОЙСТВО prefix, giving ЭТО УСТРОЙСТВО · СЕАНСОВ: 2,
        // while any other device shows just СЕАНСОВ: 2.
        Text(
            (if (device.isCurrent) "ЭТО УСТРОЙСТВО · " else "") + "СЕАНСОВ: ${device.activeSessionCount}",
            color = VeilSoft,
            fontSize = 10.sp,
            letterSpacing = 1.1.sp,
        )
        DeviceNameEditor(device, onRename)
        DeviceSessionAction(device, currentDevice, onRevoke)
    }
}

/**
 * Draws one card per message, in list order, straight into the caller's layout with no container
 * of its own; an empty list draws nothing.
 */
@Composable
internal fun MinimalAdminMessages(
    messages: List<MobileAdminMessage>,
    onDismissMessage: (Long) -> Unit,
    onOpenUpdates: () -> Unit,
) {
    messages.forEach { message ->
        MinimalCard {
            Text(message.title, color = VeilText, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            Text(message.body, color = VeilMuted, fontSize = 13.sp, lineHeight = 19.sp)
            // Only messages of kind app_update get the button leading to updates; every message
            // still gets the shared actions below.
            if (message.kind == "app_update") TextButton(onClick = onOpenUpdates) { Text("ОБНОВЛЕНИЯ") }
            AdminMessageActions(message, onDismissMessage)
        }
    }
}

/**
 * One equal-width button per AppAppearance entry; the selected one is primary and shows a check.
 */
@Composable
internal fun MinimalAppearanceSelector(selected: AppAppearance, onSelected: (AppAppearance) -> Unit) {
    Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp)) {
        // Labels compare against Minimal only, so every other entry reads КЛАССИКА.
        AppAppearance.entries.forEach { appearance ->
            Box(Modifier.weight(1f)) {
                MinimalButton(
                    if (appearance == AppAppearance.Minimal) "МИНИМАЛ" else "КЛАССИКА",
                    if (appearance == selected) MinimalGlyphType.Check else MinimalGlyphType.Veil,
                    { onSelected(appearance) },
                    primary = appearance == selected,
                )
            }
        }
    }
}

/**
 * App mark, then the title with the state's subtitle, then a refresh button.
 */
@Composable
internal fun MinimalBrandHeader(state: MainUiState, actions: UiActions) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(36.dp).background(VeilPrimary), contentAlignment = Alignment.Center) {
            MinimalGlyph(MinimalGlyphType.Veil, Color.White, 22.dp)
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the title column the space left after the mark and the button, pushing
        // refresh to the right end.
        Column(Modifier.weight(1f)) {
            Text("SATRIX VEIL", color = VeilText, fontSize = 16.sp, fontWeight = FontWeight.Medium, letterSpacing = 2.4.sp)
            Text(state.headerSubtitle(), color = VeilSoft, fontSize = 11.sp)
        }
        // Refresh is disabled while state.loading is true, so it cannot be tapped again until
        // loading ends.
        TextButton(onClick = actions.onRefresh, enabled = !state.loading) { MinimalGlyph(MinimalGlyphType.Refresh, VeilMuted, 18.dp) }
    }
}

/**
 * Shows a 2 dp progress bar while loading and the state's message when one is set; both, either or
 * neither can appear.
 */
@Composable
internal fun MinimalStatusMessage(state: MainUiState) {
    if (state.loading) LinearProgressIndicator(Modifier.fillMaxWidth().height(2.dp), color = VeilPrimary, trackColor = VeilBorder)
    state.message?.let { Text(it, color = VeilMuted, fontSize = 13.sp, lineHeight = 19.sp) }
}

@Composable
internal fun MinimalUpdateNotice(state: MainUiState, onInstallUpdate: () -> Unit, onDismissUpdate: () -> Unit) {
    // Nothing is drawn unless both an app update and its release are present.
    val update = state.appUpdate ?: return
    val release = update.release ?: return
    MinimalCard {
        Text("ОБНОВЛЕНИЕ ${release.versionName}", color = VeilText, fontSize = 12.sp, letterSpacing = 1.3.sp)
        // The determinate bar appears only while the download reports a progress fraction; the
        // lambda form reads the value when it draws.
        state.updateDownload?.progressFraction?.let { fraction ->
            LinearProgressIndicator(progress = { fraction }, modifier = Modifier.fillMaxWidth())
        }
        // While updateBusy is set, the install button reads СКАЧИВАЕМ… and is disabled, as is the
        // later button.
        MinimalButton(if (state.updateBusy) "СКАЧИВАЕМ…" else "УСТАНОВИТЬ", MinimalGlyphType.Download, onInstallUpdate, enabled = !state.updateBusy)
        // A mandatory update cannot be put off.
        if (!update.mandatory) MinimalButton("ПОЗЖЕ", MinimalGlyphType.Close, onDismissUpdate, enabled = !state.updateBusy, primary = false)
        UpdateDownloadActions()
    }
}
