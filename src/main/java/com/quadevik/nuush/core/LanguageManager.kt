package com.quadevik.nuush.core

import android.content.Context
import android.os.Build
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import com.quadevik.nuush.NuushApp
import com.quadevik.nuush.core.text.AppLanguage
import kotlinx.coroutines.launch

/**
 * Switches the app language at runtime.
 *
 * Uses AppCompatDelegate.setApplicationLocales, which recreates the activity
 * itself.
 */
object LanguageManager {

    private const val PREFS = "nuush_lang"
    private const val KEY_TAG = "tag"

    /**
     * Stays null until init() runs; set() then skips the preference write and the widget refresh
     * but still applies the locale.
     */
    private var appContext: Context? = null

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    fun current(context: Context): AppLanguage {
        val locales = AppCompatDelegate.getApplicationLocales()
        if (!locales.isEmpty) {
            // Only the language subtag is used, so any region is ignored and an unsupported
            // language falls back to FA.
            return AppLanguage.fromTag(locales[0]?.language)
        }
        // On API < 33 the explicit choice is also persisted in our own preferences.
        if (Build.VERSION.SDK_INT < 33) {
            context.applicationContext
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_TAG, null)
                ?.let { return AppLanguage.fromTag(it) }
        }
        // No stored choice: mirror the device locale.
        val defaultTag = context.resources.configuration.locales[0]?.language
        // An unsupported device language also yields FA.
        return AppLanguage.fromTag(defaultTag)
    }

    /** True iff the user made an explicit in-app choice (not following the system). */
    fun isExplicitlySet(): Boolean = !AppCompatDelegate.getApplicationLocales().isEmpty

    fun set(language: AppLanguage) {
        // Written before the locale switch so that current() on API < 33 can read the choice back.
        appContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            ?.edit()?.putString(KEY_TAG, language.tag)?.apply()
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(language.tag))
        // Refresh placed widgets so they show the new language's strings.
        (appContext as? NuushApp)?.container?.let { c ->
            c.appScope.launch { c.widgetUpdater.updateAll() }
        }
    }
}
