/*
 * Exception carrying a BackupError, whose name becomes the exception message.
 */
package com.quadevik.nuush.backup

class BackupException(val error: BackupError, cause: Throwable? = null) : Exception(error.name, cause)
