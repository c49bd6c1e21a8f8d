package com.quadevik.nuush.domain.goal

/** The personalization inputs the goal engine consumes. */
data class Profile(
    val weightKg: Int? = null,
    val sex: Sex = Sex.UNSPECIFIED,
    val ageRange: AgeRange = AgeRange.ADULT_18_64,
    val activity: ActivityLevel = ActivityLevel.LIGHT,
    val climate: Climate = Climate.TEMPERATE,
    val pregnancy: PregnancyStatus = PregnancyStatus.NONE,
)
