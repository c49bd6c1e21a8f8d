package com.quadevik.nuush.core.text

/**
 * Numeral text policy. App-generated numerals use the active language's local
 * digits — Persian digits for `fa`, Arabic-Indic digits for `ar`, ASCII digits
 * for `en`.
 *
 * Parsing accepts Latin, Arabic-Indic or Persian digits and normalizes them to
 * one numeric value — see [parseInt] and [parseDouble].
 *
 * Localized helpers choose digits by the given app language, not by the current
 * Locale.
 */
object Digits {

    private const val PERSIAN = "۰۱۲۳۴۵۶۷۸۹"
    private const val ARABIC = "٠١٢٣٤٥٦٧٨٩" // U+0660.. Arabic-Indic

    /** Localizes ASCII digits in [text] using [mode]. Non-digit characters pass through. */
    fun localize(text: String, language: AppLanguage, mode: DigitMode = DigitMode.LOCALIZED): String {
        // The LATIN and EN paths go through toLatin, so Persian or Arabic-Indic digits in the
        // input come out as ASCII too.
        if (mode == DigitMode.LATIN || language == AppLanguage.EN) return toLatin(text)
        val zero = if (language == AppLanguage.AR) ARABIC else PERSIAN
        val sb = StringBuilder(text.length)
        for (i in text.indices) {
            val ch = text[i]
            val code = ch.code
            // A period needs a digit on both sides: "3.5" gets U+066B, but ".5", "5." and "v.2"
            // keep it.
            when {
                // Index lookup by offset from '0': '7' (0x37) takes position 7 of the chosen digit
                // table.
                code in 0x30..0x39 -> sb.append(zero[code - 0x30])
                // An ASCII decimal point between two digits renders as the
                // ARABIC DECIMAL SEPARATOR (U+066B); other periods stay untouched.
                code == 0x2E && i > 0 && i < text.length - 1 &&
                    text[i - 1].isDigit() && text[i + 1].isDigit() ->
                    sb.append('\u066B') // ARABIC DECIMAL SEPARATOR
                else -> sb.append(ch)
            }
        }
        return sb.toString()
    }

    /** Converts Persian or Arabic-Indic digits (and ARABIC DECIMAL SEPARATOR) in [text] to ASCII digits. */
    fun toLatin(text: String): String {
        val sb = StringBuilder(text.length)
        for (ch in text) {
            // A character in neither table passes through unchanged.
            val p = PERSIAN.indexOf(ch)
            val a = ARABIC.indexOf(ch)
            when {
                p >= 0 -> sb.append('0' + p)
                a >= 0 -> sb.append('0' + a)
                ch == '\u066B' -> sb.append('.') // decimal separator back to the numeric value
                // This comma is later removed by parseInt and parseDouble, so "١٬٢٥٠" parses as
                // 1250.
                ch == '\u066C' -> sb.append(',') // ARABIC THOUSANDS SEPARATOR → grouping comma
                else -> sb.append(ch)
            }
        }
        return sb.toString()
    }

    /** Parses an integer from text in any supported script. */
    fun parseInt(text: String): Int? = toLatin(text).trim().replace(",", "").toIntOrNull()

    /** Parses a decimal from text in any supported script; commas are dropped as grouping separators. */
    fun parseDouble(text: String): Double? = toLatin(text).trim().replace(",", "").toDoubleOrNull()
}
