/*
 * Defines a two-value enum that tells an ENABLE action apart from a TEST action.
 */
package com.quadevik.nuush.feature.reminders

internal enum class PendingAction { ENABLE, TEST }
