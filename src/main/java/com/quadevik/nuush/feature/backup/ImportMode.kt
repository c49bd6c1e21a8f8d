/*
 * Enum with two choices, MERGE and REPLACE, for applying an import.
 */
package com.quadevik.nuush.feature.backup

public enum class ImportMode {
  MERGE,
  REPLACE,
}
