/*
 * Shows a switch that stores research consent in AppSettings as version 1 (on) or 0 (off), routes
 * every turn-on through a confirmation dialog, and calls NetworkResearchScheduler after each
 * stored change.
 */
package com.calmeto.app.ui.minimal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import com.calmeto.app.data.AppSettings
import com.calmeto.app.diagnostics.NetworkResearchScheduler
import com.calmeto.app.ui.theme.VeilMuted
import com.calmeto.app.ui.theme.VeilText

@Composable
fun ResearchConsentControl() {
    val context = LocalContext.current
    // Created once per composition with the current context, so both handlers write through the
    // same instance.
    val settings = remember { AppSettings(context) }
    // Only a stored value of exactly 1 counts as on, so 0 or 2 both start the switch off.
    var enabled by remember { mutableStateOf(settings.researchConsentVersion == 1) }
    // Whether the dialog is shown; this flag is never saved.
    var disclosure by remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
        Column(Modifier.weight(1f), Arrangement.Top, Alignment.Start) {
            Text("Исследование доступности VPN", color = VeilText, fontSize = 14.sp)
            Text("Добровольные короткие проверки. Можно отключить в любой момент.", color = VeilMuted, fontSize = 12.sp)
        }
        // Turning on only opens the disclosure; consent is stored once it is confirmed there.
        Switch(enabled, {
            if (it) disclosure = true else {
                // Turning off needs no confirmation: 0 is written and the scheduler is called at
                // once.
                settings.researchConsentVersion = 0; enabled = false
                NetworkResearchScheduler.consentChanged(context)
            }
        })
    }
    // Tapping outside or Cancel only hides the dialog, so nothing is stored and the switch stays
    // off.
    if (disclosure) AlertDialog({ disclosure = false }, confirmButton = {
        TextButton({
            // Writes 1, the value checked when the switch is first composed, and syncs the switch
            // before the scheduler is called.
            settings.researchConsentVersion = 1; enabled = true; disclosure = false
            NetworkResearchScheduler.consentChanged(context)
        }) { Text("Согласиться") }
    }, dismissButton = { TextButton({ disclosure = false }) { Text("Отмена") } },
        title = { Text("Кратко и честно") },
        text = { Text("Включаем редкие регистрационные проверки без https, заданий, ключей и конфигов. Изменения на сервере появляются медленно и малой долей пользователей.") })
}
