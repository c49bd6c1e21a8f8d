package com.quadevik.nuush.data.model

/** Categories of reminder notification copy. */
enum class MessageCategory { FUNNY, MOTIVATIONAL, FACT }
