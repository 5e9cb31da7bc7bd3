/*
 * Immutable screen state for the QR login flow; visible is derived from step, so only Hidden hides
 * it.
 */
package com.calmeto.app.qr

import com.calmeto.app.data.QrLoginChallengeInfo

data class QrLoginUiState(
    val step: QrLoginStep = QrLoginStep.Hidden,
    val cameraEnabled: Boolean = false,
    val challenge: QrLoginChallengeInfo? = null,
    val reviewConfirmed: Boolean = false,
    val message: String? = null,
    val error: String? = null,
) {
    val visible: Boolean get() = step != QrLoginStep.Hidden
}
