/*
 * Builds the app's always-dark Material 3 theme from an accent name, an AMOLED flag and the app
 * settings. The accent name becomes one colour, the AMOLED flag picks the background and surface
 * shades, and both go into a single dark colour scheme. The app's reduce-animations setting is
 * combined with the system animator scale, and the font scale is multiplied by the settings'
 * slider. These results are provided as composition locals around MaterialTheme, so any content
 * can read them, and the system bars are painted to match the background after each composition.
 */
package com.example.ui.theme

import android.app.Activity
import android.provider.Settings
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Density
import androidx.core.view.WindowCompat
import com.example.data.model.AppSettings

/**
 * Defaults apply only when content reads these locals outside MyApplicationTheme's provider.
 */
val LocalThemeAccent = compositionLocalOf<Color> { AnimeGreen }
val LocalAppSettings = compositionLocalOf<AppSettings> { AppSettings() }
val LocalReducedMotion = compositionLocalOf<Boolean> { false }

fun getThemeAccentColor(accentName: String): Color {
    // The match ignores case, and any unknown name falls back to AnimeGreen, including the
    // "Emerald" default of MyApplicationTheme.
    return when (accentName.lowercase()) {
        "indigo" -> Color(0xFF536DFE)
        "sakura" -> Color(0xFFFF4081)
        "violet" -> Color(0xFFB388FF)
        "cyan" -> AccentCyan
        "gold" -> Color(0xFFFFD54F)
        "amber" -> Color(0xFFFFB300)
        "crimson" -> Color(0xFFFF5252)
        else -> AnimeGreen
    }
}

@Composable
fun rememberIsReducedMotion(appSettingReduceAnimations: Boolean): Boolean {
    val context = LocalContext.current
    // A zero animator duration scale means the system has animations turned off. The value is read
    // once per context and is not re-read while that context stays the same. Any failure counts as
    // motion allowed.
    val systemReduceMotion = remember(context) {
        try {
            Settings.Global.getFloat(
                context.contentResolver,
                Settings.Global.ANIMATOR_DURATION_SCALE,
                1f
            ) <= 0f
        } catch (e: Throwable) {
            false
        }
    }
    return appSettingReduceAnimations || systemReduceMotion
}

/**
 * By default appSettings is built from themeAccent and amoled. The colours always come from those
 * two parameters, not from appSettings.
 */
@Composable
fun MyApplicationTheme(
    themeAccent: String = "Emerald",
    amoled: Boolean = false,
    appSettings: AppSettings = AppSettings(themeAccent = themeAccent, amoledMode = amoled),
    content: @Composable () -> Unit
) {
    val accentColor = getThemeAccentColor(themeAccent)
    
    // AMOLED background override
    val bgColor = if (amoled) Color.Black else DarkBackground
    val surfaceColor = if (amoled) Color(0xFF0A0A0A) else DarkSurface // slightly lighter surface for contrast
    val surfaceVarColor = if (amoled) Color(0xFF141414) else DarkSurfaceVariant

    val reducedMotion = rememberIsReducedMotion(appSettings.reduceAnimations)
    
    // Scale density for font size sliders
    val currentDensity = LocalDensity.current
    // Only the font scale changes; the pixel density is kept. For example, with a system font
    // scale of 1.0, a multiplier of 2.0 is clamped to 1.25 and a multiplier of 0.5 to 0.85.
    val customDensity = remember(currentDensity, appSettings.fontScaleMultiplier) {
        Density(
            density = currentDensity.density,
            fontScale = currentDensity.fontScale * appSettings.fontScaleMultiplier.coerceIn(0.85f, 1.25f)
        )
    }

    val customColorScheme = darkColorScheme(
        primary = accentColor,
        onPrimary = bgColor, // Contrast text
        primaryContainer = accentColor.copy(alpha = 0.2f),
        onPrimaryContainer = accentColor,
        secondary = accentColor,
        onSecondary = bgColor,
        tertiary = AccentYellow,
        background = bgColor,
        onBackground = TextPrimary,
        surface = surfaceColor,
        onSurface = TextPrimary,
        surfaceVariant = surfaceVarColor,
        onSurfaceVariant = TextSecondary,
        error = AccentRed,
        onError = TextPrimary,
        outline = DarkBorder
    )

    val view = LocalView.current
    // Edit mode, as in previews, has no real window to change, so the bar styling is skipped
    // there.
    if (!view.isInEditMode) {
        SideEffect {
            // Only a context that is itself an Activity yields a window; any other context leaves
            // the bars untouched.
            val window = (view.context as? Activity)?.window
            if (window != null) {
                window.statusBarColor = bgColor.toArgb()
                window.navigationBarColor = bgColor.toArgb()
                WindowCompat.getInsetsController(window, view).apply {
                    // Dark bar backgrounds need light icons, so both light-appearance flags stay
                    // off.
                    isAppearanceLightStatusBars = false
                    isAppearanceLightNavigationBars = false
                }
            }
        }
    }

    // Overriding LocalDensity here means MaterialTheme and all content resolve sp sizes with the
    // scaled font factor.
    CompositionLocalProvider(
        LocalThemeAccent provides accentColor,
        LocalAppSettings provides appSettings,
        LocalReducedMotion provides reducedMotion,
        LocalDensity provides customDensity
    ) {
        MaterialTheme(
            colorScheme = customColorScheme,
            typography = Typography,
            content = content
        )
    }
}
