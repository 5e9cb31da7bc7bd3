/*
 * Enumerates the sixteen glyph kinds that minimal-UI elements such as MinimalButton accept.
 */
package com.calmeto.app.ui.minimal

internal enum class MinimalGlyphType {
    Veil,
    Home,
    Server,
    Apps,
    Support,
    Account,
    Power,
    Refresh,
    Network,
    Search,
    Check,
    Close,
    Qr,
    Diagnostics,
    Download,
    Telegram,
}
