/*
 * Returns the content type the given function assigns to the item at an index.
 */
package com.quadevik.nuush.feature.history

internal class DayDetailContentTypeFunction(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
