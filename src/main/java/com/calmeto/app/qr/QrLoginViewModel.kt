/*
 * Drives the phone side of a QR login: a scanned or pasted value is either approved at once as a
 * shared-scan token or inspected on the server, shown for review, and then approved or denied,
 * with every stage published through one StateFlow of QrLoginUiState. Camera and picker results
 * use a reserve-then-consume handshake (beginExternalScan, then a handle*Result or
 * externalScanLaunchFailed) and a single background decode job whose text feeds startInspection.
 * Every asynchronous result is checked against flowGeneration, the pending payload and lease, and
 * the current step before it may touch state, so output from an abandoned flow is dropped. A
 * SessionTokenLease captured when a flow starts must still match the stored session token at each
 * checkpoint, or the flow ends with an account-changed result.
 */
package com.calmeto.app.qr

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calmeto.app.data.ApiHttpException
import com.calmeto.app.data.AppSettings
import com.calmeto.app.data.QrLoginPayload
import com.calmeto.app.data.QrLoginPayloadParser
import com.calmeto.app.data.SatrixApi
import com.calmeto.app.data.SessionTokenLease
import com.calmeto.app.data.SharedQrPayloadParser
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class QrLoginViewModel(application: Application) : AndroidViewModel(application) {
    private val settings = AppSettings(application)
    private val api = SatrixApi(settings, application)
    private val _state = MutableStateFlow(QrLoginUiState())
    val state: StateFlow<QrLoginUiState> = _state.asStateFlow()

    /**
     * Set together when an inspection starts and cleared together when the flow ends; callbacks
     * compare the payload by equality and the lease by identity to tell whether their flow is
     * still the pending one.
     */
    private var pendingPayload: QrLoginPayload? = null
    private var pendingSessionLease: SessionTokenLease? = null
    private var inspectJob: Job? = null
    private var decisionJob: Job? = null
    /**
     * Stays set while a cancelled decode is still winding down, which is how beginExternalScan and
     * startExternalDecode detect a busy decoder.
     */
    private var decodeJob: Job? = null
    /**
     * Handle for the URI decode; handleImageResult's decoder reads it when it runs and treats null
     * as already cancelled.
     */
    private var decodeCancellation: QrDecodeCancellation? = null
    /**
     * Advanced whenever a flow is abandoned or restarted; coroutines compare the value they
     * captured with this one and quit on mismatch.
     */
    private var flowGeneration: Long = 0L
    /**
     * One-shot reservation for a pending camera or picker result; null when no external scan is
     * outstanding.
     */
    private var externalScanGeneration: Long? = null

    /**
     * Discards any running flow first, then replaces the whole state, so fields not passed here
     * return to their defaults.
     */
    fun openScanner(cameraEnabled: Boolean = true, message: String? = null) {
        beginNewFlow()
        _state.value = QrLoginUiState(
            step = QrLoginStep.Scanning,
            cameraEnabled = cameraEnabled,
            message = message,
        )
    }

    fun close() {
        beginNewFlow()
        _state.value = QrLoginUiState()
    }

    /**
     * While a decision is being submitted the step is kept, only an error is added, and false
     * tells the caller not to switch, so an account change cannot race the server call. Any other
     * step is closed and true is returned.
     */
    fun prepareForAccountChange(): Boolean {
        if (_state.value.step == QrLoginStep.Submitting) {
            _state.update { it.copy(error = "Дождитесь результата QR-подтверждения и повторите смену аккаунта.") }
            return false
        }
        close()
        return true
    }

    /**
     * Called before launching the camera or picker; the result says whether to launch. If an
     * earlier decode is still running it is cancelled, the generation advances so its output is
     * ignored, nothing is reserved and the user is asked to retry. Otherwise a new generation is
     * taken and stored as the reservation.
     */
    fun beginExternalScan(): Boolean {
        if (_state.value.step != QrLoginStep.Scanning) return false
        if (decodeJob?.isCompleted == false) {
            cancelActiveDecode()
            flowGeneration = nextGeneration(flowGeneration)
            externalScanGeneration = null
            _state.update {
                it.copy(
                    error = "Завершаем предыдущую обработку изображения. Повторите через несколько секунд.",
                )
            }
            return false
        }
        // The previous decode has finished here, so this only closes and drops its leftover
        // handle.
        cancelActiveDecode()
        externalScanGeneration = nextGeneration(flowGeneration)
            .also { flowGeneration = it }
        return true
    }

    /**
     * The reservation is consumed before the bitmap is checked, so a cancelled capture still frees
     * it. A bitmap without a valid reservation is recycled at once; otherwise the decode job owns
     * it and its cleanup recycles it after decoding or cancellation.
     */
    fun handleCameraResult(bitmap: Bitmap?) {
        val generation = consumeExternalScanGeneration()
        val scan = bitmap ?: return
        if (generation == null) {
            scan.recycle()
            return
        }
        startExternalDecode(
            generation = generation,
            failureMessage = "QR-код не распознан. Попробуйте приблизить код или выбрать изображение.",
            cleanup = { scan.recycle() },
        ) { withContext(Dispatchers.Default) { QrBitmapDecoder.decode(scan) } }
    }

    /**
     * The URI decoder gets its own QrDecodeCancellation, which cancelActiveDecode closes through
     * cancelAndClose.
     */
    fun handleImageResult(uri: Uri?) {
        val generation = consumeExternalScanGeneration()
        val selectedUri = uri ?: return
        if (generation == null) return
        startExternalDecode(
            generation = generation,
            failureMessage = "На выбранном изображении не найден QR-код SATRIX VEIL.",
            cancellation = QrDecodeCancellation(),
        ) {
            withContext(Dispatchers.IO) {
                // A null handle is turned into CancellationException so the decode's cancellation
                // path runs instead of a decode.
                val cancellation = decodeCancellation ?: throw CancellationException("QR decode cancelled")
                QrBitmapDecoder.decodeUri(getApplication(), selectedUri, cancellation)
            }
        }
    }

    /**
     * Reports the launch failure only if the reservation was still valid; consuming it also stops
     * a later result from using it.
     */
    fun externalScanLaunchFailed(message: String) {
        val generation = consumeExternalScanGeneration() ?: return
        scannerFailed(generation, message)
    }

    /**
     * Live scanner frames bypass the reservation: any external decode and its reservation are
     * dropped and a new generation is taken, so that decode's result is ignored. Frames after the
     * step leaves Scanning are ignored.
     */
    fun handleScannerPayload(rawValue: String) {
        if (_state.value.step != QrLoginStep.Scanning) return
        cancelActiveDecode()
        externalScanGeneration = null
        flowGeneration = nextGeneration(flowGeneration)
        startInspection(rawValue, flowGeneration)
    }

    /**
     * Entry for pasted text; refused only while a server call is outstanding, and starts a new
     * flow from any other step.
     */
    fun handlePayload(rawValue: String) {
        val current = _state.value
        if (current.step == QrLoginStep.Loading || current.step == QrLoginStep.Submitting) return
        startInspection(rawValue, beginNewFlow())
    }

    /**
     * Shared tokens are honoured only from Scanning; otherwise the text must parse as a login
     * payload. Unparseable text returns to Scanning with an error, a missing session ends in
     * Result, and a valid payload replaces any earlier inspection and moves to Loading.
     */
    private fun startInspection(rawValue: String, generation: Long) {
        if (generation != flowGeneration) return
        val scanToken = SharedQrPayloadParser.parse(rawValue)
        if (scanToken != null && _state.value.step == QrLoginStep.Scanning) {
            approveSharedScan(scanToken, generation)
            return
        }
        val payload = QrLoginPayloadParser.parse(rawValue)
        if (payload == null) {
            _state.update {
                it.copy(
                    step = QrLoginStep.Scanning,
                    challenge = null,
                    error = "Это не QR-код входа SATRIX VEIL.",
                )
            }
            return
        }

        // The lease pins the session token seen now; with no token the user is asked to sign in.
        val sessionLease = SessionTokenLease.capture(settings.sessionToken)
            ?: run {
                pendingPayload = null
                pendingSessionLease = null
                _state.value = QrLoginUiState(
                    step = QrLoginStep.Result,
                    error = "Войдите в Android-приложение и отсканируйте новый QR-код.",
                )
                return
            }
        inspectJob?.cancel()
        pendingPayload = payload
        pendingSessionLease = sessionLease
        _state.value = QrLoginUiState(step = QrLoginStep.Loading)
        inspectJob = viewModelScope.launch {
            try {
                val response = api.inspectQrLogin(payload, sessionLease.token)
                // A response is applied only if its payload and the very same lease object are
                // still pending, its generation is current and the step is still Loading.
                if (pendingPayload != payload || pendingSessionLease !== sessionLease) return@launch
                if (generation != flowGeneration || _state.value.step != QrLoginStep.Loading) return@launch
                // The account may have changed during the request; a response obtained with the
                // old token is discarded.
                if (!sessionLease.isCurrent(settings.sessionToken)) {
                    failSessionChanged()
                    return@launch
                }
                val challenge = response.challenge
                // Review needs ok, a challenge and QrLoginReviewPolicy's approval for this
                // payload; anything else is terminal and clears the pending pair.
                if (response.ok && challenge != null && QrLoginReviewPolicy.isReviewable(payload, challenge)) {
                    _state.value = QrLoginUiState(
                        step = QrLoginStep.Review,
                        challenge = challenge,
                    )
                } else {
                    pendingPayload = null
                    pendingSessionLease = null
                    // Known final statuses get fixed texts, others fall back to the server
                    // message, then its error, then a generic expiry text; e.g. status "completed"
                    // yields the already-confirmed text.
                    val terminalMessage = when (challenge?.status) {
                        "denied" -> "Этот вход уже отклонён. Создайте новый QR-код на Windows."
                        "approved", "completed" -> "Этот вход уже подтверждён. Создайте новый QR-код на Windows."
                        else -> response.message ?: response.error ?: "QR-код больше не действует."
                    }
                    _state.value = QrLoginUiState(
                        step = QrLoginStep.Result,
                        error = terminalMessage,
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                if (pendingPayload != payload || pendingSessionLease !== sessionLease) return@launch
                if (generation != flowGeneration || _state.value.step != QrLoginStep.Loading) return@launch
                if (!sessionLease.isCurrent(settings.sessionToken)) {
                    failSessionChanged()
                    return@launch
                }
                pendingPayload = null
                pendingSessionLease = null
                _state.value = QrLoginUiState(
                    step = QrLoginStep.Result,
                    error = error.qrReadableMessage(),
                )
            }
        }
    }

    /**
     * Shared tokens skip review: after a session check the approval is sent straight away and the
     * answer is final. No pending payload is recorded, so decide cannot act on this flow.
     */
    private fun approveSharedScan(token: String, generation: Long) {
        val sessionLease = SessionTokenLease.capture(settings.sessionToken)
            ?: run {
                _state.value = QrLoginUiState(
                    step = QrLoginStep.Result,
                    error = "Войдите в приложение и отсканируйте новый QR-код.",
                )
                return
            }
        _state.value = QrLoginUiState(step = QrLoginStep.Submitting)
        decisionJob = viewModelScope.launch {
            try {
                if (!sessionLease.isCurrent(settings.sessionToken)) {
                    failSessionChanged()
                    return@launch
                }
                val response = api.approveSharedQr(token, sessionLease.token)
                // Only the generation and then the session are rechecked; success needs the status
                // exactly "APPROVED", any other status ends in an error.
                if (generation != flowGeneration) return@launch
                if (!sessionLease.isCurrent(settings.sessionToken)) {
                    failSessionChanged()
                    return@launch
                }
                _state.value = if (response.status == "APPROVED") {
                    QrLoginUiState(
                        step = QrLoginStep.Result,
                        message = "Вы вошли в SHARED Windows. Можно вернуться к компьютеру.",
                    )
                } else {
                    QrLoginUiState(
                        step = QrLoginStep.Result,
                        error = "Не удалось завершить вход. Отсканируйте новый QR-код.",
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                // Failures are shown only for the still-current flow; the session is not rechecked
                // on this path.
                if (generation == flowGeneration) {
                    _state.value = QrLoginUiState(
                        step = QrLoginStep.Result,
                        error = error.qrReadableMessage(),
                    )
                }
            }
        }
    }

    /**
     * Confirmation is what decide requires before an approval; a denial needs none.
     */
    fun confirmReview(confirmed: Boolean) {
        _state.update { state ->
            if (state.step == QrLoginStep.Review) state.copy(reviewConfirmed = confirmed) else state
        }
    }

    /**
     * Returns silently unless a payload, lease and challenge are pending and Review is showing.
     * The session and QrLoginReviewPolicy are checked again before sending, since either may no
     * longer hold after the review appeared.
     */
    fun decide(approved: Boolean) {
        val payload = pendingPayload ?: return
        val sessionLease = pendingSessionLease ?: return
        val current = _state.value
        val challenge = current.challenge ?: return
        if (current.step != QrLoginStep.Review) return
        if (approved && !current.reviewConfirmed) {
            _state.update {
                it.copy(error = "Сначала подтвердите, что код и устройство совпадают.")
            }
            return
        }
        if (!sessionLease.isCurrent(settings.sessionToken)) {
            failSessionChanged()
            return
        }
        if (!QrLoginReviewPolicy.isReviewable(payload, challenge)) {
            pendingPayload = null
            pendingSessionLease = null
            _state.value = QrLoginUiState(
                step = QrLoginStep.Result,
                error = "Данные QR-запроса изменились. Создайте новый код на Windows.",
            )
            return
        }
        _state.update { it.copy(step = QrLoginStep.Submitting, error = null) }
        // Captured so the job can tell whether the flow was restarted while the call was out; any
        // older decision job is cancelled.
        val generation = flowGeneration
        decisionJob?.cancel()
        decisionJob = viewModelScope.launch {
            try {
                val response = api.decideQrLogin(payload, approved, sessionLease.token)
                if (pendingPayload != payload || pendingSessionLease !== sessionLease) return@launch
                if (generation != flowGeneration || _state.value.step != QrLoginStep.Submitting) return@launch
                if (!sessionLease.isCurrent(settings.sessionToken)) {
                    // The decision may already have reached the server, so this text asks the user
                    // to check Windows instead of reusing failSessionChanged.
                    pendingPayload = null
                    pendingSessionLease = null
                    _state.value = QrLoginUiState(
                        step = QrLoginStep.Result,
                        error = "Аккаунт изменился во время подтверждения. Проверьте Windows и создайте новый QR-код.",
                    )
                    return@launch
                }
                // Approval accepts "approved" or "completed", denial only "denied"; e.g. a denial
                // answered with ok and "completed" shows the contradictory-status error.
                val expectedStatus = if (approved) "approved" else "denied"
                val statusMatched = if (approved) {
                    response.status == "approved" || response.status == "completed"
                } else {
                    response.status == expectedStatus
                }
                if (!response.ok || !statusMatched) {
                    val error = if (response.ok) {
                        "Сервер вернул противоречивый статус. Проверьте новый QR-код."
                    } else {
                        response.message ?: response.error ?: "Не удалось отправить решение."
                    }
                    // Both failure kinds return to Review with the same challenge and keep the
                    // pending pair, so the user can decide again.
                    _state.value = QrLoginUiState(
                        step = QrLoginStep.Review,
                        challenge = challenge,
                        error = error,
                    )
                    return@launch
                }
                pendingPayload = null
                pendingSessionLease = null
                val message = response.message ?: if (approved) {
                    "Вход на Windows подтверждён."
                } else {
                    "Вход на Windows отклонён."
                }
                _state.value = QrLoginUiState(step = QrLoginStep.Result, message = message)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                if (pendingPayload != payload || pendingSessionLease !== sessionLease) return@launch
                if (generation != flowGeneration || _state.value.step != QrLoginStep.Submitting) return@launch
                if (!sessionLease.isCurrent(settings.sessionToken)) {
                    failSessionChanged()
                    return@launch
                }
                // Transport failures also return to Review for a retry, after the same guards as a
                // response.
                _state.value = QrLoginUiState(
                    step = QrLoginStep.Review,
                    challenge = challenge,
                    error = error.qrReadableMessage(),
                )
            }
        }
    }

    fun cameraFailed(message: String = "Камера недоступна. Вставьте содержимое QR-кода вручную.") {
        // Outside Scanning there is no camera view, so the message is dropped.
        if (_state.value.step == QrLoginStep.Scanning) {
            _state.update { it.copy(error = message) }
        }
    }

    override fun onCleared() {
        cancelPendingRequests()
        pendingPayload = null
        pendingSessionLease = null
        externalScanGeneration = null
        super.onCleared()
    }

    private fun cancelPendingRequests() {
        inspectJob?.cancel()
        decisionJob?.cancel()
        cancelActiveDecode()
        inspectJob = null
        decisionJob = null
    }

    /**
     * Closes the handle and cancels the job, but keeps both references while the job is still
     * finishing; that running job makes the scan entry points report the decoder as busy, and its
     * own finishDecode clears the fields when it ends.
     */
    private fun cancelActiveDecode() {
        decodeCancellation?.cancelAndClose()
        decodeJob?.cancel()
        if (decodeJob?.isCompleted != false) {
            decodeJob = null
            decodeCancellation = null
        }
    }

    /**
     * Every path that abandons the current flow goes through here: jobs stop, pending data and any
     * reservation are dropped, and the generation advances so late callbacks fail their checks.
     */
    private fun beginNewFlow(): Long {
        cancelPendingRequests()
        pendingPayload = null
        pendingSessionLease = null
        externalScanGeneration = null
        flowGeneration = nextGeneration(flowGeneration)
        return flowGeneration
    }

    // The pending external scan is usable only once and only while its flow is still scanning.
    private fun consumeExternalScanGeneration(): Long? {
        val generation = externalScanGeneration
        externalScanGeneration = null
        return generation?.takeIf {
            it == flowGeneration && _state.value.step == QrLoginStep.Scanning
        }
    }

    /**
     * Runs one decode at a time; if one is still running, the new input is released through
     * cancellation and cleanup and a busy error is shown. Decoder Exceptions count as no QR found
     * and show failureMessage; cancellation and other Throwables are rethrown after cleanup.
     */
    private fun startExternalDecode(
        generation: Long,
        failureMessage: String,
        cleanup: () -> Unit = {},
        cancellation: QrDecodeCancellation? = null,
        decoder: suspend () -> String?,
    ) {
        if (decodeJob?.isCompleted == false) {
            cancellation?.cancelAndClose()
            cleanup()
            scannerFailed(
                generation,
                "Предыдущее изображение ещё обрабатывается. Повторите позже.",
            )
            return
        }
        cancelActiveDecode()
        decodeCancellation = cancellation
        // Started lazily so decodeJob is assigned before the body runs, because finishDecode
        // compares against it by identity and viewModelScope's main dispatcher may run a launched
        // body immediately.
        val job = viewModelScope.launch(start = CoroutineStart.LAZY) {
            // Releases the input and clears the fields only if they still belong to this decode,
            // leaving a newer decode's handle and job intact.
            fun finishDecode() {
                cleanup()
                if (decodeCancellation === cancellation) decodeCancellation = null
                if (decodeJob === coroutineContext[Job]) decodeJob = null
            }
            var payload: String? = null
            try {
                payload = decoder()
            } catch (error: CancellationException) {
                finishDecode()
                throw error
            } catch (error: Exception) {
                // A decoding error is reported below as an unrecognized image.
            } catch (error: Throwable) {
                finishDecode()
                throw error
            }
            finishDecode()
            // The text reaches inspection only if the reserved flow is still current and scanning.
            if (generation != flowGeneration || _state.value.step != QrLoginStep.Scanning) return@launch
            if (payload == null) {
                scannerFailed(generation, failureMessage)
            } else {
                startInspection(payload, generation)
            }
        }
        this.decodeJob = job
        job.start()
    }

    /**
     * Errors from superseded flows or from steps other than Scanning are dropped.
     */
    private fun scannerFailed(generation: Long, message: String) {
        if (
            generation == flowGeneration &&
            _state.value.step == QrLoginStep.Scanning
        ) {
            _state.update { it.copy(error = message) }
        }
    }

    /**
     * Ends the flow in Result and forgets the pending pair, so a new code is needed.
     */
    private fun failSessionChanged() {
        pendingPayload = null
        pendingSessionLease = null
        _state.value = QrLoginUiState(
            step = QrLoginStep.Result,
            error = "Аккаунт изменился. Для безопасности создайте новый QR-код на Windows.",
        )
    }

    /**
     * Wraps from Long.MAX_VALUE to 1 instead of overflowing, skipping the initial 0; e.g. 41
     * becomes 42.
     */
    private fun nextGeneration(value: Long): Long = if (value == Long.MAX_VALUE) 1L else value + 1L
}

/**
 * HTTP errors show the server's user message or a text with the status code; every other Throwable
 * gets a generic connectivity message.
 */
internal fun Throwable.qrReadableMessage(): String = when (this) {
    is ApiHttpException -> userMessage ?: "Сервер отклонил QR-код (HTTP $statusCode)."
    else -> "Не удалось проверить QR-код. Проверьте интернет и повторите."
}
