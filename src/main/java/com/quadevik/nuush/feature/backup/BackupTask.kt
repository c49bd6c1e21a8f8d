package com.quadevik.nuush.feature.backup

/** An in-flight backup operation. */
enum class BackupTask { EXPORT_JSON, EXPORT_CSV, READING, MERGING, REPLACING }
