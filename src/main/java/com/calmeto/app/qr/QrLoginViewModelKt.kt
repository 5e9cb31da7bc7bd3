package com.calmeto.app.qr

import com.calmeto.app.data.ApiHttpException

/**
 * HTTP errors prefer the server's message; any other failure gets a generic connectivity hint.
 */
internal fun Throwable.qrReadableMessage(): String = when (this) {
    is ApiHttpException -> userMessage ?: "Сервер отклонил QR-код (HTTP $statusCode)."
    else -> "Не удалось проверить QR-код. Проверьте интернет и повторите."
}
