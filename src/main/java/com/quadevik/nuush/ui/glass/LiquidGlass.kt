package com.quadevik.nuush.ui.glass

import android.os.Build
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.dp
import com.quadevik.nuush.ui.components.LocalSettings

/**
 * Whether the live (refractive) glass path is in effect: the setting is on
 * and renderEffect is available. When false, [liquidGlass] degrades to
 * a solid tinted container.
 */
@Composable
fun glassIsLive(): Boolean =
    LocalSettings.current.liquidGlass && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

/**
 * Paints a liquid-glass surface: a blurred copy of [backdrop] showing through
 * a translucent surface tint, with a gradient rim. Decorative only — hit
 * testing is untouched, and the caller still paints its own content on top.
 *
 * On API 33+ with a positive refraction the copied backdrop is drawn through
 * a lens effect; otherwise it is only blurred. When the glass is not live or
 * [backdrop] is missing, the shape paints as a plain surface-container fill.
 * [alpha] fades the whole effect.
 */
@Composable
internal fun Modifier.liquidGlass(
    backdrop: GlassBackdrop?,
    shape: Shape,
    style: GlassStyle = GlassStyle.Default,
    alpha: () -> Float = { 1f },
): Modifier {
    val live = glassIsLive() && backdrop != null
    val cs = MaterialTheme.colorScheme
    val isDark = cs.background.luminance() < 0.5f
    val resolvedBackground = cs.background
    // On dark themes the tint is thinner: a tintAlpha of 0.4 becomes 0.34.
    val tint = if (live) cs.surface.copy(
        alpha = style.tintAlpha * if (isDark) 0.85f else 1f,
    ) else cs.surfaceContainer
    // White sheen and rim, fainter on dark backgrounds.
    val sheen = Color.White.copy(alpha = if (isDark) 0.26f else 0.75f)
    val rimTint = Color.White.copy(alpha = if (isDark) 0.05f else 0.18f)
    // The backdrop copy is recorded into this layer and blurred by its renderEffect.
    val display = rememberGraphicsLayer()
    // Shape's position in the root, used to line the backdrop copy up behind it.
    var origin by remember { mutableStateOf(Offset.Zero) }
    return onGloballyPositioned { origin = it.positionInRoot() }.drawWithCache {
        val outline = shape.createOutline(size, layoutDirection, this)
        // Only the top-left horizontal radius is used. Non-rounded outlines get 0.
        val cr = (outline as? Outline.Rounded)?.roundRect?.topLeftCornerRadius?.x ?: 0f
        val rimPx = style.rimWidth.toPx()
        // Rim gradient runs from the top-left corner across the shape.
        val rimBrush = Brush.linearGradient(
            0f to sheen,
            0.45f to rimTint,
            1f to sheen.copy(alpha = sheen.alpha * 0.45f),
            start = Offset.Zero,
            end = Offset(size.width, size.height),
        )
        if (live) {
            val blurPx = style.blur.toPx()
            // Blur/lens runs on the captured layer, not by drawing the backdrop.
            display.renderEffect = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                style.refraction > 0.dp
            ) {
                // The lens effect receives blurPx and applies the blur itself. It runs only on API
                // 33+ with a positive refraction.
                lensEffect(
                    size.width,
                    size.height,
                    cr,
                    style.lensEdge.toPx(),
                    style.refraction.toPx(),
                    blurPx,
                ).asComposeRenderEffect()
            } else if (blurPx > 0f) {
                BlurEffect(
                    blurPx,
                    blurPx,
                    TileMode.Clamp,
                )
            } else {
                // With no blur and no lens, the layer shows the backdrop copy unchanged.
                null
            }
            // Clip the layer to the shape's outline.
            when (outline) {
                is Outline.Rectangle -> display.setRectOutline(Offset.Zero, size)
                is Outline.Rounded -> display.setRoundRectOutline(Offset.Zero, size, cr)
                is Outline.Generic -> display.setPathOutline(outline.path)
            }
            // Clipping keeps the layer's content inside the outline.
            display.clip = true
        }
        onDrawBehind {
            // Alpha is read at draw time, so a fade redraws without rebuilding the cache. A value
            // of zero or below draws nothing at all.
            val f = alpha().coerceIn(0f, 1f)
            if (f <= 0f) return@onDrawBehind
            // The null check is repeated because the compiler cannot carry it over from `live` to
            // smart-cast `backdrop`.
            if (live && backdrop != null) {
                // Shifts the backdrop so the part lying under this shape lands at its origin. With
                // the backdrop captured at (0, 0) and the shape at (0, 300), the offset is (0,
                // -300).
                val offset = backdrop.sourceOffset - origin
                display.record {
                    // An opaque theme-background fill goes down first, so transparent parts of the
                    // backdrop show the background rather than nothing.
                    drawRect(resolvedBackground)
                    translate(offset.x, offset.y) {
                        drawLayer(backdrop.layer)
                    }
                }
                display.alpha = f
                drawLayer(display)
            }
            // The tint is always painted. Without a live backdrop it is the only fill.
            drawOutline(outline, tint, alpha = f)
            if (rimPx > 0f) {
                drawOutline(
                    outline,
                    rimBrush,
                    alpha = f,
                    style = Stroke(rimPx),
                )
            }
        }
    }
}
