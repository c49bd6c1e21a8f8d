/*
 * Adapts a per-item key function to a lookup by list index.
 */
package com.quadevik.nuush.feature.home

private class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])
}
