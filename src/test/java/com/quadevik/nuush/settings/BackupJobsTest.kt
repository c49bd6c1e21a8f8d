/*
 * Drives the backup screen in MainActivity. prepare seeds two logs, one achievement and a user
 * name; a test then clicks an export or import action, and pick answers the resulting document
 * picker with a temporary file. Export tests parse that file. Import tests first write the file
 * with BackupExporter, change the database, and compare the repositories after merge or replace.
 * The error tests feed the importer refused files, a stream whose writes fail, and a setup where
 * no picker activity resolves.
 */
package com.quadevik.nuush.settings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quadevik.nuush.R
import com.quadevik.nuush.backup.BackupExporter
import com.quadevik.nuush.core.time.JalaliDate
import com.quadevik.nuush.data.model.Drink
import com.quadevik.nuush.data.model.EarnedAchievement
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Backup screen jobs: the document pickers are answered with files the test made. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "en-w411dp-h2000dp")
class BackupJobsTest : SettingsScreenTest() {

    /**
     * The rule chain creates and removes this folder around each test, so every test writes fresh
     * files.
     */
    private val tmp = TemporaryFolder()
    private val day = 86_400_000L
    private val now = System.currentTimeMillis()

    /**
     * Returns the temporary folder as the outermost rule of the chain given to the base class.
     */
    override fun outerRules(): RuleChain = RuleChain.outerRule(tmp)

    /**
     * The water log uses the mug and the tea log has no cup, which the CSV test checks. The
     * trailing Unit makes the block return Unit whatever addAchievement returns.
     */
    override fun prepare() = runBlocking {
        c.settingsRepository.update { it.copy(onboardingDone = true, userName = "Sara") }
        val mug = c.cupRepository.getAll(false).first { it.presetKey == "mug" }
        c.logRepository.addLog(drink("water").id, 300, mug.id, now - 3 * day)
        c.logRepository.addLog(drink("tea").id, 200, null, now - 2 * day)
        c.challengeRepository.addAchievement(EarnedAchievement(key = "first_sip", earnedAt = now - day, seen = true))
        Unit
    }

    private fun drink(key: String): Drink = runBlocking { c.drinkRepository.getByPresetKey(key)!! }

    private fun openBackup() {
        open(R.string.set_backup_title)
        text(s(R.string.backup_hero_title))
    }

    /** Answers the document picker the screen started with [file], as the user's file app would. */
    private fun pick(file: File, failingWrite: Boolean = false): Intent {
        val uri = Uri.fromFile(file)
        // Robolectric's resolver can't open file: Uris for writing, so the Uri's stream goes to the file itself.
        shadowOf(compose.activity.contentResolver).registerOutputStreamSupplier(uri) {
            if (failingWrite) object : java.io.OutputStream() { override fun write(b: Int) = throw java.io.IOException("disk full") }
            else file.outputStream()
        }
        val shadow = shadowOf(compose.activity)
        // The screen starts the picker after the click, so this waits until an activity started
        // for a result has been recorded.
        waitFor { shadow.peekNextStartedActivityForResult() != null }
        val started = shadow.nextStartedActivityForResult
        // Delivers RESULT_OK with the file's Uri as data; the started intent is returned so
        // callers can check its action.
        shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        return started.intent
    }

    /**
     * Converts a seeded timestamp to its calendar day in the system default zone, which is what
     * the CSV and preview dates are checked against.
     */
    private fun date(ms: Long): LocalDate = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate()

