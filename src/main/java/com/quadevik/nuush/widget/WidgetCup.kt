/*
 * Holds the display-ready text and the id that one quick-add chip sends.
 */
package com.quadevik.nuush.widget

data class WidgetCup(
    val id: Long,
    val volumeText: String,
    val name: String,
    val addDescription: String,
)
