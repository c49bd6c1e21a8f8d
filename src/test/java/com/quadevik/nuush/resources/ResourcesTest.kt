/*
 * Checks that every string and plural named in R is written for the Farsi default, English and
 * Arabic. It does this twice: by scanning the raw XML folders, and by resolving each id in a
 * context set to that locale. Colors, drawables, fonts and xml resources are checked only for
 * resolving back to their own entry name.
 */
package com.quadevik.nuush.resources

import android.content.Context
import android.content.res.Configuration
import androidx.test.core.app.ApplicationProvider
import com.quadevik.nuush.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Reads each static int field of an R inner class by reflection; getInt(null) works because
     * the fields are static.
     */
    private fun fields(type: Class<*>) = type.declaredFields.map { it.name to it.getInt(null) }

    /** Every string and plural that R.java names is written for Farsi (default), English and Arabic. */
    @Test
    fun everyNameResolvesInEachLocale() {
        val kinds = mapOf("string" to fields(R.string::class.java), "plurals" to fields(R.plurals::class.java))
        for (folder in listOf("values", "values-en", "values-ar")) {
            // The path is relative, so this runs from the module directory; all files in a folder
            // are joined and searched as one text.
            val xml = File("src/main/res/$folder").listFiles()!!.joinToString("") { it.readText() }
            for ((kind, names) in kinds) {
                val missing = names.map { it.first }.filter { "<$kind name=\"$it\"" !in xml }
                assertEquals("$folder lacks $kind", emptyList<String>(), missing)
            }
        }
        for (tag in listOf("fa", "en", "ar")) {
            val res = localized(tag).resources
            kinds.getValue("string").forEach { (_, id) -> res.getString(id) }
            // Every plural must resolve for the quantity 2.
            kinds.getValue("plurals").forEach { (_, id) -> res.getQuantityText(id, 2) }
            for (other in listOf(R.color::class.java, R.drawable::class.java, R.font::class.java, R.xml::class.java)) {
                fields(other).forEach { (name, id) -> assertEquals(name, res.getResourceEntryName(id)) }
            }
        }
    }

    private fun localized(tag: String): Context =
        app.createConfigurationContext(Configuration(app.resources.configuration).apply { setLocale(Locale(tag)) })
}
