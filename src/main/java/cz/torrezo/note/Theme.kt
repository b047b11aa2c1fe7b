/*
 * Defines the app's dark and light colour palettes and its Geist-based text styles, then installs
 * them for Compose. NoteTheme picks a palette from its flag, publishes it through LocalNoteColors
 * for custom drawing code, and also maps it onto a Material 3 ColorScheme so stock components
 * match. NoteTypography only swaps font families into the default Material type scale, while
 * noteText builds one-off styles with the same fonts. Both font families are built once, when the
 * file's top-level values are first initialised.
 */
package cz.torrezo.note

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.TextUnit

/**
 * OpenType feature tag for tabular (fixed-width) figures, the same string noteText sets when
 * tabular is true.
 */
const val TNUM = "tnum"

/**
 * Arguments are positional, so their order must match the NoteColors constructor; the leading true
 * marks the palette dark, which material() reads to start from darkColorScheme.
 */
val DarkColors = NoteColors(
    true,
    Color(0xFF000000),
    Color(0xFF18181B),
    Color(0xFF1C1C1F),
    Color(0xFF2A2A2F),
    Color.Black.copy(alpha = 0.8f),
    Color(0xFF0C0C0E),
    Color(0xFF161618),
    Color(0xFF26262B),
    Color(0xFF1F1F23),
    Color(0xFF3A3A40),
    Color(0xFF34343A),
    Color(0xFFF4F4F5),
    Color(0xFFECECEE),
    Color(0xFFE4E4E7),
    Color(0xFFB4B4BA),
    Color(0xFFC9C9CF),
    Color(0xFF86868E),
    Color(0xFF52D273),
    Color(0xFF04210D),
    Color(0xFF52D273).copy(alpha = 0.14f),
    Color(0xFF52D273).copy(alpha = 0.1f),
    Color(0xFF2E1917),
    Color(0xFFF5B7A8),
    Color(0xFFFF9D5C),
    Color.Black.copy(alpha = 0.7f),
    listOf(
        Color(0xFF18181B), // Plain
        Color(0xFF34201F), // Red
        Color(0xFF352519), // Orange
        Color(0xFF322D17), // Yellow
        Color(0xFF1C301F), // Green
        Color(0xFF17302F), // Teal
        Color(0xFF1C2636), // Blue
        Color(0xFF2B2036), // Purple
        Color(0xFF34202D)  // Pink
    )
)

/**
 * Same positional order as DarkColors; the leading false makes material() start from
 * lightColorScheme.
 */
val LightColors = NoteColors(
    false,
    Color(0xFFFFFFFF),
    Color(0xFFF0F0F2),
    Color(0xFFFFFFFF),
    Color(0xFFE2E2E6),
    Color(0xFF14141E).copy(alpha = 0.14f),
    Color(0xFFF0F0F2),
    Color(0xFFFFFFFF),
    Color(0xFFE4E4E7),
    Color(0xFFF0F0F2),
    Color(0xFFD4D4D8),
    Color(0xFFD4D4D8),
    Color(0xFF0E0E10),
    Color(0xFF18181B),
    Color(0xFF1F1F23),
    Color(0xFF52525B),
    Color(0xFF3F3F46),
    Color(0xFF6B6B73),
    Color(0xFF15803D),
    Color(0xFFFFFFFF),
    Color(0xFF15803D).copy(alpha = 0.1f),
    Color(0xFF15803D).copy(alpha = 0.08f),
    Color(0xFFFDECEA),
    Color(0xFFB42318),
    Color(0xFFC2410C),
    Color(0xFF0F0F14).copy(alpha = 0.4f),
    listOf(
        Color(0xFFF0F0F2), // Plain
        Color(0xFFFCE3E1), // Red
        Color(0xFFFDE8D5), // Orange
        Color(0xFFF8F0C8), // Yellow
        Color(0xFFDDF3E2), // Green
        Color(0xFFD8F1EF), // Teal
        Color(0xFFDEEAFA), // Blue
        Color(0xFFEBE2F8), // Purple
        Color(0xFFFAE1EE)  // Pink
    )
)

/**
 * Indexed in parallel with the nine-entry tile lists in both palettes, so index 0 is Plain and
 * index 8 is Pink; adding a colour means inserting it at the same position in all three lists.
 */
val TileColourNames = listOf("Plain", "Red", "Orange", "Yellow", "Green", "Teal", "Blue", "Purple", "Pink")

/**
 * Composables outside NoteTheme read DarkColors as the default. Because the local is static, a new
 * provided value recomposes the whole provided subtree rather than tracking individual readers.
 */
val LocalNoteColors = staticCompositionLocalOf { DarkColors }

/**
 * Registers one variable font resource three times, once per weight, so a single file serves
 * Normal, Medium and SemiBold.
 */
