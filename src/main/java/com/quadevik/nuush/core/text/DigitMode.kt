package com.quadevik.nuush.core.text

/**
 * Numeric rendering strategy. Farsi/Arabic show digits in their localized form;
 * English shows plain (Latin) digits; math/parsing work in Latin digits and only
 * localize for display.
 */
enum class DigitMode { LOCALIZED, LATIN }
