/*
 * Maps short string keys for cups and drinks to rounded Material icons. The two lists give the
 * keys offered in each category, and icon() turns any stored key, even a null or unknown one, into
 * a vector to draw. Several keys share an icon, and "cocktail" appears in both lists.
 */
package com.quadevik.nuush.ui.icons

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.BubbleChart
import androidx.compose.material.icons.rounded.Coffee
import androidx.compose.material.icons.rounded.CoffeeMaker
import androidx.compose.material.icons.rounded.EmojiFoodBeverage
import androidx.compose.material.icons.rounded.Grass
import androidx.compose.material.icons.rounded.Icecream
import androidx.compose.material.icons.rounded.Liquor
import androidx.compose.material.icons.rounded.LocalBar
import androidx.compose.material.icons.rounded.LocalCafe
import androidx.compose.material.icons.rounded.LocalDrink
import androidx.compose.material.icons.rounded.Science
import androidx.compose.material.icons.rounded.Spa
import androidx.compose.material.icons.rounded.SportsBar
import androidx.compose.material.icons.rounded.WaterDrop
import androidx.compose.material.icons.rounded.Water
import androidx.compose.material.icons.rounded.WineBar
import androidx.compose.ui.graphics.vector.ImageVector

/** Small fixed catalogs of icon keys → Material icons. */
object IconCatalog {
    /**
     * Cup keys; each one has a matching branch in icon().
     */
    val cupIcons = listOf("glass", "estekan", "coffee_cup", "mug", "bottle",
                          "big_bottle", "wine_glass", "tumbler", "flask", "cocktail")
    /**
     * Drink keys, all handled by icon(); "cocktail" repeats from cupIcons and resolves to the same
     * LocalBar icon.
     */
    val drinkIcons = listOf("water_drop", "tea", "leaf", "herbal", "coffee", "milk",
                            "doogh", "juice", "soda", "sparkling", "energy",
                            "smoothie", "cocktail", "wave")

    /**
     * Null or unmatched keys fall to the else branch and get WaterDrop, the same icon as
     * "water_drop". The soda branch checks the key again, so "sparkling" gets BubbleChart while
     * "soda" gets SportsBar, the same as "tumbler". Shared results also include LocalDrink for
     * "glass", "milk" and "doogh".
     */
    fun icon(key: String?): ImageVector = when (key) {
        "glass" -> Icons.Rounded.LocalDrink
        "estekan" -> Icons.Rounded.EmojiFoodBeverage
        "coffee_cup" -> Icons.Rounded.LocalCafe
        "mug" -> Icons.Rounded.Coffee
        "bottle" -> Icons.Rounded.Liquor
        "big_bottle" -> Icons.Rounded.Science
        "wine_glass" -> Icons.Rounded.WineBar
        "tumbler" -> Icons.Rounded.SportsBar
        "flask" -> Icons.Rounded.CoffeeMaker
        "cocktail" -> Icons.Rounded.LocalBar
        "water_drop" -> Icons.Rounded.WaterDrop
        "tea" -> Icons.Rounded.EmojiFoodBeverage
        "leaf" -> Icons.Rounded.Spa
        "herbal" -> Icons.Rounded.Grass
        "coffee" -> Icons.Rounded.Coffee
        "milk", "doogh" -> Icons.Rounded.LocalDrink
        "juice" -> Icons.Rounded.LocalBar
        "soda", "sparkling" -> if (key == "sparkling") Icons.Rounded.BubbleChart else Icons.Rounded.SportsBar
        "energy" -> Icons.Rounded.Bolt
        "smoothie" -> Icons.Rounded.Icecream
        "wave" -> Icons.Rounded.Water
        else -> Icons.Rounded.WaterDrop
    }
}
