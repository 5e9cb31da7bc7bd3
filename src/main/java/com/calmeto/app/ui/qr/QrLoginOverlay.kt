/*
 * Renders the full-screen QR sign-in flow as a Compose dialog. QrLoginOverlay draws it only while
 * the state is visible, marks both the activity window and the dialog secure, and passes the state
 * to a body that picks scanner, loading, review or result content from the current step. Data
 * flows one way: the caller owns QrLoginUiState, and every user action leaves through a callback.
 * The screens keep no flow state of their own apart from the unsent manual text. While the step is
 * Submitting, the dismiss callback, back press and header Close are all shut, and the review
 * controls are disabled.
 */
package com.calmeto.app.ui.qr

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Password
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material.icons.outlined.Security
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import com.calmeto.app.data.AppAppearance
import com.calmeto.app.qr.QrLoginStep
import com.calmeto.app.qr.QrLoginUiState
import com.calmeto.app.ui.minimal.MinimalShape as minimalShape
import com.calmeto.app.ui.theme.CurrentAppearance as currentAppearance

/** Full-screen secure authorisation flow overlaying the whole app until the
 *  requester is confirmed or dismissed. Explicit user confirmation is mandatory
 *  — the session is never approved automatically. */
@Composable
fun QrLoginOverlay(
    state: QrLoginUiState,
    onPayload: (String) -> Unit,
    onReviewConfirmed: (Boolean) -> Unit,
    onApprove: () -> Unit,
    onDeny: () -> Unit,
    onRetry: () -> Unit,
    onOpenCamera: () -> Unit,
    onChooseImage: () -> Unit,
    onClose: () -> Unit,
) {
    // Returning before SecureQrWindow means the secure flag is held only while the overlay is
    // visible. When visible turns false, the effect leaves composition and its onDispose restores
    // the window.
    if (!state.visible) return
    // This one flag drives the dismiss callback, back-press handling and the header's Close
    // button. During Submitting the overlay therefore stays up until the caller moves the state to
    // another step.
    val noCloseWhileSubmitting = state.step == QrLoginStep.Submitting
    // Secures the host activity's window as well as the dialog. The dialog has a window of its
    // own, and FLAG_SECURE applies per window, so SecureOn on the dialog does not cover the
    // content behind it.
    SecureQrWindow()
    // Tapping outside never dismisses. Turning off the platform default width and
    // decorFitsSystemWindows lets the dialog span the whole screen rather than sit as a centred
    // card.
    Dialog(
        onDismissRequest = { if (!noCloseWhileSubmitting) onClose() },
        properties = DialogProperties(
            dismissOnBackPress = !noCloseWhileSubmitting,
            dismissOnClickOutside = false,
            securePolicy = SecureFlagPolicy.SecureOn,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // paneTitle lets accessibility services announce the overlay by name when it appears.
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .semantics { paneTitle = "Безопасный вход по QR" },
            color = MaterialTheme.colorScheme.background,
        ) {
            // closeEnabled reuses the same Submitting check, so the visible Close button matches
            // the back-press and dismiss behaviour.
            QrLoginOverlayBody(
                state = state,
                onPayload = onPayload,
                onOpenCamera = onOpenCamera,
                onChooseImage = onChooseImage,
                onReviewConfirmed = onReviewConfirmed,
                onApprove = onApprove,
                onDeny = onDeny,
                onRetry = onRetry,
                onClose = onClose,
                closeEnabled = !noCloseWhileSubmitting,
            )
        }
    }
}

/** Routes the overlay to the content of the flow's current step, under a header with Close. */
@Composable
private fun QrLoginOverlayBody(
    state: QrLoginUiState,
    onPayload: (String) -> Unit,
    onOpenCamera: () -> Unit,
    onChooseImage: () -> Unit,
    onReviewConfirmed: (Boolean) -> Unit,
    onApprove: () -> Unit,
    onDeny: () -> Unit,
    onRetry: () -> Unit,
    onClose: () -> Unit,
    closeEnabled: Boolean,
) {
    // The column scrolls so that tall content, such as the review card at large font sizes, can
    // still be reached instead of being clipped.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Вход на Windows по QR", Modifier.weight(1f).semantics { heading() }, fontWeight = FontWeight.SemiBold)
            TextButton(onClick = onClose, enabled = closeEnabled) { Text("Закрыть") }
        }
        // Review and Submitting share one screen, and Submitting only switches it into its busy
        // form. Hidden draws nothing under the header.
        when (state.step) {
            QrLoginStep.Scanning -> ScannerContent(state.cameraEnabled, state.message, state.error, onPayload, onOpenCamera, onChooseImage)
            QrLoginStep.Loading -> LoadingContent(state.message ?: "Проверяем запрос входа…")
            QrLoginStep.Review, QrLoginStep.Submitting -> ReviewContent(state, onReviewConfirmed, onApprove, onDeny)
            QrLoginStep.Result -> ResultContent(state, onRetry, onClose)
            QrLoginStep.Hidden -> Unit
        }
    }
}

