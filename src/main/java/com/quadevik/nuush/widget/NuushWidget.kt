/*
 * Draws the home-screen progress widget with Glance and keeps it current. provideGlance loads one
 * WidgetModel, then collects WidgetData.observe, so each new model recomposes WidgetContent.
 * WidgetContent picks the colour scheme, reads the current bucket size and branches to SmallLayout
 * or WideLayout. Both layouts show a Ring bitmap from WidgetRing and AddChip buttons. Tapping the
 * background opens MainActivity. Tapping a chip runs QuickAddAction with the cup's id under
 * QuickAddAction.CupKey.
 */
package com.quadevik.nuush.widget

import android.content.Context
import android.os.Build
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.ColorFilter
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.LocalSize
import androidx.glance.action.actionParametersOf
import androidx.glance.action.actionStartActivity
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.appWidgetBackground
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.ContentScale
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.material3.ColorProviders
import androidx.glance.semantics.contentDescription
import androidx.glance.semantics.semantics
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import com.quadevik.nuush.MainActivity
import com.quadevik.nuush.R
import com.quadevik.nuush.ui.theme.*

class NuushWidget : GlanceAppWidget() {

    // Responsive layout with one small and one wide size bucket.
    override val sizeMode: SizeMode = SizeMode.Responsive(
        setOf(SMALL, WIDE),
    )

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // Loading before provideContent gives the first frame real data, since collectAsState
        // shows this value until the flow emits.
        val initial = WidgetData.load(context)
        val updates = WidgetData.observe(context)
        provideContent {
            WidgetContent(model = updates.collectAsState(initial = initial).value)
        }
    }

    companion object {
        /**
         * Under SizeMode.Responsive, LocalSize reports the matched bucket, so layouts are computed
         * for exactly 110x110 or 250x110 dp.
         */
        val SMALL = DpSize(110.dp, 110.dp)
        val WIDE = DpSize(250.dp, 110.dp)
    }
}

// Static Nuush palette, used when dynamic colour is off or not available.
// Slots not set here keep the Material 3 defaults.
private val NuushWidgetColors = ColorProviders(
    light = lightColorScheme(
        primary = Ocean40,
        onPrimary = Color.White,
        primaryContainer = Ocean90,
        onPrimaryContainer = Ocean10,
        secondary = Aqua40,
        secondaryContainer = Aqua90,
        onSecondaryContainer = Ocean10,
        background = Mist99, onBackground = Ocean10,
        surface = Mist99,
        onSurface = Ocean10,
        surfaceVariant = Mist95,
    ),
    dark = darkColorScheme(
        primary = Ocean80,
        onPrimary = Ocean20,
        primaryContainer = Ocean30,
        onPrimaryContainer = Ocean90,
        secondary = Aqua80,
        secondaryContainer = Aqua40,
        background = Night10, onBackground = Ocean90,
        surface = Night10,
        onSurface = Ocean90,
        surfaceVariant = Night20,
    ),
)

@Composable
internal fun WidgetContent(model: WidgetModel) {
    // The ambient GlanceTheme colours are read here, before the GlanceTheme call below overrides
    // them. Dynamic colour needs API 31 (S), so older devices always get the static palette even
    // when the model asks for dynamic colour.
    val colors = if (model.dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        GlanceTheme.colors
    } else {
        // Static Nuush palette.
        NuushWidgetColors
    }
    GlanceTheme(colors = colors) {
        val size = LocalSize.current
        // The width alone picks the layout: 250 dp or more is wide. At the SMALL bucket, 110 <
        // 250, so SmallLayout is used.
        val wide = size.width >= NuushWidget.WIDE.width
        // The whole background opens MainActivity. Chips nested inside carry their own clickable,
        // which handles taps on them instead.
        Box(
            modifier = GlanceModifier
                .fillMaxSize()
                .appWidgetBackground()
                .background(GlanceTheme.colors.background)
                .cornerRadius(24.dp)
                .clickable(actionStartActivity<MainActivity>(actionParametersOf()))
                .semantics { contentDescription = model.openDescription }
                .padding(if (wide) 12.dp else 8.dp),
            contentAlignment = Alignment.Center,
        ) {
            if (wide) WideLayout(model, size) else SmallLayout(model, size)
        }
    }
}

