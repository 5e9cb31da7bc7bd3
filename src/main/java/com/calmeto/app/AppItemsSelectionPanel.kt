/*
 * Renders the header of the split-tunnel app picker: the selected-app count with a hint, a refresh
 * button, a search field and, when changes are pending, a save-and-reconnect button. Everything
 * shown is read from the MainUiState snapshot and the count passed in, and the panel keeps no
 * state of its own. Each user event goes straight to a UiActions callback, and new values come
 * back only through a later state. Content is an extension on ColumnScope, so it has to be called
 * inside a Column, which stacks its pieces vertically.
 */
package com.calmeto.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calmeto.app.ui.theme.VeilBorder as veilBorder
import com.calmeto.app.ui.theme.VeilCyan as veilCyan
import com.calmeto.app.ui.theme.VeilControl as veilControl
import com.calmeto.app.ui.theme.VeilMuted as veilMuted
import com.calmeto.app.ui.theme.VeilText as veilText

/**
 * The count comes from the caller rather than from state, and both the headline and the hint text
 * use that same value.
 */
internal class AppItemsSelectionPanel(
    private val state: MainUiState,
    private val actions: UiActions,
    private val selectedCount: Int,
) {
    @Composable
    fun ColumnScope.Content() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Weight 1f gives the text column all the width the refresh button leaves free, so a
            // long hint wraps instead of pushing the button aside.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("Выбрано: $selectedCount", color = veilText, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                // The hint is chosen by selectionHint from both the current split-tunnel mode and
                // the count.
                Text(selectionHint(state.splitTunnelMode, selectedCount), color = veilMuted, fontSize = 13.sp)
            }
            // Clicking only fires onRefreshApps, and any refreshed list reaches this screen
            // through a new state.
            OutlinedButton(
                onClick = actions.onRefreshApps,
                shape = RoundedCornerShape(18.dp),
                colors = ButtonDefaults.outlinedButtonColors(
                    containerColor = veilControl,
                    contentColor = veilMuted,
                ),
                border = BorderStroke(1.dp, veilBorder),
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 10.dp),
            ) {
                // The description is null because the button's text already labels it.
                Icon(Icons.Outlined.Refresh, contentDescription = null, modifier = Modifier.size(17.dp))
                Spacer(Modifier.width(8.dp))
                Text("Обновить список приложений", fontWeight = FontWeight.Bold)
            }
        }
        // Controlled field: it shows state.appSearch and reports each edit to onAppSearchChange,
        // so typed text appears only after state takes the new value.
        OutlinedTextField(
            value = state.appSearch,
            onValueChange = actions.onAppSearchChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Поиск") },
            leadingIcon = { Icon(Icons.Outlined.Search, null) },
            singleLine = true,
            colors = textFieldColors(),
        )
        // Shown only while state flags unapplied split-tunnel changes, and a click hands off to
        // onApplySplitTunnel.
        if (state.splitTunnelNeedsApply) {
            PrimaryButton(
                "Сохранить и переподключить",
                Icons.Outlined.CheckCircle,
                actions.onApplySplitTunnel,
                color = veilCyan,
            )
        }
    }
}
