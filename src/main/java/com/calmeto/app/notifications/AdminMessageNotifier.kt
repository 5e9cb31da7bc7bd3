/*
 * Shows admin messages from the server as system notifications, posting each message id only once
 * per the stored set of shown ids. showNew checks that posting is allowed, creates the channels,
 * then posts unseen messages in ascending id order and saves the ids that posted without error. A
 * process-wide lock serializes this read-post-save sequence across all instances, so two
 * overlapping calls cannot both see an id as unseen. The message id, clamped to 1..Int.MAX_VALUE,
 * serves as both the notification id and the PendingIntent request code, which lets dismiss cancel
 * the same notification.
 */
package com.calmeto.app.notifications

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.calmeto.app.R
import com.calmeto.app.appLaunchIntent
import com.calmeto.app.data.AppSettings
import com.calmeto.app.data.MobileAdminMessage
import com.calmeto.app.updateBrowserIntent

class AdminMessageNotifier(
    private val context: Context,
    private val settings: AppSettings,
) {
    /**
     * Uses the same clamping as tryPost so the ids match; for example, ids 0 and -5 both map to 1,
     * so such messages share one notification slot.
     */
    fun dismiss(messageId: Long) {
        NotificationManagerCompat.from(context)
            .cancel(messageId.coerceIn(1, Int.MAX_VALUE.toLong()).toInt())
    }

    fun showNew(messages: List<MobileAdminMessage>) {
        synchronized(POST_LOCK) {
            // Returning before touching settings records nothing, so messages that were skipped
            // here are offered again on the next call.
            if (messages.isEmpty() || !canPostNotifications()) return
            ensureChannels()
            // Snapshot taken under the lock; it is merged with the new ids and written back once
            // at the end.
            val alreadyShown = settings.shownAdminMessageIds
            val newlyShown = mutableSetOf<Long>()
            messages
                .sortedBy { it.id }
                .forEach { message ->
                    if (message.id in alreadyShown || !tryPost(message)) return@forEach
                    newlyShown.add(message.id)
                }
            if (newlyShown.isNotEmpty()) {
                // The union keeps every earlier id; the write is skipped when nothing new was
                // posted.
                settings.shownAdminMessageIds = alreadyShown + newlyShown
            }
        }
    }

    /**
     * Any exception from building or posting the notification becomes false.
     */
    private fun tryPost(message: MobileAdminMessage): Boolean = runCatching {
        NotificationManagerCompat.from(context).notify(
            message.id.coerceIn(1, Int.MAX_VALUE.toLong()).toInt(),
            buildNotification(message),
        )
    }.isSuccess

    /**
     * The collapsed text is cut to 120 characters and the title to 80, while the expanded style
     * shows the full body; only kind "app_update" uses the update channel and status category, and
     * every other kind falls back to the message channel.
     */
    private fun buildNotification(message: MobileAdminMessage): Notification =
        NotificationCompat.Builder(
            context,
            when (message.kind) {
                "app_update" -> UPDATE_CHANNEL_ID
                else -> MESSAGE_CHANNEL_ID
            },
        )
            .setSmallIcon(R.drawable.ic_stat_satrix)
            .setContentTitle(message.title.take(80))
            .setContentText(message.body.take(120))
            .setStyle(NotificationCompat.BigTextStyle().bigText(message.body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setCategory(
                when (message.kind) {
                    "app_update" -> NotificationCompat.CATEGORY_STATUS
                    else -> NotificationCompat.CATEGORY_MESSAGE
                },
            )
            .setOnlyAlertOnce(true)
            .setAutoCancel(true)
            .setContentIntent(messageIntent(message))
            .build()

    private fun messageIntent(message: MobileAdminMessage): PendingIntent {
        if (message.kind == "app_update") {
            // If building the browser intent throws or returns null, control falls through to
            // opening the app instead.
            runCatching { updateBrowserIntent(context, "https://app-updates.example/update/android") }
                .getOrNull()
                ?.let {
                    return PendingIntent.getActivity(
                        context,
                        message.id.coerceIn(1, Int.MAX_VALUE.toLong()).toInt(),
                        it,
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                    )
                }
        }
        return openAppIntent(message.id)
    }

    private fun openAppIntent(messageId: Long): PendingIntent {
        val intent = appLaunchIntent(context).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            // The receiving activity can read this extra to identify which message was tapped.
            putExtra("admin_message_id", messageId)
        }
        // A distinct request code per message keeps each notification's PendingIntent separate;
        // FLAG_UPDATE_CURRENT refreshes the extras when a code is reused.
        return PendingIntent.getActivity(
            context,
            messageId.coerceIn(1, Int.MAX_VALUE.toLong()).toInt(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    private fun ensureChannels() {
        // Notification channels exist only from API 26, and older versions post without them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java)
        // Channels are created only when missing, so the app never resets settings the user has
        // changed on an existing channel.
        if (manager.getNotificationChannel(MESSAGE_CHANNEL_ID) == null) {
            // Keep the new channel muted if the user had muted the previous one.
            val oldImportance = manager.getNotificationChannel("calmeto_messages_v2")?.importance
                ?: NotificationManager.IMPORTANCE_DEFAULT
            manager.createNotificationChannel(
                NotificationChannel(
                    MESSAGE_CHANNEL_ID,
                    "Сообщения CALMETO",
                    if (oldImportance == NotificationManager.IMPORTANCE_NONE) {
                        NotificationManager.IMPORTANCE_NONE
                    } else {
                        NotificationManager.IMPORTANCE_HIGH
                    },
                ).apply { description = "Сообщения сервиса и поддержки" },
            )
        }
        if (manager.getNotificationChannel(UPDATE_CHANNEL_ID) == null) {
            manager.createNotificationChannel(
                NotificationChannel(
                    UPDATE_CHANNEL_ID,
                    "Обновления CALMETO",
                    NotificationManager.IMPORTANCE_HIGH,
                ).apply { description = "Важные обновления приложения" },
            )
        }
    }

    /**
     * Both the app-wide notification switch and, from API 33, the runtime POST_NOTIFICATIONS
     * permission must allow posting.
     */
    private fun canPostNotifications(): Boolean {
        val manager = NotificationManagerCompat.from(context)
        return manager.areNotificationsEnabled() &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS,
                ) == PackageManager.PERMISSION_GRANTED)
    }

    private companion object {
        const val MESSAGE_CHANNEL_ID = "calmeto_messages_v3"
        const val UPDATE_CHANNEL_ID = "calmeto_updates_v2"
        /**
         * Shared by every notifier instance because it lives in the companion object, so separate
         * callers such as the worker still exclude each other.
         */
        val POST_LOCK = Any()
    }
}
