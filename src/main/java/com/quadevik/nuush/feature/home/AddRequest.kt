/*
 * Carries a millilitre volume to add, with an optional drink id.
 */
package com.quadevik.nuush.feature.home

internal data class AddRequest(val drinkId: Long?, val volumeMl: Int)
