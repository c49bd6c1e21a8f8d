/*
 * Converts a BackupData snapshot to and from a JSON document tagged with an app marker and a
 * schema number. encode writes each collection as an array of objects through one helper per
 * entity type. decode checks the marker and schema first, then parses each array with a matching
 * parse function. Soft fields are defaulted or clamped, while required fields (ids, volumes,
 * timestamps, keys) throw. Every failure is raised as a BackupException, including JSON syntax
 * errors, a foreign or newer file, bad fields, and repeated IDs, so the key names in the encode
 * helpers and the parsers must stay in step.
 */
package com.quadevik.nuush.backup

import com.quadevik.nuush.data.model.AppSettings
import com.quadevik.nuush.data.model.AppSettingsJson
import com.quadevik.nuush.data.model.ChallengeRun
import com.quadevik.nuush.data.model.Cup
import com.quadevik.nuush.data.model.DayGoal
import com.quadevik.nuush.data.model.Drink
import com.quadevik.nuush.data.model.DrinkLog
import com.quadevik.nuush.data.model.EarnedAchievement
import com.quadevik.nuush.data.model.MessageCategory
import com.quadevik.nuush.data.model.RunStatus
import com.quadevik.nuush.domain.backup.BackupMerge
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Parses/serializes a Nuush backup. */
object BackupJson {

    /** Expected `"app"` value — the file's self-identification. */
    const val APP = "nuush"

    /** The schema version this build reads and writes. */
    const val SCHEMA = 1

    /**
     * Inclusive upper bound in millilitres for cup volumes, log volumes and day goals accepted on
     * import.
     */
    private const val MAX_VOLUME_ML = 20_000

    /**
     * Nullable fields are left out rather than written as JSON null. The str and longOrNull
     * readers treat absence and null alike, so both forms read back as Kotlin null.
     */
    fun encode(d: BackupData): JSONObject = JSONObject().apply {
        put("app", APP)
        put("schema", SCHEMA)
        put("exportedAt", d.exportedAt)
        put("settings", AppSettingsJson.toJson(d.settings))
        put("drinks", JSONArray().apply { d.drinks.forEach { put(drinkJson(it)) } })
        put("cups", JSONArray().apply { d.cups.forEach { put(cupJson(it)) } })
        put("logs", JSONArray().apply { d.logs.forEach { put(logJson(it)) } })
        put("dayGoals", JSONArray().apply { d.dayGoals.forEach { put(dayGoalJson(it)) } })
        put("messages", JSONArray().apply { d.messages.forEach { put(messageJson(it)) } })
        put("challengeRuns", JSONArray().apply { d.challengeRuns.forEach { put(runJson(it)) } })
        put("achievements", JSONArray().apply { d.achievements.forEach { put(achievementJson(it)) } })
    }

    /** @throws BackupException for any structural or version problem. */
    fun decode(text: String): BackupData {
        val root = try {
            // Strips a leading byte-order mark and surrounding whitespace so that files saved by
            // editors which add a BOM still parse. A root that is not an object (for example an
            // array) makes the constructor throw, which is reported as CORRUPT.
            JSONObject(text.removePrefix("\uFEFF").trim())
        } catch (e: JSONException) {
            throw BackupException(BackupError.CORRUPT, e)
        }
        // A missing or different "app" value is rejected before the schema is looked at, so
        // foreign JSON files report NOT_NUUSH rather than a version error.
        if (root.optString("app") != APP) throw BackupException(BackupError.NOT_NUUSH)
        // A missing or non-numeric schema becomes -1. That is never above SCHEMA, so it skips the
        // newer-version check, and whether it is accepted is left to
        // BackupMerge.isSupportedSchema.
        val schema = root.optInt("schema", -1)
        // Forward-only: a newer file is rejected outright, never partially understood.
        if (schema > SCHEMA) throw BackupException(BackupError.NEWER_VERSION)
        if (!BackupMerge.isSupportedSchema(schema, SCHEMA)) {
            throw BackupException(BackupError.CORRUPT)
        }
        // Collections are parsed in file order, and the first bad element aborts the whole decode.
        // No partial BackupData is ever returned.
        val data = try {
            BackupData(
                schema = schema,
                exportedAt = root.optLong("exportedAt", 0L).coerceAtLeast(0L),
                settings = root.optJSONObject("settings")?.let(AppSettingsJson::fromJson)
                    ?: AppSettings(),
                drinks = root.objects("drinks").map(::parseDrink),
                cups = root.objects("cups").map(::parseCup),
                logs = root.objects("logs").map(::parseLog),
                dayGoals = root.objects("dayGoals").map(::parseDayGoal),
                messages = root.objects("messages").map(::parseMessage),
                challengeRuns = root.objects("challengeRuns").map(::parseRun),
                achievements = root.objects("achievements").map(::parseAchievement),
            )
        } catch (e: BackupException) {
            // Rethrown unchanged so a BackupException keeps its own error kind instead of being
            // rewrapped as CORRUPT by the general handler below.
            throw e
        } catch (e: Exception) {
            // Missing/mistyped fields, invalid ranges.
            throw BackupException(BackupError.CORRUPT, e)
        }
        // A repeated ID inside one file is a malformed backup.
        if (BackupMerge.hasDuplicateIds(data.drinks.map { it.id }) ||
            BackupMerge.hasDuplicateIds(data.cups.map { it.id }) ||
            BackupMerge.hasDuplicateIds(data.logs.map { it.id }) ||
            BackupMerge.hasDuplicateIds(data.messages.map { it.id }) ||
            BackupMerge.hasDuplicateIds(data.challengeRuns.map { it.id }) ||
            BackupMerge.hasDuplicateIds(data.achievements.map { it.id })
        ) {
            // Only collections with an id are checked. Day goals are keyed by epochDay and are not
            // checked, so two goals for the same day pass this test.
            throw BackupException(BackupError.CORRUPT)
        }
        return data
    }