@Composable
private fun SmallLayout(model: WidgetModel, size: DpSize) {
    val defaultCup = model.defaultCup
    val chipHeight = 32.dp
    // The default-cup chip stacks under the ring, so subtract its footprint (gap
    // + height) before sizing the ring.
    val cupFootprint = if (defaultCup != null) 6.dp + chipHeight else 0.dp
    // Worked example at 110x110 with a default cup: min(94, 110-16-38=56) = 56 dp. Without a cup
    // it is min(94, 94) = 94 dp. The clamp keeps the ring between 40 and 140 dp.
    val ring = minOf(size.width - 16.dp, size.height - 16.dp - cupFootprint)
        .coerceIn(40.dp, 140.dp)
    Column(
        modifier = GlanceModifier.fillMaxSize(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Ring(model, ring)
        // Default-cup chip under the ring; without a default cup only the ring shows.
        defaultCup?.let { chip ->
            Spacer(modifier = GlanceModifier.height(6.dp))
            AddChip(
                cup = chip,
                showName = false,
                modifier = GlanceModifier.height(chipHeight).width(minOf(size.width - 16.dp, 96.dp)),
            )
        }
    }
}

@Composable
private fun WideLayout(model: WidgetModel, size: DpSize) {
    // The ring is capped by height and by 38% of the width so the text column keeps room. At
    // 250x110 it is min(86, 95) = 86 dp.
    val ring = minOf(size.height - 24.dp, size.width * 0.38f).coerceIn(56.dp, 140.dp)
    // Either limit makes chips compact, with no name and a 36 dp height. At the WIDE bucket, 110 <
    // 150, so chips are always compact there.
    val compactChips = size.height < 150.dp || size.width < 300.dp
    Row(modifier = GlanceModifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
        Ring(model, ring)
        Spacer(modifier = GlanceModifier.width(12.dp))
        Column(modifier = GlanceModifier.defaultWeight(), verticalAlignment = Alignment.CenterVertically) {
            // An empty amount string drops the bold line, leaving only the status line beside the
            // ring.
            if (model.amountText.isNotEmpty()) {
                Text(
                    text = model.amountText,
                    style = TextStyle(
                        color = GlanceTheme.colors.onBackground,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                    ),
                    maxLines = 1,
                )
            }
            // A met goal switches the status to the primary colour and medium weight, otherwise it
            // uses the muted variant colour.
            Text(
                text = model.statusText,
                style = TextStyle(
                    color = if (model.goalMet) GlanceTheme.colors.primary else GlanceTheme.colors.onSurfaceVariant,
                    fontSize = 12.sp,
                    fontWeight = if (model.goalMet) FontWeight.Medium else FontWeight.Normal,
                ),
                maxLines = 1,
            )
            // Each chip takes an equal defaultWeight share of the row. Spacers go only between
            // chips, so n chips get n-1 gaps of 6 dp.
            if (model.cups.isNotEmpty()) {
                Spacer(modifier = GlanceModifier.height(8.dp))
                Row(modifier = GlanceModifier.fillMaxWidth()) {
                    model.cups.forEachIndexed { index, cup ->
                        if (index > 0) Spacer(modifier = GlanceModifier.width(6.dp))
                        AddChip(
                            cup = cup,
                            showName = !compactChips,
                            modifier = GlanceModifier.defaultWeight().height(if (compactChips) 36.dp else 48.dp),
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun Ring(model: WidgetModel, ring: androidx.compose.ui.unit.Dp) {
    val context = LocalContext.current
    // Re-render the ring bitmap only when progress or diameter changes.
    val bitmap = remember(model.progress, ring) { WidgetRing.render(context, model.progress, ring.value) }
    // The Box stacks the percentage text centred on top of the ring image, both sized to the same
    // diameter.
    Box(modifier = GlanceModifier.size(ring), contentAlignment = Alignment.Center) {
        Image(
            provider = ImageProvider(bitmap),
            contentDescription = model.ringDescription,
            modifier = GlanceModifier.size(ring),
            contentScale = ContentScale.Fit,
        )
        Text(
            text = model.percentText,
            style = TextStyle(
                color = GlanceTheme.colors.onBackground,
                fontSize = (ring.value * 0.22f).coerceIn(11f, 26f).sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            ),
            maxLines = 1,
        )
    }
}

@Composable
private fun AddChip(cup: WidgetCup, showName: Boolean, modifier: GlanceModifier) {
    // The chip's tap runs QuickAddAction in the background rather than opening the app, passing
    // only the cup id as an action parameter.
    Row(
        modifier = modifier
            .background(GlanceTheme.colors.primaryContainer)
            .cornerRadius(18.dp)
            .clickable(actionRunCallback<QuickAddAction>(actionParametersOf(QuickAddAction.CupKey to cup.id)))
            .semantics { contentDescription = cup.addDescription }
            .padding(horizontal = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            provider = ImageProvider(R.drawable.widget_ic_add),
            contentDescription = null,
            modifier = GlanceModifier.size(14.dp),
            colorFilter = ColorFilter.tint(GlanceTheme.colors.onPrimaryContainer),
        )
        Spacer(modifier = GlanceModifier.width(2.dp))
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = cup.volumeText,
                style = TextStyle(
                    color = GlanceTheme.colors.onPrimaryContainer,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                ),
                maxLines = 1,
            )
            // The small layout always passes false, so names appear only on non-compact wide
            // chips.
            if (showName) {
                Text(
                    text = cup.name,
                    style = TextStyle(
                        color = GlanceTheme.colors.onPrimaryContainer,
                        fontSize = 11.sp,
                    ),
                    maxLines = 1,
                )
            }
        }
    }
}
