/*
 * Holds fixed, fully opaque colour constants grouped into named families, which the theme code
 * maps onto Material 3 colour roles. Within each family, a higher number suffix here gives a
 * lighter colour; for example, Ocean10 is near-black navy and Ocean95 is near-white.
 */
package com.quadevik.nuush.ui.theme

import androidx.compose.ui.graphics.Color

// ——— Ocean (primary) ———————————————————————————————————————————————
val Ocean10 = Color(0xFF001D36)
val Ocean20 = Color(0xFF003258)
val Ocean30 = Color(0xFF00497D)
val Ocean40 = Color(0xFF1565C0)
val Ocean60 = Color(0xFF42A5F5)
val Ocean80 = Color(0xFF9FCAFF)
val Ocean90 = Color(0xFFD1E4FF)
val Ocean95 = Color(0xFFE8F2FF)

// ——— Aqua (secondary) ——————————————————————————————————————————————
val Aqua40 = Color(0xFF00838F)
val Aqua80 = Color(0xFF80DEEA)
val Aqua90 = Color(0xFFC6F4FA)

// ——— Sun (tertiary) ————————————————————————————————————————————————
val Sun40 = Color(0xFFE65100)
val Sun80 = Color(0xFFFFCC80)
val Sun90 = Color(0xFFFFE0B2)

// ——— Mist (light surfaces) —————————————————————————————————————————
val Mist99 = Color(0xFFF4FAFF)
val Mist95 = Color(0xFFE9F1F9)

// ——— Night (dark surfaces) —————————————————————————————————————————
val Night10 = Color(0xFF0B1622)
val Night15 = Color(0xFF112131)
val Night20 = Color(0xFF1A2C3F)