    // --- Encoding ---

    private fun drinkJson(x: Drink) = JSONObject().apply {
        put("id", x.id)
        x.presetKey?.let { put("presetKey", it) }
        x.name?.let { put("name", it) }
        put("icon", x.icon)
        put("color", x.color)
        put("hydrationPct", x.hydrationPct)
        // Non-finite values are written as 0.0 because org.json's put rejects NaN and infinite
        // doubles with a JSONException, which would make encode fail.
        put("caffeinePer100ml", x.caffeinePer100ml.finite())
        put("sugary", x.sugary)
        put("sortOrder", x.sortOrder)
        put("archived", x.archived)
    }

    private fun cupJson(x: Cup) = JSONObject().apply {
        put("id", x.id)
        x.presetKey?.let { put("presetKey", it) }
        x.name?.let { put("name", it) }
        put("volumeMl", x.volumeMl)
        put("icon", x.icon)
        put("color", x.color)
        x.defaultDrinkId?.let { put("defaultDrinkId", it) }
        put("sortOrder", x.sortOrder)
        put("archived", x.archived)
    }

    private fun logJson(x: DrinkLog) = JSONObject().apply {
        put("id", x.id)
        put("timestamp", x.timestamp)
        put("drinkId", x.drinkId)
        x.cupId?.let { put("cupId", it) }
        put("volumeMl", x.volumeMl)
        put("hydrationMl", x.hydrationMl)
        put("caffeineMg", x.caffeineMg.finite())
        put("sugary", x.sugary)
    }

    private fun dayGoalJson(x: DayGoal) = JSONObject().apply {
        put("epochDay", x.epochDay)
        put("goalMl", x.goalMl)
        put("hotBoost", x.hotBoost)
        put("workoutBoost", x.workoutBoost)
    }

    private fun messageJson(x: BackupMessage) = JSONObject().apply {
        put("id", x.id)
        x.presetKey?.let { put("presetKey", it) }
        x.text?.let { put("text", it) }
        // Enums are stored by constant name, so renaming a constant makes older backups fall back
        // to the parser's default category.
        put("category", x.category.name)
        put("enabled", x.enabled)
        put("deleted", x.deleted)
    }

    private fun runJson(x: ChallengeRun) = JSONObject().apply {
        put("id", x.id)
        put("challengeKey", x.challengeKey)
        put("startDay", x.startDay)
        put("status", x.status.name)
        put("progress", x.progress)
        put("graceUsed", x.graceUsed)
        x.lastEvaluatedDay?.let { put("lastEvaluatedDay", it) }
        x.endedDay?.let { put("endedDay", it) }
    }

    private fun achievementJson(x: EarnedAchievement) = JSONObject().apply {
        put("id", x.id)
        put("key", x.key)
        put("earnedAt", x.earnedAt)
        x.runId?.let { put("runId", it) }
        put("seen", x.seen)
    }

    // --- Decoding ---

    private fun parseDrink(o: JSONObject) = Drink(
        id = o.getLong("id"),
        presetKey = o.str("presetKey"),
        name = o.str("name"),
        icon = o.str("icon") ?: "water_drop",
        color = o.optInt("color", 0xFF42A5F5.toInt()),
        hydrationPct = o.optInt("hydrationPct", 100).coerceIn(0, 150),
        caffeinePer100ml = o.optDouble("caffeinePer100ml", 0.0)
            .takeIf { it.isFinite() && it >= 0 } ?: 0.0,
        sugary = o.optBoolean("sugary", false),
        sortOrder = o.optInt("sortOrder", 0),
        archived = o.optBoolean("archived", false),
    )

