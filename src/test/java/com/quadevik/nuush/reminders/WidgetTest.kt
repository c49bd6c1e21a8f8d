/*
 * Checks the home-screen widget end to end. WidgetData.load turns the app's repositories into a
 * model, WidgetContent renders it in Glance's unit-test host, and QuickAddAction writes logs back
 * through the same container. Each test sets the goal to 2000 ml and seeds logs or settings before
 * calling render, because render loads the model only once, before drawing. One test instead
 * drives a placed widget through Glance's own update session and reads the RemoteViews that
 * Robolectric's AppWidgetManager holds. The tap test also launches MainActivity to check that the
 * home screen agrees with the widget.
 */
package com.quadevik.nuush.reminders

import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.glance.action.actionParametersOf
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.testing.unit.GlanceAppWidgetUnitTest
import androidx.glance.appwidget.testing.unit.hasRunCallbackClickAction
import androidx.glance.appwidget.testing.unit.runGlanceAppWidgetUnitTest
import androidx.glance.testing.unit.hasContentDescriptionEqualTo
import androidx.glance.testing.unit.hasStartActivityClickAction
import androidx.glance.testing.unit.hasText
import androidx.glance.testing.unit.hasTextEqualTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.utils.SynchronousExecutor
import com.quadevik.nuush.MainActivity
import com.quadevik.nuush.NuushApp
import com.quadevik.nuush.widget.NuushWidget
import com.quadevik.nuush.widget.NuushWidgetReceiver
import com.quadevik.nuush.widget.QuickAddAction
import com.quadevik.nuush.widget.WidgetContent
import com.quadevik.nuush.widget.WidgetData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** The home-screen widget: its own data and content code, rendered by Glance's unit-test host. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "en")
class WidgetTest {

    /**
     * The empty rule starts no activity; the one test that needs MainActivity launches it through
     * ActivityScenario and then polls its composition with waitUntil.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * This is a getter, so the container is looked up from NuushApp on every use instead of being
     * stored with the test instance.
     */
    private val c get() = NuushApp.container(app)

    @Before
    fun goal2000() {
        // Fixes the goal so every percentage below is taken against 2000; for example, 500 ml
        // gives 25%.
        runBlocking { c.settingsRepository.update { it.copy(goalMl = 2000) } }
    }

    /**
     * The !! throws if no drink with the preset key "water" exists.
     */
    private fun water() = runBlocking { c.drinkRepository.getByPresetKey("water")!!.id }
    /**
     * Returns non-archived cups in repository order; tests index up to cups[4], so at least five
     * must exist.
     */
    private fun cups() = runBlocking { c.cupRepository.getAll(includeArchived = false) }
    /**
     * Matches a chip whose click runs QuickAddAction with that cup's id as CupKey, which is how
     * the tests tell the widget's cups apart.
     */
    private fun cupChip(id: Long) = hasRunCallbackClickAction<QuickAddAction>(actionParametersOf(QuickAddAction.CupKey to id))

    /** Renders what a placed wide widget shows for the current data. */
    private fun render(block: GlanceAppWidgetUnitTest.() -> Unit) {
        // Loaded before the host starts, so data changed inside block is not shown; a test renders
        // again after changing data.
        val model = runBlocking { WidgetData.load(app) }
        runGlanceAppWidgetUnitTest {
            setAppWidgetSize(NuushWidget.WIDE)
            setContext(app)
            provideComposable { WidgetContent(model) }
            block()
        }
    }

    /** A widget id bound to NuushWidgetReceiver, as the launcher does when the widget is placed. */
    private fun placeWidget() = AppWidgetManager.getInstance(app).let { awm ->
        val info = AppWidgetProviderInfo().apply { provider = ComponentName(app, NuushWidgetReceiver::class.java) }
        // Registers the receiver as an installed provider and binds widget id 7 to it, as a
        // launcher would.
        shadowOf(awm).addInstalledProvider(info)
        shadowOf(awm).bindAppWidgetId(7, info.provider)
        // Turns the bound platform id into the GlanceId that NuushWidget.update and
        // QuickAddAction.onAction take.
        GlanceAppWidgetManager(app).getGlanceIdBy(7)
    }

    @Test
    fun withLogs_showsRingPercentAmountStatusAndFirstThreeCups() {
        // 500 ml against the 2000 ml goal is 25%, which both the ring text and its content
        // description show.
        runBlocking { c.logRepository.addLog(water(), 500) }
        val cups = cups()
        render {
            onNode(hasTextEqualTo("25%")).assertExists()
            onNode(hasContentDescriptionEqualTo("25% of today's goal")).assertExists()
            onNode(hasTextEqualTo("500 of 2000 ml")).assertExists()
            onNode(hasText("Last drink at")).assertExists()
            // With no saved cup choice, the widget shows the first three cups, so the fourth must
            // be absent.
            cups.take(3).forEach { onNode(cupChip(it.id)).assertExists() }
            onNode(cupChip(cups[3].id)).assertDoesNotExist()
        }
    }

