package com.quadevik.nuush.feature.home

/**
 * Quick-add volume in millilitres, used when no cup is selected.
 */
const val DEFAULT_QUICK_ML = 250