    /**
     * Unlike a drink, whose hydrationPct is clamped to 0..150 and whose negative or non-finite
     * caffeine becomes 0.0, a cup must carry volumeMl in 1..20000. A require failure throws
     * IllegalArgumentException, which decode turns into CORRUPT.
     */
    private fun parseCup(o: JSONObject) = Cup(
        id = o.getLong("id"),
        presetKey = o.str("presetKey"),
        name = o.str("name"),
        volumeMl = o.getInt("volumeMl").also { require(it in 1..MAX_VOLUME_ML) },
        icon = o.str("icon") ?: "glass",
        color = o.optInt("color", 0xFF42A5F5.toInt()),
        defaultDrinkId = o.longOrNull("defaultDrinkId"),
        sortOrder = o.optInt("sortOrder", 0),
        archived = o.optBoolean("archived", false),
    )

    private fun parseLog(o: JSONObject): DrinkLog {
        val volume = o.getInt("volumeMl")
        // A zero-volume log is accepted here, unlike cups and goals, which require at least 1 ml.
        require(volume in 0..MAX_VOLUME_ML)
        // Timestamps must be strictly positive; 0 or a negative value marks the whole file as
        // corrupt.
        val ts = o.getLong("timestamp").also { require(it > 0) }
        // If hydrationMl is missing, it defaults to the volume, so a 250 ml log without it reads
        // back as 250. Stored values are clamped to 0..40000, twice MAX_VOLUME_ML; for example,
        // 50000 becomes 40000 and -5 becomes 0.
        return DrinkLog(
            id = o.getLong("id"),
            timestamp = ts,
            drinkId = o.getLong("drinkId"),
            cupId = o.longOrNull("cupId"),
            volumeMl = volume,
            hydrationMl = o.optInt("hydrationMl", volume).coerceIn(0, 40_000),
            caffeineMg = o.optDouble("caffeineMg", 0.0).takeIf { it.isFinite() && it >= 0 } ?: 0.0,
            sugary = o.optBoolean("sugary", false),
        )
    }

    private fun parseDayGoal(o: JSONObject): DayGoal {
        val epochDay = o.getLong("epochDay")
        // The goal must be 1..20000 ml, while epochDay is taken as any long without a range check.
        val goal = o.getInt("goalMl").also { require(it in 1..MAX_VOLUME_ML) }
        return DayGoal(
            epochDay = epochDay,
            goalMl = goal,
            hotBoost = o.optBoolean("hotBoost", false),
            workoutBoost = o.optBoolean("workoutBoost", false),
        )
    }

    /**
     * A missing or unrecognised category falls back to FUNNY instead of failing the import. The
     * enabled flag defaults to true and deleted defaults to false.
     */
    private fun parseMessage(o: JSONObject) = BackupMessage(
        id = o.getLong("id"),
        presetKey = o.str("presetKey"),
        text = o.str("text"),
        category = runCatching { MessageCategory.valueOf(o.optString("category")) }
            .getOrDefault(MessageCategory.FUNNY),
        enabled = o.optBoolean("enabled", true),
        deleted = o.optBoolean("deleted", false),
    )

    /**
     * challengeKey is required. A missing or unknown status becomes ABANDONED, and progress and
     * graceUsed are read without any range check.
     */
    private fun parseRun(o: JSONObject) = ChallengeRun(
        id = o.getLong("id"),
        challengeKey = o.getString("challengeKey"),
        startDay = o.getLong("startDay"),
        status = runCatching { RunStatus.valueOf(o.optString("status")) }
            .getOrDefault(RunStatus.ABANDONED),
        progress = o.optInt("progress", 0),
        graceUsed = o.optInt("graceUsed", 0),
        lastEvaluatedDay = o.longOrNull("lastEvaluatedDay"),
        endedDay = o.longOrNull("endedDay"),
    )

    /**
     * seen defaults to true, so achievements from files without the flag import as already seen.
     */
    private fun parseAchievement(o: JSONObject) = EarnedAchievement(
        id = o.getLong("id"),
        key = o.getString("key"),
        earnedAt = o.getLong("earnedAt"),
        runId = o.longOrNull("runId"),
        seen = o.optBoolean("seen", true),
    )

    /**
     * Replaces NaN and infinities with 0.0 before encoding; finite values pass through unchanged.
     */
    private fun Double.finite(): Double = if (isFinite()) this else 0.0

    /**
     * An absent or null array reads as empty. A non-array value or a non-object element throws a
     * JSONException, which decode maps to CORRUPT.
     */
    private fun JSONObject.objects(name: String): List<JSONObject> {
        if (!has(name) || isNull(name)) return emptyList()
        val array = getJSONArray(name)
        return (0 until array.length()).map { array.getJSONObject(it) }
    }

    /**
     * Reads an optional string, giving null when the key is absent or holds JSON null.
     */
    private fun JSONObject.str(name: String): String? =
        if (has(name) && !isNull(name)) getString(name) else null

    /**
     * Reads an optional long, giving null for an absent key or JSON null. A present value that
     * cannot be read as a long throws, which fails the decode.
     */
    private fun JSONObject.longOrNull(name: String): Long? =
        if (has(name) && !isNull(name)) getLong(name) else null
}
