/*
 * Draws a fixed notice for the AmneziaWG 3.1 option: a header row with the name and an amber
 * experimental tag, then a muted line saying it can be chosen manually but is not yet checked on a
 * real Android device. It takes no parameters and holds no state.
 */
package com.calmeto.app.ui.minimal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calmeto.app.ui.theme.VeilAmber as veilAmber
import com.calmeto.app.ui.theme.VeilMuted as veilMuted
import com.calmeto.app.ui.theme.VeilText as veilText

@Composable
fun AwgExperimentalNote() {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // fillMaxWidth with SpaceBetween pushes the tag to the right edge, and Top aligns the 14sp
        // and 12sp labels along their tops.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text("AmneziaWG 3.1", color = veilText, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Text("Экспериментально", color = veilAmber, fontSize = 12.sp)
        }
        Text(
            "Доступен для ручного выбора. Проверка на реальном Android ещё не пройдена.",
            color = veilMuted,
            fontSize = 12.sp,
        )
    }
}
