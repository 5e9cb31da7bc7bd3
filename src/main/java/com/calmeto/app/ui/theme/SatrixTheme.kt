/*
 * Builds the app's Compose theme from a chosen AppAppearance and the system dark-mode flag.
 * SatrixTheme picks one of four custom palettes, derives a Material color scheme from it, chooses
 * typography and shapes for the appearance, and publishes the palette, the appearance and a
 * reduced-motion flag through composition locals before handing the content to MaterialTheme. The
 * Veil* getters and CurrentAppearance read those locals, so they return the active values only
 * when called inside SatrixTheme's content. Outside it they fall back to the Minimal dark palette
 * and the Minimal appearance.
 */
package com.calmeto.app.ui.theme

import android.provider.Settings
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calmeto.app.data.AppAppearance

/**
 * Static locals recompose everything under the provider when the value changes, instead of
 * tracking individual readers. The default lambda runs only when no provider is present, so it can
 * refer to the palette declared below.
 */
private val LocalVeilPalette = staticCompositionLocalOf { MinimalDarkPalette }
private val LocalAppearance = staticCompositionLocalOf { AppAppearance.Minimal }

/**
 * This local is public so screens can read it or override it. It is false when no SatrixTheme is
 * above the caller.
 */
val LocalReducedMotion: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

/**
 * These accent colors stay the same for every appearance and for light and dark mode, unlike the
 * palette colors below.
 */
val VeilPrimary = Color(0xFF2F80FF)
val VeilCyan = Color(0xFF67E8F9)
val VeilMint = Color(0xFF55D98A)
val VeilRed = Color(0xFFFF4658)
val VeilAmber = Color(0xFFF2C96D)

/**
 * Both Minimal palettes are fully opaque, and bg equals bgDeep, so there is no background gradient
 * contrast.
 */
private val MinimalDarkPalette = VeilPalette(
    bg = Color(0xFF080A0E), bgDeep = Color(0xFF080A0E),
    surface = Color(0xFF0D1117), surfaceStrong = Color(0xFF11161E),
    control = Color(0xFF151B24), border = Color(0xFF313A47),
    borderStrong = Color(0xFF67A5FF), text = Color(0xFFF3F6FA),
    muted = Color(0xFFAAB3C0), soft = Color(0xFF737D8A),
    grid = Color(0x263E4856)
)

private val MinimalLightPalette = VeilPalette(
    bg = Color(0xFFF4F6F8), bgDeep = Color(0xFFF4F6F8),
    surface = Color(0xFFFAFBFC), surfaceStrong = Color(0xFFFFFFFF),
    control = Color(0xFFEDF0F4), border = Color(0xFFC7CDD6),
    borderStrong = Color(0xFF236ED8), text = Color(0xFF10141A),
    muted = Color(0xFF576170), soft = Color(0xFF7B8592),
    grid = Color(0x1F687383)
)

/**
 * Several Classic dark colors have an alpha below FF. For example, surface 0xE6 is about 90%
 * opaque, so whatever is drawn beneath shows through.
 */
private val ClassicDarkPalette = VeilPalette(
    bg = Color(0xFF07101A), bgDeep = Color(0xFF03070C),
    surface = Color(0xE60D1722), surfaceStrong = Color(0xF6121E2B),
    control = Color(0xCC111D2A), border = Color(0x334C6B86),
    borderStrong = Color(0x8058A9FF), text = Color(0xFFF3F8FF),
    muted = Color(0xB8D5E2EF), soft = Color(0x80D5E2EF),
    grid = Color(0x244C6B86)
)

private val ClassicLightPalette = VeilPalette(
    bg = Color(0xFFF5F8FC), bgDeep = Color(0xFFEAF0F7),
    surface = Color(0xFFFDFEFF), surfaceStrong = Color(0xFFFFFFFF),
    control = Color(0xFFEAF1F8), border = Color(0xFFD5E0EA),
    borderStrong = Color(0xFF84BDF7), text = Color(0xFF0E1B2A),
    muted = Color(0xFF526477), soft = Color(0xFF8492A3),
    grid = Color(0x33A9B8C8)
)

/**
 * Only the listed styles are overridden. Every other Typography slot keeps its Material default.
 */
private val MinimalTypography = Typography(
    displaySmall = TextStyle(fontSize = 36.sp, fontWeight = FontWeight.Normal, lineHeight = 40.sp),
    headlineSmall = TextStyle(fontSize = 26.sp, fontWeight = FontWeight.Medium, lineHeight = 31.sp),
    titleLarge = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.Medium, lineHeight = 25.sp),
    bodyLarge = TextStyle(fontSize = 16.sp, lineHeight = 23.sp),
    bodyMedium = TextStyle(fontSize = 14.sp, lineHeight = 20.sp),
    labelLarge = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.SemiBold, lineHeight = 18.sp),
    labelSmall = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.Medium, lineHeight = 14.sp)
)

