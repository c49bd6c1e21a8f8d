package com.quadevik.nuush.core.text

/**
 * Supported UI languages. Farsi is the default locale. RTL languages (Farsi,
 * Arabic) flip the layout direction.
 */
enum class AppLanguage(val tag: String, val isRtl: Boolean) {
    FA("fa", isRtl = true),
    EN("en", isRtl = false),
    AR("ar", isRtl = true);

    /**
     * fromTag drops any region and case: "en-US" → EN, "AR" → AR; null, "" or "de" → FA.
     */
    companion object {
        /** Maps a BCP-47 language tag to a supported language, defaulting to Farsi. */
        fun fromTag(tag: String?): AppLanguage = when (tag?.substringBefore('-')?.lowercase()) {
            "en" -> EN
            "ar" -> AR
            "fa" -> FA
            else -> FA
        }
    }
}
