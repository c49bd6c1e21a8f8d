/*
 * Gives every drink row a null content type, but an out-of-range index still throws.
 */
package com.quadevik.nuush.feature.settings

import com.quadevik.nuush.data.model.Drink

class DrinksItemContentType(
    private val items: List<Drink>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
