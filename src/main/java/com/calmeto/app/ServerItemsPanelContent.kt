/*
 * Renders a section of a Compose column that lists the account's extra rented locations and
 * waiting requests, then shows a button that opens a link. A null account, or null lists, simply
 * show nothing for that part. Each location's status string sets its label, its color and, for
 * in-progress states, an indeterminate progress bar. When both lists are null or empty, a
 * placeholder line appears instead. The button's action and its enabled flag both come from
 * state.telegramUrl.
 */
package com.calmeto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.HeadsetMic
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calmeto.app.data.MobileAccountResponse
import com.calmeto.app.ui.theme.VeilAmber as veilAmber
import com.calmeto.app.ui.theme.VeilControl as veilControl
import com.calmeto.app.ui.theme.VeilCyan as veilCyan
import com.calmeto.app.ui.theme.VeilMint as veilMint
import com.calmeto.app.ui.theme.VeilMuted as veilMuted
import com.calmeto.app.ui.theme.VeilSoft as veilSoft
import com.calmeto.app.ui.theme.VeilText as veilText

import java.util.Locale

@Composable
internal fun ColumnScope.ServerItemsPanelContent(
    account: MobileAccountResponse?,
    state: MainUiState,
    uriHandler: UriHandler,
) {
    Text("Дополнительные локации", color = veilText, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
    Text("Вы выбираете локацию и срок. Деньги списываются только после готовности и проверки маршрутов.", color = veilMuted, fontSize = 14.sp)

    // Only the first three locations are shown. If the account or its list is null, the loop is
    // skipped.
    account?.locations?.take(3)?.forEach { location ->
        var label = location.region

        // The guard avoids an index error on an empty region. Locale.ROOT keeps the uppercasing
        // the same on every device locale, so "amsterdam" becomes "Amsterdam".
        if (label.isNotEmpty()) {
            label = label[0].toString()
                .uppercase(Locale.ROOT) + label.substring(1)
        }
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("$label · ${location.hours} ч", color = veilText, fontWeight = FontWeight.SemiBold)
            // An unknown status is shown as its raw string. For "active", the expiry suffix is
            // added only when expiresLabel is non-null.
            val statusText = when (location.status) {
                "active" -> {
                    val expires = location.expiresLabel
                        ?.let { " до $it МСК" }
                        .orEmpty()

                    "Активна$expires"
                }

                "queued",
                "pending_capacity",
                -> "Ожидает мощности"

                "provisioning",
                "warming",
                -> "Сервер настраивается и проверяется"

                "completed" -> "Аренда завершена"

                else -> location.status
            }
            // Only "active" gets the accent color. Every other status, including unknown ones, is
            // muted.
            val statusColor = if (location.status == "active") {
                veilMint
            } else {
                veilMuted
            }

            Text(
                statusText,
                color = statusColor,
                fontSize = 13.sp,
            )

            // These four statuses match the waiting and setup branches above, so the two lists
            // must be changed together.
            if (
                location.status in listOf(
                    "queued",
                    "pending_capacity",
                    "provisioning",
                    "warming",
                )
            ) {
                LinearProgressIndicator(
                    Modifier.fillMaxWidth(),
                    color = veilCyan,
                    trackColor = veilControl,
                )
            }
        }
    }
    // The waitlist is capped at three entries, just like the locations.
    account?.waitlist?.take(3)?.forEach { wait ->
        Text("🕓 ${wait.regionLabel} · ${wait.hours} ч — ждём ресурс, без списания",
            color = veilAmber,
            fontSize = 13.sp,
        )
    }
    // A null account counts as empty for both lists, so the placeholder shows then too.
    if (account?.locations.isNullOrEmpty() && account?.waitlist.isNullOrEmpty()) Text("Активных аренд и запросов ожидания нет.", color = veilSoft, fontSize = 13.sp)
    // The click lambda is remembered with state and uriHandler as keys, so a new state gives it a
    // fresh URL.
    PrimaryButton(
        text = "Выбрать доплокацию в Telegram",
        icon = Icons.Outlined.HeadsetMic,
        onClick = remember(state, uriHandler) {
            {
                // A null URL makes the click do nothing. The button is disabled when the URL is
                // null or blank.
                state.telegramUrl?.let(uriHandler::openUri)
            }
        },
        enabled = !state.telegramUrl.isNullOrBlank(),
        color = veilMint,
    )
}
