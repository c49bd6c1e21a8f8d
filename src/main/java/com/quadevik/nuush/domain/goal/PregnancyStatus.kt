package com.quadevik.nuush.domain.goal

/** Optional life-stage adjustment. Applied to adults only, never for males. */
enum class PregnancyStatus {
    NONE, PREGNANT, BREASTFEEDING
}