/**
 * Minimal corners use 2 to 4 dp. Classic uses the default Shapes() instead.
 */
private val MinimalShapes = Shapes(
    extraSmall = RoundedCornerShape(2.dp),
    small = RoundedCornerShape(2.dp),
    medium = RoundedCornerShape(3.dp),
    large = RoundedCornerShape(4.dp),
    extraLarge = RoundedCornerShape(4.dp)
)

/**
 * Each getter reads the local at call time, so it must be called during composition and tracks
 * whichever palette the nearest SatrixTheme provides.
 */
val VeilBg: Color
    @Composable get() = LocalVeilPalette.current.bg

val VeilBgDeep: Color
    @Composable get() = LocalVeilPalette.current.bgDeep

val VeilSurface: Color
    @Composable get() = LocalVeilPalette.current.surface

val VeilSurfaceStrong: Color
    @Composable get() = LocalVeilPalette.current.surfaceStrong

val VeilControl: Color
    @Composable get() = LocalVeilPalette.current.control

val VeilBorder: Color
    @Composable get() = LocalVeilPalette.current.border

val VeilBorderStrong: Color
    @Composable get() = LocalVeilPalette.current.borderStrong

val VeilText: Color
    @Composable get() = LocalVeilPalette.current.text

val VeilMuted: Color
    @Composable get() = LocalVeilPalette.current.muted

val VeilSoft: Color
    @Composable get() = LocalVeilPalette.current.soft

val VeilGrid: Color
    @Composable get() = LocalVeilPalette.current.grid

val CurrentAppearance: AppAppearance
    @Composable get() = LocalAppearance.current

@Composable
fun SatrixTheme(
    appearance: AppAppearance,
    content: @Composable () -> Unit
) {
    val darkTheme = isSystemInDarkTheme()
    // Because this is an expression, the when must cover every AppAppearance value.
    val palette = when (appearance) {
        AppAppearance.Minimal -> if (darkTheme) MinimalDarkPalette else MinimalLightPalette
        AppAppearance.Classic -> if (darkTheme) ClassicDarkPalette else ClassicLightPalette
    }
    // Classic falls back to the stock Material typography and shapes.
    val typography = if (appearance == AppAppearance.Minimal) MinimalTypography else Typography()
    val shapes = if (appearance == AppAppearance.Minimal) MinimalShapes else Shapes()
    // The two branches pass identical arguments. Roles that are not set, such as onBackground,
    // take their defaults from darkColorScheme or lightColorScheme.
    val colorScheme = if (darkTheme) {
        darkColorScheme(
            primary = VeilPrimary,
            onPrimary = Color.White,
            secondary = if (appearance == AppAppearance.Minimal) VeilPrimary else VeilCyan,
            tertiary = VeilMint,
            background = palette.bg,
            surface = palette.surface,
            onSurface = palette.text,
            surfaceVariant = palette.control,
            onSurfaceVariant = palette.muted,
            error = VeilRed,
            outline = palette.border
        )
    } else {
        lightColorScheme(
            primary = VeilPrimary,
            onPrimary = Color.White,
            secondary = if (appearance == AppAppearance.Minimal) VeilPrimary else VeilCyan,
            tertiary = VeilMint,
            background = palette.bg,
            surface = palette.surface,
            onSurface = palette.text,
            surfaceVariant = palette.control,
            onSurfaceVariant = palette.muted,
            error = VeilRed,
            outline = palette.border
        )
    }

    val context = LocalContext.current
    // Motion counts as reduced when the system animator duration scale is set to 0.
    val reducedMotion = try {
        // The 1f fallback covers a missing setting. The value is read on each recomposition and is
        // not observed, so a changed setting only applies the next time this function recomposes.
        val scale = Settings.Global.getFloat(
            context.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1f
        )
        scale == 0f
    } catch (_: Throwable) { false }
    // The locals wrap MaterialTheme, so content sees both the Veil values and the Material theme
    // values.
    CompositionLocalProvider(
        LocalVeilPalette provides palette,
        LocalAppearance provides appearance,
        LocalReducedMotion provides reducedMotion
    ) {
        MaterialTheme(
            colorScheme = colorScheme,
            typography = typography,
            shapes = shapes,
            content = content
        )
    }
}
