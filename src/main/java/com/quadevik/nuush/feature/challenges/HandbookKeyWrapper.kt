/*
 * Turns a per-badge key lambda into an index-based one via items[index].
 */
package com.quadevik.nuush.feature.challenges

internal class HandbookKeyWrapper(
    private val key: (BadgeUi) -> Any,
    private val items: List<BadgeUi>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
