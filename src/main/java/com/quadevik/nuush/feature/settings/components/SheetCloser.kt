package com.quadevik.nuush.feature.settings.components

/**
 * Closes the enclosing sheet, then runs [after].
 */
fun interface SheetCloser {
    /**
     * Declared as a fun interface, so callers can supply a lambda.
     */
    fun close(after: () -> Unit)
}
