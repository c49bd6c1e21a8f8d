/*
 * Converts an AppSettings value to a JSONObject and back, as one nested object with "profile" and
 * "reminders" sub-objects. toJson writes the fields, leaving out null optionals and an empty user
 * name. fromJson reads with org.json's opt getters against a fresh AppSettings(), so a missing key
 * takes its default. The private enum and JSONArray helpers serve the decoding path only. Both
 * methods rely on the same key strings, so a key renamed in one must be renamed in the other.
 */
package com.quadevik.nuush.data.model

import com.quadevik.nuush.core.text.DigitMode
import com.quadevik.nuush.core.text.Names
import com.quadevik.nuush.core.text.VolumeUnit
import com.quadevik.nuush.core.time.CalendarSystem
import com.quadevik.nuush.domain.goal.ActivityLevel
import com.quadevik.nuush.domain.goal.AgeRange
import com.quadevik.nuush.domain.goal.Climate
import com.quadevik.nuush.domain.goal.PregnancyStatus
import com.quadevik.nuush.domain.goal.Profile
import com.quadevik.nuush.domain.goal.Sex
import java.time.DayOfWeek
import org.json.JSONArray
import org.json.JSONObject

/**
 * JSON encoding of [AppSettings]. Decoding falls back field by field to the defaults, so a
 * missing key or an unknown enum name comes back at its default value.
 *
 * Enums are stored by `name`.
 */
object AppSettingsJson {

    /**
     * Null optionals are left out entirely rather than written. fromJson checks those keys with
     * has(), so an absent key is what decodes back to null.
     */
    fun toJson(s: AppSettings): JSONObject = JSONObject().apply {
        put("onboardingDone", s.onboardingDone)
        if (s.userName.isNotEmpty()) put("userName", s.userName)
        put("profile", JSONObject().apply {
            // weightKg is written only when known, so a round trip keeps an unknown weight as null
            // instead of turning it into a number.
            s.profile.weightKg?.let { put("weightKg", it) }
            put("sex", s.profile.sex.name)
            put("ageRange", s.profile.ageRange.name)
            put("activity", s.profile.activity.name)
            put("climate", s.profile.climate.name)
            put("pregnancy", s.profile.pregnancy.name)
        })
        put("goalMl", s.goalMl)
        put("goalManual", s.goalManual)
        put("unit", s.unit.name)
        s.calendar?.let { put("calendar", it.name) }
        put("digits", s.digits.name)
        put("theme", s.theme.name)
        put("dynamicColor", s.dynamicColor)
        put("liquidGlass", s.liquidGlass)
        put("dayStartMinute", s.dayStartMinute)
        put("wakeMinute", s.wakeMinute)
        put("sleepMinute", s.sleepMinute)
        put("haptics", s.haptics)
        put("useHydrationFactor", s.useHydrationFactor)
        put("trackCaffeine", s.trackCaffeine)
        s.defaultCupId?.let { put("defaultCupId", it) }
        // A JSONArray built from the list keeps its order, and toLongList reads it back index by
        // index in that same order.
        put("widgetCupIds", JSONArray(s.widgetCupIds))
        s.selectedDrinkId?.let { put("selectedDrinkId", it) }
        put("reminders", JSONObject().apply {
            val r = s.reminders
            put("enabled", r.enabled)
            put("mode", r.mode.name)
            put("intervalMinutes", r.intervalMinutes)
            put("customTimes", JSONArray(r.customTimes))
            // Weekdays and categories are sets written as arrays of enum names. On decode, names
            // that match no current constant are dropped rather than failing the whole set.
            put("weekdays", JSONArray(r.weekdays.map { it.name }))
            put("skipIfGoalReached", r.skipIfGoalReached)
            put("skipIfRecentMinutes", r.skipIfRecentMinutes)
            put("pausedUntil", r.pausedUntil)
            put("categories", JSONArray(r.categories.map { it.name }))
        })
    }

