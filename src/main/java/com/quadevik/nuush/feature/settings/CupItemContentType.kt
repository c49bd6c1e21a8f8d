package com.quadevik.nuush.feature.settings

import com.quadevik.nuush.data.model.Cup

// Cup items share one content type; the item is still read so the index is checked.
internal class CupItemContentType(
    private val items: List<Cup>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // An index past the list end throws here instead of returning null.
        items[index]
        return null
    }
}
