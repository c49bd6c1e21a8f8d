package com.quadevik.nuush.data.model

/** User theme preference. */
enum class ThemeMode { SYSTEM, LIGHT, DARK }
