package com.quadevik.nuush.feature.settings

/**
 * File-private holder pairing a version name with its numeric code.
 */
private class AppVersion(val name: String, val code: Long)
