package com.quadevik.nuush.feature.history

/**
 * Ignores its argument and always returns null.
 */
internal object DayDetailNullFunction : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
