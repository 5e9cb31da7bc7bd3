/*
 * Display data for one route slot, with an accent color and optional route.
 */
package com.calmeto.app

import androidx.compose.ui.graphics.Color
import com.calmeto.app.data.VpnRoute

private data class RouteSlotUi(
    val title: String,
    val badge: String,
    val kind: String,
    val accent: Color,
    val route: VpnRoute?,
)
