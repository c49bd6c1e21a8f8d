package com.quadevik.nuush.feature.home

// Default per-item value for lazy list items: always null.
private object NullItemKey : (Any?) -> Nothing? {

    /**
     * Ignores its argument; the return type Nothing? allows only null.
     */
    override fun invoke(item: Any?) = null
}
