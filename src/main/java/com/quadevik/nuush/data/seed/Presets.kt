/*
 * Holds fixed seed lists of drinks, cups and message reference keys, built once as read-only lists
 * when the object is first accessed. Cups link to drinks only by string: each defaultDrinkKey must
 * equal some drink key. Messages get generated keys of the form category prefix plus a 1-based
 * index.
 */
package com.quadevik.nuush.data.seed

import com.quadevik.nuush.data.model.MessageCategory

/**
 * Preset data for drinks, cups and messages. Messages are stored as
 * reference keys.
 */
object Presets {

    /**
     * Every entry uses hydrationPct 100, so drinks differ only in caffeine, sugar, icon and color;
     * since caffeine is per 100 ml, a 250 ml coffee yields 40.0 × 2.5 = 100.0.
     */
    val drinks: List<DrinkPreset> = listOf(
        DrinkPreset("water", "water_drop", 0xFF29B6F6, 100, 0.0, false),
        DrinkPreset("tea", "tea", 0xFFB5651D, 100, 20.0, false),
        DrinkPreset("green_tea", "leaf", 0xFF7CB342, 100, 12.0, false),
        DrinkPreset("herbal_tea", "herbal", 0xFFAB47BC, 100, 0.0, false),
        DrinkPreset("coffee", "coffee", 0xFF6D4C41, 100, 40.0, false),
        DrinkPreset("milk", "milk", 0xFFE0E0E0, 100, 0.0, false),
        DrinkPreset("doogh", "doogh", 0xFF80CBC4, 100, 0.0, false),
        DrinkPreset("juice", "juice", 0xFFFFA726, 100, 0.0, true),
        DrinkPreset("soda", "soda", 0xFFE53935, 100, 10.0, true),
        DrinkPreset("sparkling_water", "sparkling", 0xFF4DD0E1, 100, 0.0, false),
        DrinkPreset("energy_drink", "energy", 0xFFFDD835, 100, 32.0, true),
    )

    /**
     * Entries run in ascending volumeMl from 100 to 1000, and each defaultDrinkKey ("tea",
     * "coffee", "water") names an entry in drinks.
     */
    val cups: List<CupPreset> = listOf(
        CupPreset("estekan", "estekan", 0xFFB5651D, 100, "tea"),
        CupPreset("coffee_cup", "coffee_cup", 0xFF6D4C41, 180, "coffee"),
        CupPreset("glass", "glass", 0xFF29B6F6, 250, "water"),
        CupPreset("mug", "mug", 0xFF5C6BC0, 300, "tea"),
        CupPreset("bottle", "bottle", 0xFF26A69A, 500, "water"),
        CupPreset("big_bottle", "big_bottle", 0xFF1E88E5, 1000, "water"),
    )

    /** 12 funny + 8 motivational + 8 fact = 28 Messages total. */
    val messages: List<MessagePreset> =
        (1..12).map { MessagePreset("funny_$it", MessageCategory.FUNNY) } +
                (1..8).map { MessagePreset("motivation_$it", MessageCategory.MOTIVATIONAL) } +
                (1..8).map { MessagePreset("fact_$it", MessageCategory.FACT) }
}