private fun variable(res: Int): FontFamily {
    return FontFamily(listOf(FontWeight.Normal, FontWeight.Medium, FontWeight.SemiBold).map {
        // Each entry pins the font's weight axis to its own weight, for example 500 for Medium, so
        // the variable file renders at the requested weight.
        Font(res, it, variationSettings = FontVariation.Settings(FontVariation.weight(it.weight)))
    })
}

val Geist = variable(R.font.geist)
val GeistMono = variable(R.font.geist_mono)

/**
 * Starts from the stock Material Typography and replaces the font family in all fifteen styles.
 */
private val NoteTypography = Typography().let { base ->
    // Families only — the preset sizes and line heights stay.
    fun Typography.withGeist() = copy(
        displayLarge = displayLarge.copy(fontFamily = Geist),
        displayMedium = displayMedium.copy(fontFamily = Geist),
        displaySmall = displaySmall.copy(fontFamily = Geist),
        headlineLarge = headlineLarge.copy(fontFamily = Geist),
        headlineMedium = headlineMedium.copy(fontFamily = Geist),
        headlineSmall = headlineSmall.copy(fontFamily = Geist),
        titleLarge = titleLarge.copy(fontFamily = Geist),
        titleMedium = titleMedium.copy(fontFamily = Geist),
        titleSmall = titleSmall.copy(fontFamily = Geist),
        bodyLarge = bodyLarge.copy(fontFamily = Geist),
        bodyMedium = bodyMedium.copy(fontFamily = Geist),
        bodySmall = bodySmall.copy(fontFamily = Geist),
        labelLarge = labelLarge.copy(fontFamily = Geist),
        labelMedium = labelMedium.copy(fontFamily = Geist),
        labelSmall = labelSmall.copy(fontFamily = Geist)
    )
    // The extension applies to base, the default Typography, so only fonts differ from Material's
    // defaults.
    base.withGeist()
}

/**
 * Geist text style with centred line height and no font padding; [tabular] turns on
 * tabular figures ("tnum"), [mono] picks Geist Mono.
 */
fun noteText(
    size: TextUnit,
    weight: FontWeight = FontWeight.Normal,
    color: Color = Color.Unspecified,
    lineHeight: TextUnit = TextUnit.Unspecified,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    mono: Boolean = false,
    tabular: Boolean = false,
): TextStyle = TextStyle(
    color = color, fontSize = size, fontWeight = weight,
    fontFamily = if (mono) GeistMono else Geist,
    fontFeatureSettings = if (tabular) "tnum" else null,
    letterSpacing = letterSpacing,
    lineHeight = lineHeight,
    platformStyle = PlatformTextStyle(includeFontPadding = false),
    lineHeightStyle = LineHeightStyle(
        alignment = LineHeightStyle.Alignment.Center,
        trim = LineHeightStyle.Trim.None
    )
)

/** Project our palette onto the Material 3 roles stock components read. */
private fun NoteColors.material(): ColorScheme {
    // The stock scheme supplies every role that the copy below does not set.
    val scheme = if (dark) darkColorScheme() else lightColorScheme()
    // Several roles share one palette colour, for example primary, secondary, tertiary and
    // inversePrimary are all accent. A transparent surfaceTint stops Material from tinting
    // elevated surfaces with the primary colour.
    return scheme.copy(
        primary = accent,
        onPrimary = onAccent,
        primaryContainer = accentTint,
        onPrimaryContainer = text,
        inversePrimary = accent,
        secondary = accent,
        onSecondary = onAccent,
        secondaryContainer = accentTint,
        onSecondaryContainer = text,
        tertiary = accent,
        onTertiary = onAccent,
        background = bg,
        onBackground = text,
        surface = bg,
        onSurface = text,
        surfaceVariant = tile,
        onSurfaceVariant = muted,
        surfaceTint = Color.Transparent,
        inverseSurface = text,
        inverseOnSurface = bg,
        error = error,
        onError = bg,
        errorContainer = dangerBg,
        onErrorContainer = dangerFg,
        outline = outline,
        outlineVariant = sheetBorder,
        scrim = scrim,
        surfaceContainer = sheet,
        surfaceContainerHigh = sheet,
        surfaceContainerHighest = sheetButton,
        surfaceContainerLow = sheet,
        surfaceContainerLowest = bg
    )
}

@Composable
fun NoteTheme(dark: Boolean, content: @Composable () -> Unit) {
    // Chosen on every composition, so flipping dark swaps both the local palette and the Material
    // scheme together.
    val colours = if (dark) DarkColors else LightColors
    // The palette is provided outside MaterialTheme, so content sees both LocalNoteColors and the
    // matching MaterialTheme values.
    CompositionLocalProvider(LocalNoteColors provides colours) {
        // material() builds a fresh ColorScheme each time NoteTheme recomposes.
        MaterialTheme(
            colorScheme = colours.material(),
            typography = NoteTypography,
            content = content
        )
    }
}
