package com.quadevik.nuush.settings

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import com.quadevik.nuush.AppContainer
import com.quadevik.nuush.MainActivity
import com.quadevik.nuush.NuushApp
import com.quadevik.nuush.R
import com.quadevik.nuush.core.text.AppLanguage
import com.quadevik.nuush.core.text.NuushFormatter
import com.quadevik.nuush.data.model.AppSettings
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.rules.TestWatcher
import org.junit.runner.Description

/** Set-up and helpers the settings tests share: MainActivity with onboarding done, found and clicked by text. */
abstract class SettingsScreenTest {

    protected val c: AppContainer = NuushApp.container(ApplicationProvider.getApplicationContext())
    protected val fmt = NuushFormatter(AppLanguage.EN)
    protected val compose = createAndroidComposeRule<MainActivity>()

    /** Rules around the set-up and the activity (none unless a test class needs one). */
    protected open fun outerRules(): RuleChain = RuleChain.emptyRuleChain()

    /** Data made through the app's repositories before the activity starts. */
    protected open fun prepare() {
        runBlocking { c.settingsRepository.update { it.copy(onboardingDone = true) } }
    }

    // Built on first use (by JUnit, after the subclass's own fields are set).
    @get:Rule
    val rules: RuleChain by lazy {
        outerRules().around(object : TestWatcher() {
            override fun starting(description: Description) {
                androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
                prepare()
            }
        }).around(compose)
    }

    protected fun s(id: Int, vararg args: Any): String = compose.activity.getString(id, *args)
    protected fun settings(): AppSettings = runBlocking { c.settingsRepository.current() }
    /** Idles the main looper while waiting (posted view model work); on timeout shows every root. */
    protected fun waitFor(check: () -> Boolean) = try {
        compose.waitUntil(10_000) { org.robolectric.shadows.ShadowLooper.idleMainLooper(); check() }
    } catch (e: androidx.compose.ui.test.ComposeTimeoutException) {
        val roots = compose.onAllNodes(androidx.compose.ui.test.isRoot())
        throw java.lang.AssertionError((0 until roots.fetchSemanticsNodes().size).joinToString("\n") { roots[it].printToString() }, e)
    }

    protected fun text(t: String): SemanticsNodeInteraction {
        waitFor { compose.onAllNodesWithText(t, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodesWithText(t, useUnmergedTree = true).onLast()
    }
    protected fun click(t: String) {
        text(t)
        val merged = compose.onAllNodesWithText(t).onLast().apply { runCatching { performScrollTo() } }
        if (runCatching { merged.performClick() }.isFailure) text(t).performClick()
    }
    protected fun back() = compose.onAllNodesWithContentDescription(s(R.string.action_back)).onFirst().performClick()

    private fun settingsTab() {
        waitFor { compose.onAllNodesWithText(s(R.string.nav_settings)).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText(s(R.string.nav_settings)).onFirst().performClick()
    }
    /** Opens the Settings tab and waits for the hub. */
    protected fun openSettings() {
        settingsTab()
        text(s(R.string.set_header_subtitle))
    }
    /** Opens the Settings tab and the hub row titled [row]. */
    protected fun open(row: Int) {
        settingsTab()
        click(s(row))
    }
}
