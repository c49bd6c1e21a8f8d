/*
 * Lists three calendar systems as plain enum constants without behavior.
 */
package com.quadevik.nuush.core.time

enum class CalendarSystem { JALALI, GREGORIAN, HIJRI }
