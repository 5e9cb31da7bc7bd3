/*
 * Turns a connection status and a mandatory-update flag into the fixed texts and single button
 * action that the minimal screen shows. Each status branch builds a MinimalConnectionPresentation
 * directly. Connected and Checking ignore the flag and offer Stop. Paused, CoreMissing and
 * Disconnected offer Start, or Disabled with update wording when an update is mandatory.
 */
package com.calmeto.app.ui.minimal

import com.calmeto.app.ConnectionStatus

/**
 * Reads no state, so equal inputs give equal results: (Paused, true) yields Disabled, while
 * (Paused, false) yields Start.
 */
internal fun minimalConnectionPresentation(
    status: ConnectionStatus,
    mandatoryUpdate: Boolean
): MinimalConnectionPresentation = when (status) {
    // The update flag is not checked here, so an active tunnel can still be stopped when an update
    // is required.
    ConnectionStatus.Connected -> MinimalConnectionPresentation(
        badge = "SECURE",
        headline = "Соединение установлено",
        caption = "VPN работает",
        actionLabel = "Отключить",
        actionHint = "Остановить защищённый канал",
        accessibilityDescription = "VPN подключён. Отключить",
        action = MinimalConnectionAction.Stop
    )
    // Checking maps to Stop so the button cancels an attempt in progress; the one-minute hint is
    // only text, with no timeout applied here.
    ConnectionStatus.Checking -> MinimalConnectionPresentation(
        badge = "LINK",
        headline = "Проверяем соединение",
        caption = "Подключаем…",
        actionLabel = "Отменить",
        actionHint = "Проверяем маршруты, не дольше минуты",
        accessibilityDescription = "VPN подключается. Отменить",
        action = MinimalConnectionAction.Stop
    )
    // With an update required, the badge, headline and caption match the normal Paused branch;
    // only the action texts change and the action becomes Disabled.
    ConnectionStatus.Paused -> if (mandatoryUpdate) MinimalConnectionPresentation(
        badge = "PAUSE",
        headline = "Приостановлено",
        caption = "VPN на паузе",
        actionLabel = "Обновить приложение",
        actionHint = "Обновите приложение для подключения",
        accessibilityDescription = "Для подключения требуется обновление",
        action = MinimalConnectionAction.Disabled
    ) else MinimalConnectionPresentation(
        badge = "PAUSE",
        headline = "Приостановлено",
        caption = "VPN на паузе",
        actionLabel = "Продолжить",
        actionHint = "Запустить защищённый канал",
        accessibilityDescription = "VPN не подключён. Подключить",
        action = MinimalConnectionAction.Start
    )
    // CoreMissing keeps the ERROR badge in both branches, and without a required update it still
    // offers Start so the user can retry.
    ConnectionStatus.CoreMissing -> if (mandatoryUpdate) MinimalConnectionPresentation(
        badge = "ERROR",
        headline = "Не удалось подключиться",
        caption = "VPN недоступен",
        actionLabel = "Обновить приложение",
        actionHint = "Обновите приложение для подключения",
        accessibilityDescription = "Для подключения требуется обновление",
        action = MinimalConnectionAction.Disabled
    ) else MinimalConnectionPresentation(
        badge = "ERROR",
        headline = "Не удалось подключиться",
        caption = "VPN недоступен",
        actionLabel = "Подключить",
        actionHint = "Запустить защищённый канал",
        accessibilityDescription = "VPN не подключён. Подключить",
        action = MinimalConnectionAction.Start
    )
    // Disconnected's Start branch shares its hint and accessibility text with Paused and
    // CoreMissing.
    ConnectionStatus.Disconnected -> if (mandatoryUpdate) MinimalConnectionPresentation(
        badge = "IDLE",
        headline = "Готов к подключению",
        caption = "VPN выключен",
        actionLabel = "Обновить приложение",
        actionHint = "Обновите приложение для подключения",
        accessibilityDescription = "Для подключения требуется обновление",
        action = MinimalConnectionAction.Disabled
    ) else MinimalConnectionPresentation(
        badge = "IDLE",
        headline = "Готов к подключению",
        caption = "VPN выключен",
        actionLabel = "Подключить",
        actionHint = "Запустить защищённый канал",
        accessibilityDescription = "VPN не подключён. Подключить",
        action = MinimalConnectionAction.Start
    )
}
