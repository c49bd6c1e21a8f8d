/*
 * Turns a per-badge content-type lambda into an index-based one by looking up the badge in items.
 */
package com.quadevik.nuush.feature.challenges

internal class HandbookContentTypeWrapper(
    private val contentType: (BadgeUi) -> Any?,
    private val items: List<BadgeUi>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
