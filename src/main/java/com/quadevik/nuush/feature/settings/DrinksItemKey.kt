/*
 * Computes a row's key by passing its index and its drink to the given function.
 */
package com.quadevik.nuush.feature.settings

import com.quadevik.nuush.data.model.Drink

class DrinksItemKey(
    private val key: (Int, Drink) -> Any,
    private val items: List<Drink>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
