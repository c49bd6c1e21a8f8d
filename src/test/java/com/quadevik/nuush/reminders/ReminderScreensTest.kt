/*
 * Drives the reminder settings and message screens through MainActivity, launched by the test, as
 * a user would. After each tap it checks what was stored in settings and in the message
 * repository, the scheduler's nextReminderAt, and the shadow AlarmManager. Set-up grants
 * notification permission and marks onboarding done, so the activity opens on its main screens.
 * Nodes are found by literal English texts and content descriptions, and clicks go through the
 * semantics OnClick action. Every wait polls through compose.waitUntil for up to 10 s.
 */
package com.quadevik.nuush.reminders

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescriptionExactly
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quadevik.nuush.MainActivity
import com.quadevik.nuush.NuushApp
import com.quadevik.nuush.data.model.AppSettings
import com.quadevik.nuush.data.model.MessageCategory
import com.quadevik.nuush.data.model.ReminderMode
import com.quadevik.nuush.domain.reminder.ReminderPlanner
import com.quadevik.nuush.feature.reminders.ReminderMessageTexts
import java.time.DayOfWeek
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The reminder screens, driven through MainActivity as a user would (English UI). */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "en")
class ReminderScreensTest {

    /**
     * An empty rule: each test launches the activity itself through ActivityScenario, and the rule
     * only gives access to the compose tree.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * The container and shadows are read through getters, so each use sees the current app.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val c get() = NuushApp.container(app)
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notes get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // With onboarding done, the activity opens on its main screens.
        update { it.copy(onboardingDone = true) }
    }

    /** Clicks through the node's own action: the floating nav bar may cover its centre. */
    private fun SemanticsNodeInteraction.click() = performSemanticsAction(SemanticsActions.OnClick)
    /**
     * This update only writes settings; any rescheduling has to come from the app reacting to the
     * change.
     */
    private fun update(t: (AppSettings) -> AppSettings) = runBlocking { c.settingsRepository.update(t) }
    private fun settings() = runBlocking { c.settingsRepository.current() }
    /**
     * Needs both the text and a click action, so it finds the clickable row carrying the label
     * rather than a plain text node.
     */
    private fun row(text: String): SemanticsNodeInteraction = compose.onNode(hasText(text) and hasClickAction())
    private fun waitText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /** Waits for [check], letting the app's main-thread work run between checks. */
    private fun waitFor(check: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); check() }
    /**
     * The fire time that the armed alarm and nextReminderAt must equal, computed from now, the
     * current settings and the system zone.
     */
    private fun planned() = settings().let { s ->
        ReminderPlanner.nextFireTime(System.currentTimeMillis(), s.reminders, s.wakeMinute, s.sleepMinute, ZoneId.systemDefault())
    }

    private fun openReminders() {
        // Launching through ActivityScenario is why the compose rule is the empty kind.
        ActivityScenario.launch(MainActivity::class.java)
        waitText("Settings")
        toReminders()
    }

    private fun toReminders() {
        row("Settings").click()
        // The Reminders row may sit below the fold, so it is scrolled into view first.
        row("Reminders").performScrollTo().click()
        // "Drink reminders" is the main switch's label, so seeing it means the screen is open.
        waitText("Drink reminders")
    }

    private fun openMessages() {
        openReminders()
        row("Reminder messages").performScrollTo().click()
        // The messages screen counts as open once its category toggles exist.
        waitFor { compose.onAllNodes(hasContentDescriptionExactly("Enable category")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun intervalOn_armsPlannerSlot_homeShowsIt_offCancels() {
        openReminders()
        // Tapping the main switch turns reminders on.
        row("Drink reminders").click()
        waitFor { c.reminderScheduler.nextReminderAt.value != null }
        // The mode this test expects after turning reminders on is INTERVAL.
        assertEquals(ReminderMode.INTERVAL, settings().reminders.mode)
        // The armed alarm and the published time both equal the planner's next slot.
        assertEquals(planned(), alarms.peekNextScheduledAlarm()!!.triggerAtTime)
        assertEquals(planned(), c.reminderScheduler.nextReminderAt.value)

        Espresso.pressBack()
        row("Home").click()
        // Home shows the next reminder once one is armed.
        waitText("Next reminder")

        toReminders()
        // isOn() finds the switch in its on state, so the tap turns it off.
        compose.onNode(hasText("Drink reminders") and isOn()).click()
        waitFor { c.reminderScheduler.nextReminderAt.value == null }
        // Turning reminders off leaves no alarm armed.
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun customTimes_addTwoRemoveOne_weekdaysAndSkips() {
        // Starts with reminders on and no custom times, so the empty text shows.
        update { it.copy(reminders = it.reminders.copy(enabled = true, customTimes = emptyList())) }
        openReminders()
        compose.onNodeWithText("At set times").click()
        waitText("No times added yet.")
        // Times are minutes since midnight: 540 = 09:00 and 600 = 10:00. The picker is only
        // confirmed, so its initial time is what each round adds.
        for ((times, chip) in listOf(listOf(540) to "09:00", listOf(540, 600) to "10:00")) {
            compose.onNodeWithText("Add time").performScrollTo().click()
            compose.onNodeWithText("OK").click()
            waitFor { settings().reminders.customTimes == times }
            waitText(chip)
        }
        compose.onNodeWithContentDescription("Remove 09:00").click()
        // Removing 09:00 leaves [600].
        waitFor { settings().reminders.customTimes == listOf(600) }
        // The alarm is re-armed to the planner's slot for the remaining time.
        waitFor { alarms.peekNextScheduledAlarm()?.triggerAtTime == planned() }

        compose.onNodeWithContentDescription("Monday").performScrollTo().click()
        // Tapping Monday takes it out of the weekdays, so it starts in the set.
        waitFor { DayOfWeek.MONDAY !in settings().reminders.weekdays }
        row("Stop once today's goal is reached").performScrollTo().click()
        waitFor { !settings().reminders.skipIfGoalReached }
        compose.onNodeWithText("Off").performScrollTo().click()
        // Choosing Off sets the recent-drink skip to 0 minutes.
        waitFor { settings().reminders.skipIfRecentMinutes == 0 }
        // The mode stays CUSTOM_TIMES through these changes.
        assertEquals(ReminderMode.CUSTOM_TIMES, settings().reminders.mode)
    }

    @Test
    fun pauseToday_thenResume() {
        update { it.copy(reminders = it.reminders.copy(enabled = true)) }
        openReminders()
        compose.onNodeWithText("Pause for today").click()
        waitText("Reminders paused for today")
        // The pause runs to the end of today as the log clock counts days.
        val end = runBlocking { c.logRepository.clock().let { it.endOf(it.today()) } }
        assertEquals(end, settings().reminders.pausedUntil)
        // The next reminder must come at or after that end; a null counts as 0 and fails.
        waitFor { (c.reminderScheduler.nextReminderAt.value ?: 0) >= end }

        compose.onNodeWithText("Resume").click()
        // Resuming resets pausedUntil to 0.
        waitFor { settings().reminders.pausedUntil == 0L }
        waitText("Pause for today")
    }

    @Test
    fun sendTest_postsReminderAndConfirms() {
        openReminders()
        compose.onNodeWithText("Send a test").click()
        waitText("Test reminder sent")
        waitFor { notes.size() == 1 }
        // The test reminder carries the same two actions as a real one.
        assertEquals(2, notes.getNotification(Notifications.REMINDER_ID).actions.size)
    }

    @Test
    fun messages_toggleCategoryAndMessage_edit_addRefusesEmpty() {
        openMessages()
        // The first category toggle belongs to FUNNY, as the wait that follows expects.
        compose.onAllNodes(hasContentDescriptionExactly("Enable category"))[0].click()
        waitFor { MessageCategory.FUNNY !in settings().reminders.categories }
        waitText("This category is off")
        compose.onAllNodes(hasContentDescriptionExactly("Enable category"))[0].click()
        waitFor { MessageCategory.FUNNY in settings().reminders.categories }

        // Taken before any change, so its enabled flag and id can be compared later.
        val first = firstFunny()
        compose.onNode(isToggleable() and inCard(first.id)).click()
        // Toggling the message's switch flips its stored enabled flag.
        waitFor { messages().first { it.id == first.id }.enabled != first.enabled }

        compose.onNode(hasContentDescriptionExactly("Edit") and inCard(first.id)).click()
        // Replacing the field's text turns the message into a custom one.
        compose.onNode(hasText("Message") and hasSetTextAction()).performTextReplacement("Drink up")
        compose.onNode(hasText("Save") and hasClickAction()).click()
        waitFor { messages().first { it.id == first.id }.text == "Drink up" }
        waitText("Edited")

        // The add button may be off screen, so the list is scrolled to it first.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Add message") and hasClickAction())
        compose.onAllNodes(hasText("Add message") and hasClickAction())[0].click()
        // Save stays disabled while the message field is empty.
        compose.onNode(hasText("Save") and hasClickAction()).assertIsNotEnabled()
        compose.onNode(hasText("Message") and hasSetTextAction()).performTextInput("Sip now")
        compose.onNode(hasText("Save") and hasClickAction()).click()
        waitFor { messages().any { it.text == "Sip now" } }
    }

    @Test
    fun messages_deleteWithUndo_restorePresets() {
        openMessages()
        val first = firstFunny()
        compose.onNode(hasContentDescriptionExactly("Delete") and inCard(first.id)).click()
        waitFor { messages().none { it.id == first.id } }
        compose.onNodeWithText("Undo").click()
        // Undo restores the message under its old id.
        waitFor { messages().any { it.id == first.id } }

        compose.onNode(hasContentDescriptionExactly("Delete") and inCard(first.id)).click()
        waitFor { messages().none { it.id == first.id } }
        compose.onNodeWithContentDescription("More options").click()
        compose.onNodeWithText("Restore default messages").click()
        compose.onNodeWithText("Restore defaults").click()
        waitText("Default messages restored")
        // Restoring defaults brings the deleted preset back under the same id, and enabled.
        waitFor { messages().any { it.id == first.id && it.enabled } }
    }

    /**
     * One snapshot of every message, enabled or not.
     */
    private fun messages() = runBlocking { c.reminderMessageRepository.getAll() }
    private fun firstFunny() = messages().first { it.category == MessageCategory.FUNNY }

    /** A button inside the card showing message [id]'s text. */
    private fun inCard(id: Long) = hasParent(
        hasText(messages().first { it.id == id }.let { m -> m.text ?: app.getString(ReminderMessageTexts.res(m.presetKey)!!) }),
    )
}