    @Test
    fun exportJson_fileHoldsEverythingAndSavedDialogShows() {
        val file = tmp.newFile("backup.json")
        openBackup()
        click(s(R.string.backup_export_json_title))
        val intent = pick(file)
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, intent.action)
        text(s(R.string.backup_result_json_title))
        val json = JSONObject(file.readText())
        assertEquals("nuush", json.getString("app"))
        // Reads only the first two log entries; sorting them descending gives [300, 200] whatever
        // order the file lists them in.
        assertEquals(listOf(300, 200), (0 until 2).map { json.getJSONArray("logs").getJSONObject(it).getInt("volumeMl") }.sorted().reversed())
        assertEquals("Sara", json.getJSONObject("settings").getString("userName"))
        listOf("drinks", "cups", "messages", "achievements").forEach { assertTrue(it, json.getJSONArray(it).length() > 0) }
        assertTrue(json.has("challengeRuns"))
    }

    @Test
    fun exportCsv_headerAndOneLocalizedRowPerLog() {
        val file = tmp.newFile("logs.csv")
        openBackup()
        click(s(R.string.backup_export_csv_title))
        pick(file)
        text(s(R.string.backup_result_csv_title))
        // The file starts with a byte-order mark and uses CRLF line ends. The filter drops the
        // empty piece after the final CRLF, leaving a header plus one row per seeded log.
        val lines = file.readText().removePrefix("\uFEFF").split("\r\n").filter { it.isNotEmpty() }
        assertEquals("date_gregorian,date_jalali,time,drink,volume_ml,hydration_ml,caffeine_mg,cup", lines[0])
        assertEquals(3, lines.size)
        val d = date(now - 3 * day)
        val j = JalaliDate.from(d)
        val water = lines.single { ",300," in it }
        // A row starts with the ISO Gregorian date, then the Jalali date as zero-padded
        // year/month/day; for example, month 1 day 5 is written 01/05.
        assertTrue(water, water.startsWith("$d,%04d/%02d/%02d,".format(j.year, j.month, j.day)))
        // The drink column holds the English name, and the row ends with the cup column, here the
        // mug.
        assertTrue(water, water.contains(",Water,") && water.endsWith(",Mug"))
        // The tea log was added without a cup.
        assertTrue(lines.single { ",200," in it }.contains(",Tea,"))
    }

    @Test
    fun import_previewThenMergeAddsMissingThenReplaceMakesDataEqualToFile() {
        val file = tmp.newFile("backup.json")
        // Snapshots the seeded state, with logs of 300 and 200 ml.
        runBlocking { file.outputStream().use { BackupExporter(c).export(it) } }
        val original = runBlocking { c.logRepository.getAllLogs() }
        runBlocking {
            // After these changes, the file holds one log the database lacks (300 ml), and the
            // database holds a log (555 ml) and a drink (Kombucha) that the file lacks.
            c.logRepository.deleteLog(original.first { it.volumeMl == 300 }.id)
            c.logRepository.addLog(drink("water").id, 555, null, now - day)
            c.drinkRepository.upsert(Drink(name = "Kombucha"))
        }
        openBackup()
        click(s(R.string.backup_import_title))
        pick(file)
        text(s(R.string.backup_preview_title))
        // The preview range runs from the file's oldest log day, three days ago, to its newest,
        // two days ago.
        text(s(R.string.backup_preview_range, fmt.dateLong(date(now - 3 * day)), fmt.dateLong(date(now - 2 * day))))
        click(s(R.string.backup_mode_merge_action))
        text(s(R.string.backup_result_merged_title))
        val res = compose.activity.resources
        // Merge adds only what is missing, here the 300 ml log: 1 log, 0 drinks, 0 cups. The 555
        // ml log stays.
        text(s(R.string.backup_result_merged_body,
            res.getQuantityString(R.plurals.backup_added_logs, 1, "1"),
            res.getQuantityString(R.plurals.backup_added_drinks, 0, "0"),
            res.getQuantityString(R.plurals.backup_added_cups, 0, "0")))
        assertEquals(listOf(200, 300, 555), runBlocking { c.logRepository.getAllLogs() }.map { it.volumeMl }.sorted())
        click(s(R.string.action_ok))

        click(s(R.string.backup_import_title))
        pick(file)
        text(s(R.string.backup_preview_title))
        // Selects replace mode; its label is searched in the unmerged tree, where that text is a
        // node of its own.
        compose.onAllNodesWithText(s(R.string.backup_mode_replace), useUnmergedTree = true).onFirst().performClick()
        click(s(R.string.backup_mode_replace_action))
        click(s(R.string.backup_replace_confirm_action))
        text(s(R.string.backup_result_replaced_title))
        runBlocking {
            // After replace the data equals the file: the original logs with their original ids,
            // and no Kombucha, which the file never held.
            assertEquals(original.sortedBy { it.id }, c.logRepository.getAllLogs().sortedBy { it.id })
            assertTrue(c.drinkRepository.getAll(true).none { it.name == "Kombucha" })
        }
    }

    @Test
    fun import_foreignOrNewerFileShowsItsError_andNoPickerShowsItsDialog() {
        val foreign = tmp.newFile("other.json").apply { writeText("""{"app":"other","schema":1}""") }
        val newer = tmp.newFile("newer.json").apply { writeText("""{"app":"nuush","schema":99}""") }
        openBackup()
        // Each file fails a different check: an app field other than nuush, or a schema number
        // higher than the app reads.
        listOf(foreign to R.string.backup_error_not_nuush, newer to R.string.backup_error_newer).forEach { (f, error) ->
            click(s(R.string.backup_import_title))
            pick(f)
            text(s(error))
            click(s(R.string.action_ok))
        }
        // Robolectric now requires a started intent to resolve to an activity, and none resolves
        // for the picker, so the export click cannot start one.
        shadowOf(compose.activity.application).checkActivities(true)
        click(s(R.string.backup_export_json_title))
        text(s(R.string.backup_error_no_picker))
    }

    @Test
    fun exportWhoseWriteFails_showsWriteError() {
        openBackup()
        click(s(R.string.backup_export_csv_title))
        pick(tmp.newFile("logs.csv"), failingWrite = true)
        text(s(R.string.backup_error_write))
    }
}
