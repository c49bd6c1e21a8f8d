/*
 * Robolectric launches MainActivity with the Farsi qualifier and native graphics, and polls the
 * semantics tree until the language title appears. Only after that, and after the clock moves on,
 * does it check locale and layout direction. It then collects texts breadth-first and draws the
 * decor view to a PNG.
 */
package com.quadevik.nuush.shell

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quadevik.nuush.MainActivity
import com.quadevik.nuush.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * A fresh install (empty app data) on a Farsi device starts on onboarding's first screen, right to left.
 * It is also the README's start command: it prints the screen's visible text and writes target/start.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "fa")
class StartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun freshInstall_showsFirstOnboardingScreen() {
        val title = compose.activity.getString(R.string.onb_language_title)
        // Polls for up to 10,000 ms and fails with a timeout if no node carries the title.
        compose.waitUntil(10_000) {
            compose.onAllNodesWithText(title).fetchSemanticsNodes().isNotEmpty()
        }
        // Moves the test's virtual clock eight seconds ahead so clock-driven work runs before the
        // checks and the capture.
        compose.mainClock.advanceTimeBy(8_000)
        compose.waitForIdle()
        assertEquals("fa", compose.activity.resources.configuration.locales[0].language)
        assertEquals(View.LAYOUT_DIRECTION_RTL, compose.activity.window.decorView.layoutDirection)

        // Each sequence element is one depth level, and ifEmpty ends it at the first childless
        // level. A root with leaf children a and b yields [root], [a, b], then stops.
        val texts = compose.onRoot(useUnmergedTree = true).fetchSemanticsNode().let { root ->
            generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }
                .flatten().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }.toList()
        }
        println("First screen:\n" + texts.joinToString("\n"))
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is relative to the working directory, and opening fails if target does not
        // exist; PNG ignores the quality 100.
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