    /**
     * The launcher's path: Glance's own session (a WorkManager worker on the main looper) updates the placed widget;
     * the shadow AppWidgetManager applies the RemoteViews it gets (the smallest size bucket: ring and chip).
     */
    @Test
    fun placedWidget_update_remoteViewsShowPercent() {
        runBlocking { c.logRepository.addLog(water(), 500) }
        // WorkManager must be initialized before Glance's session worker is enqueued; the
        // synchronous executor runs that work inline.
        WorkManager.initialize(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val id = placeWidget()
        // Started on a background dispatcher so the test thread stays free to advance the main
        // looper in the loop below.
        CoroutineScope(Dispatchers.Default).launch { NuushWidget().update(app, id) }
        val awm = shadowOf(AppWidgetManager.getInstance(app))
        var texts = emptyList<String>()
        // Polls for up to 15 seconds. Each round advances the main looper by 100 ms, sleeps 20 ms
        // for the background coroutine, then collects every text applied to widget id 7; no view
        // yet gives an empty list.
        val end = System.currentTimeMillis() + 15_000
        while ("25%" !in texts && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
            texts = awm.getViewFor(7)?.let { texts(it) }.orEmpty()
        }
        // The collected texts are the failure message, so a timeout shows what the widget did
        // render.
        assertTrue(texts.toString(), "25%" in texts)
    }

    /**
     * Walks the views depth-first and collects every TextView's text in child order; views that
     * are neither TextView nor ViewGroup add nothing.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun widgetCups_userChoiceInOrder_goalReachedLine() {
        val cups = cups()
        runBlocking {
            // The saved widget cups replace the default three and keep the given order: cups[4]
            // before cups[1].
            c.settingsRepository.update { it.copy(widgetCupIds = listOf(cups[4].id, cups[1].id)) }
            // 2000 of the 2000 ml goal makes the ring read 100% and switches the status line to
            // the goal-reached text.
            c.logRepository.addLog(water(), 2000)
        }
        render {
            onNode(cupChip(cups[4].id)).assertExists()
            onNode(cupChip(cups[1].id)).assertExists()
            // cups[0] would be on a default widget, so its absence shows the saved list replaced
            // the defaults instead of adding to them.
            onNode(cupChip(cups[0].id)).assertDoesNotExist()
            onNode(hasText("goal reached")).assertExists()
            onNode(hasTextEqualTo("100%")).assertExists()
        }
    }

    @Test
    fun noLogs_showsEmptyState() = render {
        // With no logs the ratio is 0 / 2000, and the status line shows the empty-state text in
        // place of a last-drink time.
        onNode(hasTextEqualTo("0%")).assertExists()
        onNode(hasTextEqualTo("0 of 2000 ml")).assertExists()
        onNode(hasTextEqualTo("No drinks yet today")).assertExists()
    }

    @Test
    @Config(qualifiers = "fa")
    fun farsi_showsFarsiDigits() {
        // Uses the same 500 ml as the English test, but under the fa qualifier the 25% and the 500
        // come out in Persian digits and percent sign.
        runBlocking { c.logRepository.addLog(water(), 500) }
        render {
            onNode(hasTextEqualTo("۲۵٪")).assertExists()
            onNode(hasText("۵۰۰")).assertExists()
        }
    }

    @Test
    fun tapCup_runsQuickAdd_logsFiresListeners_widgetAndHomeShowTotal() {
        runBlocking { c.settingsRepository.update { it.copy(onboardingDone = true) } }
        val cup = cups()[1]
        render { onNode(cupChip(cup.id)).assertExists() }

        var fired = 0
        // Counts listener calls; each quick add must notify exactly once.
        c.logChangeListeners.add { fired++ }
        // Invokes the action directly with the parameter the chip carries, rather than through a
        // click.
        runBlocking { QuickAddAction().onAction(app, placeWidget(), actionParametersOf(QuickAddAction.CupKey to cup.id)) }
        assertEquals(1, fired)
        val log = runBlocking { c.logRepository.lastLog()!! }
        // The new log takes both the cup's id and its volume.
        assertEquals(cup.id to cup.volumeMl, log.cupId to log.volumeMl)

        // A fresh render reloads WidgetData, so the widget now shows the cup's volume against
        // 2000.
        render { onNode(hasTextEqualTo("${cup.volumeMl} of 2000 ml")).assertExists() }
        ActivityScenario.launch(MainActivity::class.java)
        // The home screen reads the same repositories; waitUntil polls for up to 10 seconds until
        // its total line appears.
        compose.waitUntil(10_000) {
            compose.onAllNodesWithText("${cup.volumeMl} ml / 2000 ml").fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun tapWidget_opensMainActivity() = render {
        onNode(hasStartActivityClickAction<MainActivity>()).assertExists()
        onNode(hasContentDescriptionEqualTo("Open Nuush")).assertExists()
    }

    @Test
    fun quickAdd_withoutCupParameter_logsDefaultCup() {
        val cups = cups()
        runBlocking {
            c.settingsRepository.update { it.copy(defaultCupId = cups[2].id) }
            // The parameters are empty, so without a CupKey the action falls back to the default
            // cup saved in settings.
            QuickAddAction().onAction(app, placeWidget(), actionParametersOf())
        }
        assertTrue(runBlocking { c.logRepository.lastLog()!! }.cupId == cups[2].id)
    }
}