/**
 * Scanner step. With a camera it offers camera and image-picker actions; without one it shows a
 * notice. In both cases a manual field lets the QR contents be typed or pasted and sent through
 * onPayload.
 */
@Composable
internal fun ScannerContent(
    cameraAvailable: Boolean,
    status: String?,
    error: String?,
    onPayload: (String) -> Unit,
    onOpenCamera: () -> Unit,
    onChooseImage: () -> Unit,
) {
    val shape = qrShape(24.dp)
    val buttonShape = qrShape(16.dp)
    // The text is remembered at this composable's place in composition. It is lost when the step
    // leaves Scanning, so the field starts empty when the user comes back.
    var manualPayload by remember { mutableStateOf("") }
    // cameraAvailable only chooses which card is shown. The status, error and manual entry below
    // appear in both cases.
    if (cameraAvailable) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surface, shape)
                .border(1.dp, MaterialTheme.colorScheme.outlineVariant, shape)
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                Modifier
                    .size(172.dp)
                    .background(Color.Black, shape)
                    .border(2.dp, MaterialTheme.colorScheme.primary, shape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Outlined.QrCodeScanner,
                    null,
                    Modifier.size(58.dp),
                    Color.White,
                )
            }
            Text(
                "Сфотографируйте QR-код с экрана Windows",
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                "После распознавания мы обязательно покажем устройство и проверочный код. Вход не подтверждается автоматически.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                lineHeight = 19.sp,
            )
            Button(
                onClick = onOpenCamera,
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = buttonShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                ),
                content = {
                    Icon(Icons.Outlined.QrCodeScanner, contentDescription = null)
                    Spacer(Modifier.size(8.dp))
                    Text("Открыть камеру")
                },
            )
            OutlinedButton(
                onClick = onChooseImage,
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = buttonShape,
                content = {
                    Icon(Icons.Outlined.Image, contentDescription = null)
                    Spacer(Modifier.size(8.dp))
                    Text("Выбрать изображение QR")
                },
            )
        }
    } else {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surface, qrShape(22.dp))
                .padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                Icons.Outlined.QrCodeScanner,
                contentDescription = null,
                modifier = Modifier.size(36.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            Text(
                "Камера недоступна",
                fontSize = 19.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                "Можно вставить содержимое QR-кода вручную.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
    }

    // The polite live region makes screen readers announce status changes without interrupting
    // speech that is already playing.
    status?.let {
        Text(
            it,
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
        )
    }
    // Errors go through ErrorNotice, which uses an assertive live region so they interrupt and are
    // heard at once.
    error?.let { ErrorNotice(it) }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Input is capped in onValueChange: pasting 600 characters keeps only the first 512.
        OutlinedTextField(
            value = manualPayload,
            onValueChange = { manualPayload = it.take(512) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Содержимое QR-кода") },
            keyboardOptions = KeyboardOptions(
                autoCorrectEnabled = false,
                keyboardType = KeyboardType.Uri,
            ),
            minLines = 2,
            maxLines = 4,
        )
        // The payload is trimmed before it is sent, so "  abc\n" goes out as "abc". The field is
        // then cleared. The button is enabled only for non-blank text, so whitespace alone can
        // never be submitted.
        OutlinedButton(
            onClick = {
                onPayload(manualPayload.trim())
                manualPayload = ""
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = manualPayload.isNotBlank(),
            shape = buttonShape,
            content = {
                Icon(Icons.Outlined.Password, contentDescription = null)
                Spacer(Modifier.size(8.dp))
                Text("Проверить данные")
            },
        )
    }
}

/**
 * A spinner with a message. The whole column is a polite live region, so the message text is
 * announced when it changes.
 */
@Composable
internal fun LoadingContent(message: String) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 80.dp)
            .semantics { liveRegion = LiveRegionMode.Polite },
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
        Text(message, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
internal fun ReviewContent(
    state: QrLoginUiState,
    onReviewConfirmed: (Boolean) -> Unit,
    onApprove: () -> Unit,
    onDeny: () -> Unit,
) {
    // With no challenge in state, nothing is drawn under the header, even during Submitting.
    val challenge = state.challenge ?: return
    // The busy state disables the confirmation toggle and both action buttons, and swaps the
    // approve icon for a spinner.
    val busy = state.step == QrLoginStep.Submitting
    val shape = qrShape(24.dp)
    val buttonShape = qrShape(16.dp)
    Column(
        Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface, shape)
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, shape)
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        Icon(
            Icons.Outlined.Security,
            contentDescription = null,
            modifier = Modifier.size(34.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        // Marked as a heading so screen-reader users can jump to it. It is also a live region, so
        // it is announced when the review screen replaces the loading one.
        Text(
            "Проверьте запрос входа",
            modifier = Modifier.semantics {
                heading()
                liveRegion = LiveRegionMode.Polite
            },
            fontSize = 24.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Row(
            Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surfaceVariant, buttonShape)
                .padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Outlined.Devices,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
            )
            Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(
                    challenge.deviceLabel,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    "Windows • одноразовый запрос",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp,
                )
            }
        }
        Text(
            "Сравните этот код с кодом на компьютере:",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
        )
        // The visible code is grouped in threes, so "123456" shows as "123 456".
        // clearAndSetSemantics replaces that text for screen readers with "Проверочный код: 1 2 3
        // 4 5 6". The digits are then read one at a time rather than as two numbers.
        Text(
            challenge.verificationCode.chunked(3).joinToString(" "),
            modifier = Modifier.clearAndSetSemantics {
                contentDescription = "Проверочный код: " +
                    challenge.verificationCode.toList().joinToString(" ")
            },
            fontSize = 34.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 4.sp,
            textAlign = TextAlign.Center,
            maxLines = 2,
        )
        Text(
            "Если коды или устройство не совпадают — отклоните вход. SATRIX VEIL никогда не подтверждает QR автоматически.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
            lineHeight = 19.sp,
        )
        // toggleable turns the whole row into a single Checkbox-role target. A tap only reports
        // the new value through onReviewConfirmed. The box changes only once the caller updates
        // state.reviewConfirmed.
        Row(
            Modifier
                .fillMaxWidth()
                .toggleable(
                    value = state.reviewConfirmed,
                    enabled = !busy,
                    role = Role.Checkbox,
                    onValueChange = onReviewConfirmed,
                )
                .semantics {
                    // The stateDescription replaces the generic checked or unchecked wording with
                    // a phrase saying whether the code has been confirmed.
                    stateDescription = if (state.reviewConfirmed) {
                        "Код подтверждён"
                    } else {
                        "Код ещё не подтверждён"
                    }
                }
                .padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With onCheckedChange null and its semantics cleared, the Checkbox is drawn only.
            // Taps and announcements go through the row, so it is not a second focus stop.
            Checkbox(
                checked = state.reviewConfirmed,
                onCheckedChange = null,
                modifier = Modifier.clearAndSetSemantics {},
                enabled = !busy,
            )
            Text(
                "Устройство и шестизначный код совпадают",
                modifier = Modifier.weight(1f),
                fontSize = 14.sp,
                lineHeight = 19.sp,
            )
        }
        // Errors are shown above the buttons, for example a failed submission when the step
        // returns to Review.
        state.error?.let { ErrorNotice(it) }
        // Approval needs both an idle screen and an explicit tick. Until the user confirms that
        // the device and code match, the button stays disabled.
        Button(
            onClick = onApprove,
            modifier = Modifier.fillMaxWidth().height(54.dp),
            enabled = !busy && state.reviewConfirmed,
            shape = buttonShape,
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.primary,
            ),
        ) {
            // While busy, the icon slot shows a small spinner and the label changes. This keeps
            // the button at the same size as it toggles.
            if (busy) {
                CircularProgressIndicator(
                    Modifier.size(20.dp),
                    color = Color.White,
                    strokeWidth = 2.dp,
                )
            } else {
                Icon(Icons.Outlined.CheckCircle, contentDescription = null)
            }
            Spacer(Modifier.size(8.dp))
            Text(if (busy) "Отправляем…" else "Подтвердить вход")
        }
        // Deny uses the error colour and is disabled only while submitting, so it can be pressed
        // before the box is ticked.
        OutlinedButton(
            onClick = onDeny,
            modifier = Modifier.fillMaxWidth().height(50.dp),
            enabled = !busy,
            shape = buttonShape,
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = MaterialTheme.colorScheme.error,
            ),
            content = {
                Icon(Icons.Outlined.Close, contentDescription = null)
                Spacer(Modifier.size(8.dp))
                Text("Отклонить")
            },
        )
    }
}

