package com.quadevik.nuush.core.text

/**
 * Custom-name sanitation: trim, collapse internal whitespace to single spaces,
 * and cap the length.
 */
object Names {

    /** Maximum length of a custom cup or drink name. */
    const val MAX_LENGTH = 24

    /**
     * Tabs and newlines count as whitespace, so a cleaned name is one line. The second trim drops
     * a space left by the cut: 23 letters + " x" gives 23 characters. Blank input gives "".
     */
    private val WHITESPACE = Regex("\\s+")

    /**
     * Bidi isolation marks: the name's own first-strong direction is preserved
     * inside surrounding text and digits.
     */
    private const val FIRST_STRONG_ISOLATE = '\u2068'
    private const val POP_DIRECTIONAL_ISOLATE = '\u2069'

    /**
     * Cleans a raw name: collapses whitespace runs to a single space, trims, and
     * silently truncates at MAX_LENGTH.
     */
    fun clean(raw: String): String =
        raw.replace(WHITESPACE, " ").trim().take(MAX_LENGTH).trim()

    /**
     * Wraps a name in Unicode isolate marks (U+2068/U+2069) so it displays
     * correctly next to numbers and percentages.
     */
    fun isolate(name: String): String =
        FIRST_STRONG_ISOLATE + name + POP_DIRECTIONAL_ISOLATE
}
