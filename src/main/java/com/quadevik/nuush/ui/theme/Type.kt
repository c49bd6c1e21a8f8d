/*
 * Builds the app's typography. A font family of four Vazirmatn weights is set up, and each of the
 * fifteen Material 3 default text styles is then copied onto that family. Size, line height,
 * weight and spacing keep their Material defaults; only the typeface changes. NuushTypography is
 * the value to hand to the theme.
 */
package com.quadevik.nuush.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.quadevik.nuush.R

/** Vazirmatn covers Persian, Arabic and Latin, so every language shares one typeface. */
val vazirmatn = FontFamily(
    Font(R.font.vazirmatn_regular, FontWeight.Normal),
    Font(R.font.vazirmatn_medium, FontWeight.Medium),
    Font(R.font.vazirmatn_bold, FontWeight.Bold),
    Font(R.font.vazirmatn_black, FontWeight.Black),
)

/**
 * Material's default type scale, which supplies every metric the app's styles keep.
 */
private val base = Typography()

/**
 * copy swaps only the font family. A style keeps its own weight, so titleSmall stays Medium and
 * now draws from vazirmatn_medium.
 */
private fun TextStyle.nuush(): TextStyle = copy(fontFamily = vazirmatn)

/** Material 3's type scale with every style set in [vazirmatn]. */
val NuushTypography = Typography(
    displayLarge = base.displayLarge.nuush(),
    displayMedium = base.displayMedium.nuush(),
    displaySmall = base.displaySmall.nuush(),
    headlineLarge = base.headlineLarge.nuush(),
    headlineMedium = base.headlineMedium.nuush(),
    headlineSmall = base.headlineSmall.nuush(),
    titleLarge = base.titleLarge.nuush(),
    titleMedium = base.titleMedium.nuush(),
    titleSmall = base.titleSmall.nuush(),
    bodyLarge = base.bodyLarge.nuush(),
    bodyMedium = base.bodyMedium.nuush(),
    bodySmall = base.bodySmall.nuush(),
    labelLarge = base.labelLarge.nuush(),
    labelMedium = base.labelMedium.nuush(),
    labelSmall = base.labelSmall.nuush(),
)
