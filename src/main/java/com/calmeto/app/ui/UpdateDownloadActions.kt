/*
 * Shows a download button that launches updateBrowserIntent for the given url, a second button
 * that copies UPDATE_HELP_URL to the clipboard, and one status line set by whichever button was
 * tapped last. The copy button always uses UPDATE_HELP_URL, even when a different url is passed.
 */
package com.calmeto.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.calmeto.app.UPDATE_HELP_URL
import com.calmeto.app.updateBrowserIntent

@Composable
fun UpdateDownloadActions(
    url: String = UPDATE_HELP_URL,
    label: String = "Скачать обновление",
) {
    val context = LocalContext.current
    // Keyed on url, so passing a new url resets the message to null and hides it.
    var status by remember(url) { mutableStateOf<String?>(null) }

    Button(
        onClick = {
            status = try {
                // startActivity throws when nothing can handle the intent; any Exception is turned
                // into the copy-the-link hint instead of failing the click.
                context.startActivity(updateBrowserIntent(context, url))
                "Загрузка открыта в браузере. Затем откройте скачанный APK и нажмите «Обновить»."
            } catch (_: Exception) {
                "Не удалось открыть браузер. Скопируйте ссылку и вставьте её в адресную строку браузера."
            }
        },
    ) {
        Text(label)
    }

    TextButton(
        onClick = {
            val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            manager.setPrimaryClip(ClipData.newPlainText("Обновление CALMETO", UPDATE_HELP_URL))
            status = "Ссылка скопирована. Вставьте её в адресную строку браузера."
        },
    ) {
        Text("Скопировать безопасную ссылку обновления")
    }

    status?.let { Text(it) }
}
