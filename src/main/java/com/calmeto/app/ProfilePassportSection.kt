/*
 * Renders the device-diagnostics part of a profile column: a heading, a description of what is
 * checked, a button that starts the check through onRunDeviceDiagnostics, and the latest network
 * report once one exists. The button is disabled and relabelled while deviceDiagnosticsBusy is
 * true, which blocks a second run.
 */
package com.calmeto.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.HealthAndSafety
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.calmeto.app.ui.theme.VeilMint as veilMint
import com.calmeto.app.ui.theme.VeilMuted as veilMuted
import com.calmeto.app.ui.theme.VeilRed as veilRed
import com.calmeto.app.ui.theme.VeilText as veilText

@Composable
fun ColumnScope.ProfilePassportSection(
    state: MainUiState,
    actions: UiActions
) {
    Text("Паспорт устройства", color = veilText, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
    Text(
        "Проверяет Wi‑Fi, IPv4/IPv6, частный DNS, MTU, системное время и конфликт других VPN. История сайтов не собирается.",
        color = veilMuted,
        fontSize = 14.sp
    )
    PrimaryButton(
        if (state.deviceDiagnosticsBusy) "Проверяем…" else "Проверить устройство",
        Icons.Outlined.HealthAndSafety,
        actions.onRunDeviceDiagnostics,
        enabled = !state.deviceDiagnosticsBusy,
        color = veilMint
    )
    // Nothing below the button is drawn until a report exists; the summary is mint when healthy
    // and red otherwise.
    state.deviceNetworkReport?.let { report ->
        Text(report.summary, color = if (report.healthy) veilMint else veilRed, fontWeight = FontWeight.SemiBold)
        report.findings.forEach { finding -> Text("• $finding", color = veilMuted, fontSize = 13.sp, lineHeight = 18.sp) }
        // The import hint shows only when there are no findings; otherwise each finding is listed
        // as a bullet line above.
        if (report.findings.isEmpty()) {
            Text(
                "Если HAPP всё равно не передаёт трафик, обновите его core и переимпортируйте подписку.",
                color = veilMuted,
                fontSize = 13.sp
            )
        }
    }
}