/**
 * Final screen of the flow. It shows success or failure, and its single button either closes the
 * overlay or restarts scanning.
 */
@Composable
internal fun ResultContent(
    state: QrLoginUiState,
    onRetry: () -> Unit,
    onClose: () -> Unit,
) {
    // Success is inferred from the two texts. A message "Вход выполнен" with a null error counts
    // as approved. A null message with error "Истёк срок" does not, and the error text is shown
    // instead.
    val approved = !state.message.isNullOrBlank() && state.error.isNullOrBlank()
    val buttonShape = qrShape(16.dp)
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 52.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon and its tint follow the outcome: a tertiary check for success, an error-tinted
        // scanner icon for failure.
        Icon(
            imageVector = if (approved) Icons.Outlined.CheckCircle else Icons.Outlined.QrCodeScanner,
            contentDescription = null,
            modifier = Modifier.size(48.dp),
            tint = if (approved) {
                MaterialTheme.colorScheme.tertiary
            } else {
                MaterialTheme.colorScheme.error
            },
        )
        Text(
            if (approved) "Готово" else "QR-вход не завершён",
            modifier = Modifier.semantics { heading() },
            fontSize = 24.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // The message is preferred, with the error as fallback. When both are null, the text is
        // empty.
        Text(
            state.message ?: state.error.orEmpty(),
            modifier = Modifier.semantics {
                // A failure is announced assertively so it interrupts, while success is announced
                // politely.
                liveRegion = if (approved) LiveRegionMode.Polite else LiveRegionMode.Assertive
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            lineHeight = 20.sp,
        )
        // On success the button closes the overlay. Otherwise it calls onRetry to go back to
        // scanning.
        Button(
            onClick = if (approved) onClose else onRetry,
            modifier = Modifier.fillMaxWidth().height(52.dp),
            shape = buttonShape,
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.primary,
            ),
        ) {
            Text(if (approved) "Закрыть" else "Сканировать снова")
        }
    }
}

