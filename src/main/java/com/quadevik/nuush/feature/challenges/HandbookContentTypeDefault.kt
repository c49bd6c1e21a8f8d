package com.quadevik.nuush.feature.challenges

// Default content type for a badge grid item: none.
internal object HandbookContentTypeDefault : (BadgeUi) -> Any? {
    /**
     * A null type lets every badge tile share one reuse pool.
     */
    override fun invoke(item: BadgeUi): Any? {
        return null
    }
}
