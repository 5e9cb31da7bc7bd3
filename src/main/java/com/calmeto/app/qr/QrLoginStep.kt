/*
 * Stages of the QR login flow; Hidden means nothing is shown.
 */
package com.calmeto.app.qr

enum class QrLoginStep {
    Hidden,
    Scanning,
    Loading,
    Review,
    Submitting,
    Result,
}
