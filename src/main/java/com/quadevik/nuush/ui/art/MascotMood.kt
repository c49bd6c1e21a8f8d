/*
 * Names the four moods the mascot art can be shown in.
 */
package com.quadevik.nuush.ui.art

enum class MascotMood {
    HAPPY, CHEER, SLEEPY, THIRSTY
}
