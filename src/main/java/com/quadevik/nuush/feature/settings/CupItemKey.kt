package com.quadevik.nuush.feature.settings

import com.quadevik.nuush.data.model.Cup

// Supplies the lazy list key for the cup at the given index.
internal class CupItemKey(
    private val key: (Int, Cup) -> Any,
    private val items: List<Cup>,
) : Function1<Int, Any> {
    /**
     * An index past the end of items throws before key is called.
     */
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
