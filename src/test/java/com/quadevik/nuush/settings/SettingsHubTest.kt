/*
 * Drives the Settings tab of MainActivity under Robolectric with native graphics, on top of the
 * shared set-up in SettingsScreenTest, which starts the activity with onboarding already done.
 * Tests open the hub, act on nodes found by their screen text, then check the settings and
 * repositories read through the app container. Dialogs with text fields are handled apart:
 * dialogNodes walks every window other than the activity's own, typeInDialog and clickInDialog
 * fire semantics actions straight on those nodes, and pump advances frames by hand after each
 * action.
 */
package com.quadevik.nuush.settings

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.inspector.WindowInspector
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.shadows.ShadowLooper
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quadevik.nuush.MainActivity
import com.quadevik.nuush.R
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Settings hub and About, through MainActivity's Settings tab. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "en-w411dp-h2000dp")
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
class SettingsHubTest : SettingsScreenTest() {

    // A text field inside a Compose Dialog never lets the test idle under Robolectric (checked with a bare
    // Dialog + BasicTextField), so while such a dialog is open the test drives the dialog's own semantics
    // actions and frames by hand, without waiting for idle.
    private fun pump() = repeat(10) { compose.mainClock.advanceTimeByFrame(); ShadowLooper.idleMainLooper() }
    /**
     * Gathers, depth first, the unmerged semantics nodes of each ViewRootForTest found in windows
     * other than the activity's decor view, so an open dialog's fields and buttons can be reached
     * outside the compose rule's own queries; with no such window the list is empty.
     */
    private fun dialogNodes(): List<SemanticsNode> {
        val out = ArrayList<SemanticsNode>()
        fun collect(n: SemanticsNode) { out += n; n.children.forEach { collect(it) } }
        fun walk(v: View) {
            // A root contributes its whole unmerged tree, and the walk still descends into its
            // child views, so roots nested deeper are collected too.
            if (v is ViewRootForTest) collect(v.semanticsOwner.unmergedRootSemanticsNode)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        // Comparing by identity against the activity's decor view leaves only the other windows,
        // such as an open dialog.
        WindowInspector.getGlobalWindowViews().filter { it !== compose.activity.window.decorView }.forEach { walk(it) }
        return out
    }
    /**
     * Takes the first dialog node with a text exactly equal to [label], then climbs parents until
     * one carries OnClick, since the label usually sits in a child of the clickable button. first
     * throws when no node has the label, and the !! fails when no ancestor is clickable.
     */
    private fun dialogNode(label: String): SemanticsNode {
        var n: SemanticsNode? = dialogNodes().first { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == label } == true }
        while (n != null && SemanticsActions.OnClick !in n.config) n = n.parent
        return n!!
    }
    private fun typeInDialog(text: String) {
        // Replaces the whole content of the first editable node in one SetText action, so earlier
        // text never mixes with the new value.
        dialogNodes().first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        pump()
    }
    private fun clickInDialog(label: String) {
        // Runs the clickable ancestor's OnClick action, then pumps frames so the dialog can close
        // and its save can proceed.
        dialogNode(label).config[SemanticsActions.OnClick].action!!()
        pump()
    }

    @Test
    fun rename_setsNameAndEmptyNameShowsNotSet() {
        openSettings()
        click(s(R.string.set_name_title))
        pump()
        // The typed value holds a newline where the expected saved name has a space.
        typeInDialog("Sara\nK")
        clickInDialog(s(R.string.action_save))
        // The save is checked by polling the repository rather than the screen, because it may
        // land some frames after the dialog closes.
        waitFor { settings().userName == "Sara K" }
        text("Sara K")
        // The hub row now shows the saved name as its text, so clicking it reopens the same
        // dialog.
        click("Sara K")
        pump()
        // Spaces only must be stored as an empty name, which the hub shows as the not-set
        // subtitle.
        typeInDialog("   ")
        clickInDialog(s(R.string.action_save))
        waitFor { settings().userName.isEmpty() }
        text(s(R.string.set_name_subtitle_empty))
    }

    @Test
    fun hubRows_openEverySubScreenAndBack() {
        openSettings()
        listOf(
            R.string.set_goal_title to R.string.set_goal_title,
            R.string.set_reminders_title to R.string.set_reminders_title,
            R.string.set_cups_title to R.string.set_cups_title,
            R.string.set_drinks_title to R.string.set_drinks_title,
            R.string.set_display_title to R.string.set_display_title,
            R.string.set_about_title to R.string.set_about_title,
            R.string.set_backup_title to R.string.backup_title,
        ).forEach { (row, title) ->
            click(s(row))
            // The back button's content description is present once a sub-screen shows, so this
            // wait marks the navigation as done before the title is checked.
            waitFor { compose.onAllNodesWithContentDescription(s(R.string.action_back)).fetchSemanticsNodes().isNotEmpty() }
            text(s(title))
            back()
            // Seeing the hub subtitle again confirms back returned to the hub before the next row
            // is tried.
            text(s(R.string.set_header_subtitle))
        }
    }

    @Test
    fun deleteAll_needsTheWordThenWipesAndRestartsIntoOnboarding() {
        // Seeds a name and one log of 250 for the water preset, so the wipe has both settings and
        // logs to clear.
        runBlocking {
            c.settingsRepository.update { it.copy(userName = "Sara") }
            c.logRepository.addLog(c.drinkRepository.getByPresetKey("water")!!.id, 250)
        }
        openSettings()
        click(s(R.string.set_delete_all_title))
        pump()
        // A phrase with the word plus other text must keep the confirm button disabled.
        typeInDialog("delete now")
        // Disabled is read from the clickable ancestor that dialogNode returns.
        assertTrue(SemanticsProperties.Disabled in dialogNode(s(R.string.set_delete_all_confirm)).config)
        // The test expects spaces around the word to be accepted.
        typeInDialog(" delete ")
        clickInDialog(s(R.string.set_delete_all_confirm))
        // Polls up to 100 times, about two seconds of sleeps plus frames, until the activity is
        // finishing.
        repeat(100) { if (!compose.activity.isFinishing) { Thread.sleep(20); pump() } }
        assertTrue(compose.activity.isFinishing)
        // The restart must target MainActivity with CLEAR_TASK set, so no earlier screen stays in
        // the task.
        val restart = shadowOf(compose.activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component?.className)
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        // After the wipe, onboarding is pending again and the name empty, while logs are gone yet
        // the water preset is still found.
        val s = settings()
        assertFalse(s.onboardingDone)
        assertEquals("", s.userName)
        runBlocking {
            assertTrue(c.logRepository.getAllLogs().isEmpty())
            assertTrue(c.drinkRepository.getByPresetKey("water") != null)
        }
    }

    @Test
    fun about_showsVersionAndItsSections() {
        openSettings()
        click(s(R.string.set_about_title))
        // The About screen must fill set_about_version with the argument 1.0 (1).
        text(s(R.string.set_about_version, "1.0 (1)"))
        listOf(
            R.string.set_about_privacy_promise, R.string.set_about_never_internet, R.string.set_about_data_logs,
            R.string.set_about_perm_notifications, R.string.set_about_source_efsa, R.string.set_about_font_desc,
            R.string.set_about_footer,
        ).forEach { text(s(it)) }
        // Opening the licences loads the bundled text, so the wait runs until any unmerged node
        // contains DejaVu.
        click(s(R.string.set_about_licenses_title))
        // The licence asset ships with the app (src/main/assets/OFL.txt).
        waitFor { compose.onAllNodesWithText("DejaVu", substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    }
}
