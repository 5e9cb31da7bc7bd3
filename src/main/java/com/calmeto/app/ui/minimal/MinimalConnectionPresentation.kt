package com.calmeto.app.ui.minimal

/**
 * Display strings for one connection state, plus the action that state allows.
 */
internal data class MinimalConnectionPresentation(
    val statusCode: String,
    val overline: String,
    val title: String,
    val actionLabel: String,
    val actionHint: String,
    val accessibilityLabel: String,
    val action: MinimalConnectionAction,
)
