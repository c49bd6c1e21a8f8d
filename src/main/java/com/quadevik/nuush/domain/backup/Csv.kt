package com.quadevik.nuush.domain.backup

/** Minimal RFC-4180-ish CSV writing: CRLF rows, quote-every-string-when-needed. */
object Csv {

    const val BOM = "\uFEFF"
    const val LINE_END = "\r\n"

    /** Characters that make a spreadsheet treat a cell as a formula. A note like
     *  `=HYPERLINK(...)` or `+123` would execute when the CSV is opened. */
    private val FORMULA_START = charArrayOf('=', '+', '-', '@', '\t')

    /**
     * Escape one field. Fields with commas, quotes, line breaks or leading/trailing spaces are
     * quoted. With [guardFormula], a cell that STARTS with a formula trigger is prefixed with `'`
     * so spreadsheets treat it as text.
     */
    fun escape(field: String, guardFormula: Boolean = false): String {
        // The guard runs before quoting, so the added ' ends up inside the quotes: "=a,b" becomes
        // "'=a,b" wrapped in quotes. An empty field stays empty.
        val guarded = if (guardFormula && field.isNotEmpty() && field[0] in FORMULA_START)
            "'$field" else field
        // Only the first character is checked for a formula trigger, so " =1" is quoted but not
        // prefixed.
        val needsQuotes = guarded.any { it == ',' || it == '"' || it == '\n' || it == '\r' } ||
            guarded.firstOrNull() == ' ' || guarded.lastOrNull() == ' '
        if (!needsQuotes) return guarded
        return "\"" + guarded.replace("\"", "\"\"") + "\""
    }

    /**
     * guardFormula applies to every field in the row, so a number such as -5 is written as '-5.
     */
    fun row(fields: List<String>, guardFormula: Boolean = false): String =
        fields.joinToString(",") { escape(it, guardFormula) } + LINE_END
}
