package com.quadevik.nuush.feature.reminders

/** Default content type for the reminder messages list: every item gets null. */
internal object ReminderMessageNoKey : (Any?) -> Any? {
    /**
     * Every item shares the null type, so any row's composition can be reused for any other.
     */
    override fun invoke(item: Any?): Any? = null
}
