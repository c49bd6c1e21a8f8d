package com.quadevik.nuush.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

/**
 * Renders the hydration progress ring to a square [Bitmap].
 *
 * The ring is drawn with framework [Canvas] APIs. The bitmap's side length is
 * [sizeDp] converted to pixels with the display density, clamped to 48..360 px.
 */
object WidgetRing {

    // Fixed palette, independent of the widget theme.
    private const val WATER_LIGHT = -11549705 // #4FC3F7
    private const val WATER_DEEP = -14776091 // #1E88E5
    private const val DONE_LIGHT = -10044566 // #66BB6A
    private const val DONE_DEEP = -13730510 // #2E7D32
    private const val OVERFLOW = -15906911 // #0D47A1, deeper blue for liquid past goal
    private const val TRACK = 0x3342A5F5 // faint unfilled track

    /**
     * @param progress Fraction of the daily target (1.0 = goal met). May exceed 1.0.
     * @param sizeDp Requested side length of the square ring, in dp.
     */
    fun render(context: Context, progress: Float, sizeDp: Float): Bitmap {
        // E.g. 100 dp at density 2.75 is 275 px; 200 dp at 3.0 clamps to 360.
        val px = (sizeDp * context.resources.displayMetrics.density).roundToInt().coerceIn(48, 360)
        val bitmap = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        val size = px.toFloat()
        val stroke = size * 0.12f
        // Arc strokes straddle the bounds, so half the stroke plus 1 px keeps the edge inside the
        // bitmap; at 200 px, stroke 24, inset 13.
        val inset = stroke / 2f + 1f
        val bounds = RectF(inset, inset, size - inset, size - inset)

        val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = stroke
            strokeCap = Paint.Cap.ROUND
            color = TRACK
        }
        canvas.drawArc(bounds, 0f, 360f, false, trackPaint)

        // NaN and negative progress leave only the track drawn.
        val fraction = if (progress.isNaN()) 0f else progress.coerceAtLeast(0f)
        if (fraction > 0f) {
            val done = fraction >= 1f
            val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = stroke
                strokeCap = Paint.Cap.ROUND
                shader = LinearGradient(
                    0f, 0f, size, size,
                    if (done) DONE_LIGHT else WATER_LIGHT,
                    if (done) DONE_DEEP else WATER_DEEP,
                    Shader.TileMode.CLAMP,
                )
            }
            // At least 2° so a tiny positive value still shows a round-capped dot; 0.25 sweeps
            // 90°.
            val sweep = (fraction.coerceAtMost(1f) * 360f).coerceAtLeast(2f)
            // Starts at 12 o'clock and sweeps clockwise.
            canvas.drawArc(bounds, -90f, sweep, false, progressPaint)

            // Past 100% the excess fills the same ring in a translucent
            // deep-blue tint, up to one extra full turn.
            if (fraction > 1f) {
                // 1.4 sweeps 144°; anything from 2.0 up fills the whole ring.
                val overflowSweep = ((fraction - 1f).coerceAtMost(1f) * 360f).coerceAtLeast(2f)
                val overflowPaint = Paint(progressPaint).apply {
                    shader = null
                    // Color must precede alpha: setting color also replaces alpha with the color's
                    // own, which is opaque here.
                    color = OVERFLOW
                    alpha = 170
                }
                canvas.drawArc(bounds, -90f, overflowSweep, false, overflowPaint)
            }
        }

        return bitmap
    }
}
