/*
 * Failure kinds a backup operation can report, carried by BackupException.
 */
package com.quadevik.nuush.backup

enum class BackupError { NOT_NUUSH, NEWER_VERSION, CORRUPT, READ_FAILED, WRITE_FAILED }
