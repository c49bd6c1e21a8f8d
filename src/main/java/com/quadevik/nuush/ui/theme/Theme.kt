/*
 * Builds the app's Material 3 theme from two fixed colour schemes made of the palette constants
 * and one shape set, plus a composable that picks light or dark and can swap in wallpaper-based
 * colours before wrapping content in MaterialTheme. Roles not set in either scheme fall back to
 * the defaults of lightColorScheme or darkColorScheme. NuushTypography is supplied alongside the
 * shapes.
 */
package com.quadevik.nuush.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.quadevik.nuush.data.model.ThemeMode

/**
 * The light scheme uses darker tone-40 accents on near-white Mist surfaces, with Ocean10 content
 * on the Ocean90 and Aqua90 containers.
 */
private val LightColors = lightColorScheme(
    primary = Ocean40,
    onPrimary = Color.White,
    primaryContainer = Ocean90,
    onPrimaryContainer = Ocean10,

    secondary = Aqua40,
    onSecondary = Color.White,
    secondaryContainer = Aqua90,
    onSecondaryContainer = Ocean10,

    tertiary = Sun40,
    tertiaryContainer = Sun90,

    background = Mist99,
    surface = Mist99,
    surfaceVariant = Mist95,
    surfaceContainer = Mist95,
    surfaceContainerLow = Ocean95,
    surfaceContainerLowest = Color.White
)

/**
 * The dark scheme mirrors the light one, with light tone-80 accents and Night surfaces running
 * from Night10 up to Night20.
 */
private val DarkColors = darkColorScheme(
    primary = Ocean80,
    onPrimary = Ocean20,
    primaryContainer = Ocean30,
    onPrimaryContainer = Ocean90,

    secondary = Aqua80,
    secondaryContainer = Aqua40,
    tertiary = Sun80,
    tertiaryContainer = Sun40,

    background = Night10,
    surface = Night10,
    surfaceVariant = Night20,
    surfaceContainer = Night15,
    surfaceContainerLow = Night15,
    surfaceContainerLowest = Night10
)

val NuushShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(20.dp),
    large = RoundedCornerShape(28.dp),
    extraLarge = RoundedCornerShape(36.dp)
)

@Composable
fun NuushTheme(
    themeMode: ThemeMode = ThemeMode.SYSTEM,
    // When true (Android 12+), colours are taken from the wallpaper (Material You).
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    // SYSTEM reads the device setting during composition, so the theme follows the device when
    // that setting changes.
    val darkTheme = when (themeMode) {
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }

    val colorScheme = when {
        // Dynamic colours need API 31 (S); on older devices the dynamicColor flag is ignored and
        // the fixed schemes are used.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        darkTheme -> DarkColors
        else -> LightColors
    }

    MaterialTheme(
        colorScheme = colorScheme,
        shapes = NuushShapes,
        typography = NuushTypography,
        content = content
    )
}
