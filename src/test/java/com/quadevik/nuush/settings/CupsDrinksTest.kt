/*
 * Edits cups and drinks through their settings sub-screens in MainActivity and checks each result
 * in the repositories. Forms are filled by index among editable text fields, and options are
 * picked by visible text or content description. waitFor polls the repositories until the screen's
 * writes land. The delete tests use an item that has a log, so it is archived instead of removed;
 * they then restore presets and reorder the list with the first move-down button.
 */
package com.quadevik.nuush.settings

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.SemanticsMatcher
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quadevik.nuush.MainActivity
import com.quadevik.nuush.R
import com.quadevik.nuush.core.text.VolumeUnit
import com.quadevik.nuush.data.model.Cup
import com.quadevik.nuush.data.model.Drink
import com.quadevik.nuush.feature.settings.components.SwatchPalette
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Cups and Drinks sub-screens, through MainActivity. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "en-w411dp-h2000dp")
class CupsDrinksTest : SettingsScreenTest() {

    /**
     * Returns active cups only, unless all is true, which adds archived ones.
     */
    private fun cups(all: Boolean = false): List<Cup> = runBlocking { c.cupRepository.getAll(all) }
    private fun drinks(all: Boolean = false): List<Drink> = runBlocking { c.drinkRepository.getAll(all) }
    private fun clickDesc(d: String, index: Int = 0) {
        // Waits until at least index + 1 nodes carry the description, then tries to scroll the
        // chosen one into view; runCatching ignores the failure when no scrollable container holds
        // it.
        waitFor { compose.onAllNodesWithContentDescription(d).fetchSemanticsNodes().size > index }
        compose.onAllNodesWithContentDescription(d)[index].apply { runCatching { performScrollTo() } }.performClick()
    }
    /**
     * Editable text fields in tree order: on the cup form 0 is the name and 1 the volume; on the
     * drink form 1 is caffeine.
     */
    private fun field(i: Int) = compose.onAllNodes(hasSetTextAction())[i]

    @Test
    fun cups_addInUsersUnitWithAllFields_thenEdit() {
        val first = cups()[0].id
        // The unit is fluid ounces, so the volume typed below is read in fl oz; one existing cup
        // already sits on the widget.
        runBlocking { c.settingsRepository.update { it.copy(unit = VolumeUnit.FL_OZ, widgetCupIds = listOf(first)) } }
        open(R.string.set_cups_title)
        click(s(R.string.set_cups_add))
        field(0).performTextReplacement("Flask")
        field(1).performTextReplacement("13.5")
        clickDesc(s(R.string.set_icon_flask))
        clickDesc(s(R.string.set_color_red))
        click(s(R.string.drink_water))
        // Tea is chosen after water and the saved cup holds tea, so only one drink can be
        // selected.
        click(s(R.string.drink_tea))
        click(s(R.string.set_cup_make_default))
        click(s(R.string.set_cup_on_widget))
        click(s(R.string.action_save))
        waitFor { cups().any { it.name == "Flask" } }
        val cup = cups().single { it.name == "Flask" }
        val red = SwatchPalette.swatches.first { it.name == R.string.set_color_red }.color
        // 13.5 fl oz is stored as 399 ml (13.5 × 29.57 ≈ 399.2, rounded), with the red swatch's
        // color and the tea drink's id.
        assertEquals(Cup(cup.id, null, "Flask", 399, "flask", red, drinks().first { it.presetKey == "tea" }.id, cup.sortOrder), cup)
        // Saving also updates settings: the new cup becomes the default and joins the widget list.
        waitFor { settings().defaultCupId == cup.id && cup.id in settings().widgetCupIds }

        click("Flask")
        text(s(R.string.set_cup_edit))
        field(1).performTextReplacement("10")
        click(s(R.string.action_save))
        // 10 fl oz ≈ 295.7 ml, stored as 296.
        waitFor { cups().single { it.name == "Flask" }.volumeMl == 296 }
    }

    @Test
    fun cups_deleteArchivesUsedCup_restorePresets_moveDown() {
        val mug = cups().first { it.presetKey == "mug" }
        // One log on the mug makes the delete archive it instead of removing it.
        runBlocking { c.logRepository.addLog(drinks()[0].id, 300, mug.id) }
        open(R.string.set_cups_title)
        click(s(R.string.cup_mug))
        clickDesc(s(R.string.action_delete))
        click(s(R.string.action_delete))
        text(s(R.string.set_cup_archived))
        waitFor { cups(true).single { it.id == mug.id }.archived }

        clickDesc(s(R.string.set_more_options))
        click(s(R.string.set_restore_presets))
        click(s(R.string.set_restore_confirm))
        text(s(R.string.set_presets_restored))
        waitFor { cups().any { it.presetKey == "mug" } }

        val before = cups().map { it.id }
        clickDesc(s(R.string.set_move_down), 0)
        // The first move-down button swaps the first two items and leaves the rest in place.
        waitFor { cups().map { it.id } == listOf(before[1], before[0]) + before.drop(2) }
    }

    @Test
    fun drinks_addWithHydrationCaffeineSugary_thenEdit() {
        open(R.string.set_drinks_title)
        click(s(R.string.set_drink_new))
        field(0).performTextReplacement("Kombucha")
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).onFirst()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(82f) }
        field(1).performTextReplacement("12.5")
        click(s(R.string.set_field_sugary))
        click(s(R.string.action_save))
        waitFor { drinks().any { it.name == "Kombucha" } }
        val d = drinks().single { it.name == "Kombucha" }
        assertEquals(80 to true, d.hydrationPct to d.sugary)
        // Caffeine per 100 ml is kept exactly as typed.
        assertEquals(12.5, d.caffeinePer100ml, 0.0)

        click("Kombucha")
        text(s(R.string.set_drink_edit))
        // Reset returns hydration to 100%.
        click(s(R.string.set_hydration_reset))
        click(s(R.string.action_save))
        waitFor { drinks().single { it.name == "Kombucha" }.hydrationPct == 100 }
    }

    @Test
    fun drinks_deleteArchivesUsedDrink_clearsSelection_restore_moveDown() {
        val tea = drinks().first { it.presetKey == "tea" }
        runBlocking {
            c.logRepository.addLog(tea.id, 200)
            c.settingsRepository.update { it.copy(selectedDrinkId = tea.id) }
        }
        open(R.string.set_drinks_title)
        click(s(R.string.drink_tea))
        clickDesc(s(R.string.action_delete))
        click(s(R.string.action_delete))
        text(s(R.string.set_drink_archived))
        waitFor { drinks(true).single { it.id == tea.id }.archived }
        // Archiving the selected drink also clears the selection in settings.
        assertNull(settings().selectedDrinkId)

        clickDesc(s(R.string.set_more_options))
        click(s(R.string.set_restore_presets))
        click(s(R.string.set_restore_confirm))
        text(s(R.string.set_presets_restored))
        waitFor { drinks().any { it.presetKey == "tea" } }

        val before = drinks().map { it.id }
        clickDesc(s(R.string.set_move_down), 0)
        waitFor { drinks().map { it.id } == listOf(before[1], before[0]) + before.drop(2) }
        // Ensures more than two drinks exist, so the drop(2) tail in the check above is not empty.
        assertTrue(before.size > 2)
    }
}
