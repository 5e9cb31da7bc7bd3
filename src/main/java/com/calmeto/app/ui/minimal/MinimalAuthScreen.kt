/*
 * Draws the pre-login screens with Jetpack Compose: a centered splash with the brand mark, a
 * caption and a running progress bar, and a scrolling sign-in list. MinimalAuthScreen reads
 * MainUiState only to decide which items appear, then hands state and actions to the item
 * composables that handle input. MinimalAuthBrand is the private header at the top of that list.
 * The splash and the header draw the same white glyph on a primary-colored square, just at
 * different sizes.
 */
package com.calmeto.app.ui.minimal

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calmeto.app.MainUiState
import com.calmeto.app.UiActions
import com.calmeto.app.ui.theme.VeilBorder
import com.calmeto.app.ui.theme.VeilBorderStrong
import com.calmeto.app.ui.theme.VeilMuted
import com.calmeto.app.ui.theme.VeilPrimary
import com.calmeto.app.ui.theme.VeilSoft
import com.calmeto.app.ui.theme.VeilText

@Composable
fun MinimalSplashScreen() {
    // The full-screen Box centers the column, so the splash content stays in the middle of the
    // screen whatever its size.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A 42dp glyph inside a 72dp square leaves a 15dp margin on every side.
            Box(
                modifier = Modifier
                    .size(72.dp)
                    .background(VeilPrimary)
                    .border(1.dp, VeilBorderStrong),
                contentAlignment = Alignment.Center
            ) { MinimalGlyph(MinimalGlyphType.Veil, Color.White, 42.dp) }
            Text("SATRIX VEIL", color = VeilText, fontSize = 18.sp, fontWeight = FontWeight.Medium, letterSpacing = 2.8.sp)
            // No progress value is passed, so the bar is indeterminate and keeps animating rather
            // than reporting real progress.
            LinearProgressIndicator(modifier = Modifier.width(144.dp).height(2.dp), color = VeilPrimary, trackColor = VeilBorder)
            Text("ПОДГОТОВКА ЗАЩИЩЁННОГО КАНАЛА", color = VeilSoft, fontSize = 9.sp, letterSpacing = 1.1.sp)
        }
    }
}

@Composable
fun MinimalAuthScreen(state: MainUiState, actions: UiActions) {
    // The handler is read once here, in composable scope, and passed to the login item so it can
    // open external links.
    val uriHandler = LocalUriHandler.current
    // statusBarsPadding keeps the first item below the status bar, and the 28dp top content
    // padding is added on top of that inset.
    LazyColumn(
        modifier = Modifier.fillMaxSize().statusBarsPadding(),
        contentPadding = PaddingValues(start = 20.dp, top = 28.dp, end = 20.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp)
    ) {
        item { MinimalAuthBrand() }
        // The update notice is added only when appUpdate is non-null, and then it sits just under
        // the header, above every sign-in option.
        if (state.appUpdate != null) item { UpdateNoticeItem(state, actions) }
        item { TelegramLoginItem(state, uriHandler) }
        item { EmailLoginItem(state, actions) }
        // When passwordEnabled is false, the list goes straight from the email item to the status
        // item.
        if (state.passwordEnabled) item { MinimalAuthFormItem(state, actions) }
        // The status item is always added and always comes last.
        item { MinimalAuthStatusItem(state) }
    }
}

@Composable
private fun MinimalAuthBrand() {
    Column(verticalArrangement = Arrangement.spacedBy(24.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A 28dp glyph inside a 46dp square leaves a 9dp margin on every side.
            Box(
                modifier = Modifier
                    .size(46.dp)
                    .background(VeilPrimary)
                    .border(1.dp, VeilBorderStrong),
                contentAlignment = Alignment.Center
            ) { MinimalGlyph(MinimalGlyphType.Veil, Color.White, 28.dp) }
            Spacer(Modifier.width(14.dp))
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text("SATRIX VEIL", color = VeilText, fontSize = 20.sp, fontWeight = FontWeight.Medium, letterSpacing = 2.7.sp)
                Text("ANDROID / 0.1.42", color = VeilSoft, fontSize = 9.sp, letterSpacing = 1.2.sp)
            }
        }
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The explicit line break keeps the headline on two lines at any screen width.
            Text("VPN, который\nпросто включается", color = VeilText, style = MaterialTheme.typography.displaySmall)
            Text(
                "Войдите один раз. Дальше достаточно выбрать локацию и нажать одну кнопку.",
                color = VeilMuted,
                fontSize = 14.sp,
                lineHeight = 21.sp
            )
        }
    }
}
