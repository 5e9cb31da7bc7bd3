/*
 * Builds the settings panel inside a Column supplied by the caller. Every value shown comes from
 * MainUiState, and each control hands user input to a callback in UiActions. This function keeps
 * no state of its own, so the panel changes only when a new state is passed in. The telemetry
 * status line and the retry button both read the same delivery fields, so they stay in step.
 */
package com.calmeto.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.HealthAndSafety
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calmeto.app.ui.theme.VeilControl
import com.calmeto.app.ui.theme.VeilCyan
import com.calmeto.app.ui.theme.VeilMint
import com.calmeto.app.ui.theme.VeilMuted
import com.calmeto.app.ui.theme.VeilText

/**
 * Declared on ColumnScope so it can only be called inside a Column, and its children stack
 * vertically in that Column.
 */
@Composable
internal fun ColumnScope.ProfilePanelContent(state: MainUiState, actions: UiActions) {
    Text(
        "Настройки",
        color = VeilText,
        fontSize = 20.sp,
        fontWeight = FontWeight.SemiBold
    )
    // The current appearance goes in and changes go out through the action, so the selection shown
    // always follows the state.
    AppearanceSelector(state.appearance, actions.onAppearanceChange)
    // The switch shows state.autoMobileRouteEnabled and reports toggles to the action; the value
    // does not change here until the state is updated.
    SettingSwitchRow(
        "Авто",
        "На мобильной сети приложение будет выбирать резервный маршрут.",
        state.autoMobileRouteEnabled,
        actions.onAutoMobileRouteChange
    )
    // Diagnostics notice: always on, cannot be disabled
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(VeilControl, RoundedCornerShape(18.dp))
            .border(1.dp, VeilMint.copy(alpha = 0.32f), RoundedCornerShape(18.dp))
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon is decorative, so a null contentDescription keeps accessibility services from
        // reading it.
        Icon(Icons.Outlined.HealthAndSafety, contentDescription = null, tint = VeilMint)
        // weight(1f) gives the text column all the row width the icon leaves, so long notice text
        // wraps instead of pushing the icon away.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp)
        ) {
            Text(
                "Диагностика активна",
                color = VeilText,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                "Технические события без истории сайтов, DNS-запросов и содержимого трафика. Отключение недоступно.",
                color = VeilMuted,
                fontSize = 13.sp,
                lineHeight = 18.sp
            )
        }
    }
    // Joins the queue size and the formatted time of the last delivery into one muted status line.
    Text(
        "Очередь: " + state.telemetryQueueSize + " · Последняя отправка: " + telemetryDeliveryLabel(state.telemetryLastDeliveredAtMs),
        color = VeilMuted,
        fontSize = 13.sp,
        lineHeight = 18.sp
    )
    // The label and the enabled flag both come from telemetryDeliveryBusy, so the button is
    // disabled and shows progress text while a send is running.
    PrimaryButton(
        if (state.telemetryDeliveryBusy) "Отправляем…" else "Повторить отправку",
        Icons.Outlined.Refresh,
        actions.onRetryTelemetry,
        !state.telemetryDeliveryBusy,
        VeilCyan
    )
    // The color is passed by name, so the fourth parameter keeps PrimaryButton's default.
    PrimaryButton(
        "Местоположение для карты покрытия",
        Icons.Outlined.Public,
        actions.onCoverageLocation,
        color = VeilCyan
    )
    PrimaryButton(
        "Раздать VPN по Wi-Fi",
        Icons.Outlined.Public,
        actions.onVpnShare,
        color = VeilCyan
    )
}
