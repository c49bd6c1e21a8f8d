package com.quadevik.nuush.data.model

/** Reminder scheduling mode. */
enum class ReminderMode { INTERVAL, CUSTOM_TIMES }
