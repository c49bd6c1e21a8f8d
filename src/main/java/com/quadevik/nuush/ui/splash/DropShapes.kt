/*
 * Builds a teardrop outline and a small highlight curve in fixed coordinates, measuring each path
 * once so its length is ready. The two empty paths are left for drawing code to reuse.
 */
package com.quadevik.nuush.ui.splash

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure

internal class DropShapes {
    /** Teardrop outline. */
    val drop: Path = Path().apply {
        moveTo(54f, 27f)
        cubicTo(54f, 27f, 37f, 46f, 37f, 60f)
        // The arc lies on a circle centred at (54, 60) with radius 17. Its -180° sweep runs from
        // the left point (37, 60) round the bottom to (71, 60).
        arcTo(Rect(37f, 43f, 71f, 77f), 180f, -180f, false)
        cubicTo(71f, 46f, 54f, 27f, 54f, 27f)
        close()
    }
    val dropMeasure = PathMeasure().apply { setPath(drop, false) }
    val dropLength: Float = dropMeasure.length

    /** Highlight stroke inside the drop. */
    val glint: Path = Path().apply {
        moveTo(43.5f, 51f)
        cubicTo(43.8f, 46.5f, 45.6f, 43f, 48.2f, 39.5f)
    }
    val glintMeasure = PathMeasure().apply { setPath(glint, false) }
    val glintLength: Float = glintMeasure.length

    // Scratch paths, filled in by the drawing code.
    val segment: Path = Path()
    val wave: Path = Path()
}
