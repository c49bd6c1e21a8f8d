package com.quadevik.nuush.core.text

/**
 * Volume unit for display and input.
 */
enum class VolumeUnit { ML, FL_OZ }