    /**
     * Top-level keys fall back to the matching field of d. Inside "profile", however, the enum
     * fallbacks are fixed constants, and d.profile is used only when the whole object is absent.
     * Example: {"goalMl": 2500} yields goalMl 2500 and takes the rest from AppSettings().
     * calendar, defaultCupId and selectedDrinkId become null when absent, not d's values, and a
     * calendar key with an unknown name also gives null.
     */
    fun fromJson(o: JSONObject): AppSettings {
        val d = AppSettings()
        // customTimes is sorted on the way in, so [540, 480] restores as [480, 540]. A non-numeric
        // element in customTimes or widgetCupIds makes getInt or getLong throw a JSONException,
        // which propagates out of fromJson.
        return AppSettings(
            onboardingDone = o.optBoolean("onboardingDone", d.onboardingDone),
            // A restored name is arbitrary text, so it is cleaned on the way in.
            userName = Names.clean(o.optString("userName", d.userName)),
            profile = o.optJSONObject("profile")?.let { p ->
                Profile(
                    weightKg = if (p.has("weightKg")) p.optInt("weightKg") else null,
                    sex = enumOr(p.optString("sex"), Sex.UNSPECIFIED),
                    ageRange = enumOr(p.optString("ageRange"), AgeRange.ADULT_18_64),
                    activity = enumOr(p.optString("activity"), ActivityLevel.LIGHT),
                    climate = enumOr(p.optString("climate"), Climate.TEMPERATE),
                    pregnancy = enumOr(p.optString("pregnancy"), PregnancyStatus.NONE),
                )
            } ?: d.profile,
            goalMl = o.optInt("goalMl", d.goalMl),
            goalManual = o.optBoolean("goalManual", d.goalManual),
            unit = enumOr(o.optString("unit"), d.unit),
            calendar = if (o.has("calendar")) enumOrNull<CalendarSystem>(o.optString("calendar")) else null,
            digits = enumOr(o.optString("digits"), d.digits),
            theme = enumOr(o.optString("theme"), d.theme),
            dynamicColor = o.optBoolean("dynamicColor", d.dynamicColor),
            liquidGlass = o.optBoolean("liquidGlass", d.liquidGlass),
            dayStartMinute = o.optInt("dayStartMinute", d.dayStartMinute),
            wakeMinute = o.optInt("wakeMinute", d.wakeMinute),
            sleepMinute = o.optInt("sleepMinute", d.sleepMinute),
            haptics = o.optBoolean("haptics", d.haptics),
            useHydrationFactor = o.optBoolean("useHydrationFactor", d.useHydrationFactor),
            trackCaffeine = o.optBoolean("trackCaffeine", d.trackCaffeine),
            defaultCupId = if (o.has("defaultCupId")) o.optLong("defaultCupId") else null,
            widgetCupIds = o.optJSONArray("widgetCupIds")?.toLongList() ?: d.widgetCupIds,
            selectedDrinkId = if (o.has("selectedDrinkId")) o.optLong("selectedDrinkId") else null,
            reminders = o.optJSONObject("reminders")?.let { r ->
                ReminderSettings(
                    enabled = r.optBoolean("enabled", d.reminders.enabled),
                    mode = enumOr(r.optString("mode"), d.reminders.mode),
                    intervalMinutes = r.optInt("intervalMinutes", d.reminders.intervalMinutes),
                    customTimes = r.optJSONArray("customTimes")?.toIntList()?.sorted()
                        ?: d.reminders.customTimes,
                    weekdays = r.optJSONArray("weekdays")?.toStringList()
                        ?.mapNotNull { runCatching { DayOfWeek.valueOf(it) }.getOrNull() }
                        ?.toSet() ?: d.reminders.weekdays,
                    skipIfGoalReached = r.optBoolean("skipIfGoalReached", d.reminders.skipIfGoalReached),
                    skipIfRecentMinutes = r.optInt("skipIfRecentMinutes", d.reminders.skipIfRecentMinutes),
                    pausedUntil = r.optLong("pausedUntil", d.reminders.pausedUntil),
                    categories = r.optJSONArray("categories")?.toStringList()
                        ?.mapNotNull { runCatching { MessageCategory.valueOf(it) }.getOrNull() }
                        ?.toSet() ?: d.reminders.categories,
                )
            } ?: d.reminders,
        )
    }

    /**
     * optString returns an empty string for a missing key, so empty is treated as absent. An
     * unknown name makes enumValueOf throw IllegalArgumentException, which runCatching turns into
     * the fallback.
     */
    private inline fun <reified E : Enum<E>> enumOr(name: String?, fallback: E): E =
        (if (name.isNullOrEmpty()) null else runCatching { enumValueOf<E>(name) }.getOrNull()) ?: fallback

    /**
     * Same lookup as enumOr but yields null instead of a fallback. It is used for calendar, where
     * null is itself a valid setting.
     */
    private inline fun <reified E : Enum<E>> enumOrNull(name: String?): E? =
        if (name.isNullOrEmpty()) null else runCatching { enumValueOf<E>(name) }.getOrNull()

    /**
     * getInt accepts numbers and numeric strings and throws JSONException for any other element.
     */
    private fun JSONArray.toIntList(): List<Int> = List(length()) { getInt(it) }

    /**
     * Used for widgetCupIds; getLong follows the same coercion and failure rules as getInt.
     */
    private fun JSONArray.toLongList(): List<Long> = List(length()) { getLong(it) }

    /**
     * Used for weekdays and categories, whose strings the caller then matches against enum
     * constants.
     */
    private fun JSONArray.toStringList(): List<String> = List(length()) { getString(it) }
}