/**
 * A full-width error banner in the error-container colours. Its assertive live region makes screen
 * readers announce it immediately.
 */
@Composable
private fun ErrorNotice(message: String) {
    Text(
        message,
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.errorContainer, qrShape(14.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp)
            .semantics { liveRegion = LiveRegionMode.Assertive },
        color = MaterialTheme.colorScheme.onErrorContainer,
        fontSize = 13.sp,
        lineHeight = 18.sp,
    )
}

/**
 * Under the Minimal appearance every call returns minimalShape and the radius is ignored.
 * Otherwise the radius gives a RoundedCornerShape.
 */
@Composable
private fun qrShape(radius: Dp): Shape =
    if (currentAppearance == AppAppearance.Minimal) minimalShape else RoundedCornerShape(radius)

/**
 * Keeps FLAG_SECURE on the host activity's window while the overlay is in composition. Captures
 * and screenshots of the screen behind the dialog are blocked too.
 */
@Composable
private fun SecureQrWindow() {
    val activity = LocalContext.current.findActivity()
    // The effect is keyed on the activity, so it runs again and re-applies the flag if the
    // resolved activity changes.
    DisposableEffect(activity) {
        val window = activity?.window
        // Records whether the flag was already set, so disposal only undoes its own change. When
        // no window is found, null != 0 makes this true and nothing is cleared later.
        val wasSecure = window?.attributes?.flags
            ?.and(WindowManager.LayoutParams.FLAG_SECURE) != 0
        window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // If the window was already secure, for example set by the activity itself, the flag is
        // left in place on dispose.
        onDispose {
            if (!wasSecure) {
                window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
        }
    }
}

/**
 * Walks the baseContext chain of ContextWrappers until it finds an Activity. It returns null when
 * the chain ends at a context that is not a wrapper, such as an application context.
 */
private fun Context.findActivity(): Activity? {
    var context = this
    while (context is ContextWrapper) {
        if (context is Activity) return context
        context = context.baseContext
    }
    return null
}
