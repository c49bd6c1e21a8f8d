package com.quadevik.nuush.shell

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quadevik.nuush.MainActivity
import com.quadevik.nuush.R
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Issue 2: a fresh install (empty app data) starts on onboarding's first screen. */
@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun freshInstall_showsFirstOnboardingScreen() {
        val title = compose.activity.getString(R.string.onb_language_title)
        compose.waitUntil(10_000) {
            compose.onAllNodesWithText(title).fetchSemanticsNodes().isNotEmpty()
        }
    }
}
