/*
 * Draws a full-width row of up to two text buttons for an admin message. One opens the fixed
 * dashboard link through the platform URI handler, shown only when the body contains that exact
 * link. The other passes the message id to the caller for dismissal, shown only when the notice
 * policy allows it.
 */
package com.calmeto.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource

import com.calmeto.app.R
import com.calmeto.app.data.AdminNoticePolicy
import com.calmeto.app.data.MobileAdminMessage

private const val DASHBOARD_URL = "https://app.vendor.example/dashboard"

@Composable
fun AdminMessageActions(
    message: MobileAdminMessage,
    onDismiss: (Long) -> Unit,
) {
    val urlHandler = LocalUriHandler.current
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This is a plain substring match, so the link may sit anywhere in the body.
        if (message.body.contains(DASHBOARD_URL)) {
            TextButton(onClick = { urlHandler.openUri(DASHBOARD_URL) }) {
                Text(stringResource(R.string.open_account))
            }
        }
        if (AdminNoticePolicy.canDismiss(message)) {
            TextButton(onClick = { onDismiss(message.id) }) {
                Text(stringResource(R.string.dismiss_notice))
            }
        }
    }
}
