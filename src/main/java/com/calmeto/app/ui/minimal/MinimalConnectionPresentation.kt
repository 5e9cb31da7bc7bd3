/*
 * Groups the badge, headline, caption, action and accessibility texts of a connection view with
 * one MinimalConnectionAction.
 */
package com.calmeto.app.ui.minimal

internal data class MinimalConnectionPresentation(
    val badge: String,
    val headline: String,
    val caption: String,
    val actionLabel: String,
    val actionHint: String,
    val accessibilityDescription: String,
    val action: MinimalConnectionAction,
)
