package com.quadevik.nuush.domain.backup

/** Pure, locale-independent helpers for backup file naming. No Android types here. */
object BackupFileNames {

    /** `nuush-backup-YYYY-MM-DD.json` */
    fun backup(year: Int, month: Int, day: Int): String =
        "nuush-backup-${stamp(year, month, day)}.json"

    /** `nuush-logs-YYYY-MM-DD.csv` */
    fun logsCsv(year: Int, month: Int, day: Int): String =
        "nuush-logs-${stamp(year, month, day)}.csv"

    /**
     * padStart only pads and never truncates: year 999 becomes "0999" and month 3 becomes "03",
     * while a five-digit year stays five digits. Fixed widths keep four-digit-year names in date
     * order.
     */
    private fun stamp(year: Int, month: Int, day: Int): String {
        val y = year.toString().padStart(4, '0')
        val m = month.toString().padStart(2, '0')
        val d = day.toString().padStart(2, '0')
        return "$y-$m-$d"
    }
}
