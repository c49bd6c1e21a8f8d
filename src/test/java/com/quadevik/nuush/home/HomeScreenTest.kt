/*
 * Shared base for the home tests. It builds the app container, an English formatter and a compose
 * rule that launches MainActivity. The rule chain writes onboardingDone and a 2000 ml goal before
 * the activity starts, so the first screen is Home with a known goal. The lookup helpers poll in a
 * bounded loop that steps both real time and the compose clock. If a wait runs out, they dump the
 * semantics tree under logTag and fail.
 */
package com.quadevik.nuush.home

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToLog
import androidx.test.core.app.ApplicationProvider
import com.quadevik.nuush.AppContainer
import com.quadevik.nuush.MainActivity
import com.quadevik.nuush.NuushApp
import com.quadevik.nuush.core.text.AppLanguage
import com.quadevik.nuush.core.text.NuushFormatter
import com.quadevik.nuush.data.model.Drink
import com.quadevik.nuush.ui.components.LocalizedNames
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.rules.TestWatcher
import org.junit.runner.Description

/** Set-up and helpers the home tests share: MainActivity with onboarding done and a 2000 ml goal; [logTag] tags the tree dump on timeout. */
abstract class HomeScreenTest(private val logTag: String) {

    /**
     * The app-wide container for the test application, so the tests and the activity share the
     * same repositories.
     */
    protected val c: AppContainer = NuushApp.container(ApplicationProvider.getApplicationContext())
    protected val fmt = NuushFormatter(AppLanguage.EN)
    protected val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : TestWatcher() {
        override fun starting(description: Description) {
            runBlocking { c.settingsRepository.update { it.copy(onboardingDone = true, goalMl = 2000) } }
        }
    }).around(compose)

    protected fun s(id: Int, vararg args: Any): String = compose.activity.getString(id, *args)
    /**
     * !! fails the test at once if no drink has that preset key.
     */
    protected fun drink(key: String): Drink = runBlocking { c.drinkRepository.getByPresetKey(key)!! }
    protected fun name(d: Drink) = LocalizedNames.drinkName(compose.activity, d)
    protected fun today(): LocalDate = runBlocking { c.logRepository.clock().today() }

    /** Lets the splash play out so its touch shield is gone. */
    protected fun start() {
        compose.waitForIdle()
        // The compose clock drives the UI's timed work, so 8 s of it passes without real waiting.
        compose.mainClock.advanceTimeBy(8_000)
    }

    protected fun waitFor(what: String = "", check: () -> Boolean) {
        // Up to 200 rounds. Each round sleeps 50 ms of real time for work off the main thread and
        // advances 50 ms of compose time for the UI. That is about 10 s of each before failing.
        repeat(200) {
            compose.waitForIdle()
            if (check()) return
            Thread.sleep(50)
            compose.mainClock.advanceTimeBy(50)
        }
        compose.onAllNodes(isRoot())[0].printToLog(logTag)
        throw AssertionError("not reached: $what")
    }

    protected fun text(t: String): SemanticsNodeInteraction {
        waitFor(t) { compose.onAllNodesWithText(t, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        // The first match is taken, because the same text can sit on several nodes.
        return compose.onAllNodesWithText(t, useUnmergedTree = true)[0]
    }

    protected fun desc(d: String): SemanticsNodeInteraction {
        waitFor(d) { compose.onAllNodesWithContentDescription(d, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodesWithContentDescription(d, useUnmergedTree = true)[0]
    }

    protected fun click(n: SemanticsNodeInteraction) {
        n.performClick()
        compose.waitForIdle()
        // The 600 ms advance lets dialogs and transitions started by the click settle before the
        // next lookup.
        compose.mainClock.advanceTimeBy(600)
    }
}
