package com.quadevik.nuush.ui.glass

import android.graphics.RenderEffect
import android.graphics.RuntimeShader
import android.graphics.Shader

// AGSL lens: near the rim of a rounded rect, samples are pulled further inside (magnifying the
// edge) with a slight chromatic fringe; the flat middle is passed through unchanged.
private const val LENS_AGSL =
  "\nuniform shader content;\nuniform float2 size;\nuniform float radius;\nuniform float edge;\nuniform float strength;\n\nfloat sdRoundRect(float2 p, float2 halfSize, float r) {\n    float2 q = abs(p) - halfSize + r;\n    return min(max(q.x, q.y), 0.0) + length(max(q, 0.0)) - r;\n}\n\nhalf4 main(float2 coord) {\n    float2 halfSize = size * 0.5;\n    float2 p = coord - halfSize;\n    float r = min(radius, min(halfSize.x, halfSize.y));\n    float d = sdRoundRect(p, halfSize, r);            // < 0 inside, 0 on the rim\n    float t = clamp(1.0 + d / edge, 0.0, 1.0);        // 0 in the flat middle, 1 at the rim\n    t = t * t * t;\n    if (t <= 0.0) return content.eval(coord);\n\n    // Outward normal of the rounded rect, from the gradient of the distance field.\n    float2 e = float2(1.0, 0.0);\n    float2 n = float2(\n        sdRoundRect(p + e.xy, halfSize, r) - sdRoundRect(p - e.xy, halfSize, r),\n        sdRoundRect(p + e.yx, halfSize, r) - sdRoundRect(p - e.yx, halfSize, r));\n    n = n / max(length(n), 0.0001);\n\n    float2 off = -n * t * strength;                   // sample further inside \u2192 magnified edge\n    half4 c = content.eval(coord + off);\n    c.r = content.eval(coord + off * 1.12).r;         // slight chromatic fringe\n    c.b = content.eval(coord + off * 0.88).b;\n    return c;\n}\n"

/**
 * The shader caps radius at half the shorter side, so 40 on a 60 by 30 area acts as 15.
 */
fun lensEffect(
  width: Float,
  height: Float,
  radius: Float,
  edge: Float,
  strength: Float,
  blurRadius: Float,
): RenderEffect {
  val shader = RuntimeShader(LENS_AGSL)
  shader.setFloatUniform("size", width, height)
  shader.setFloatUniform("radius", radius)
  // The shader divides distance by edge, so at least 1 avoids dividing by zero. With edge 18, a
  // point 9 inside the rim gets t = 0.5³ = 0.125 and samples 0.125 × strength inward.
  shader.setFloatUniform("edge", edge.coerceAtLeast(1f))
  shader.setFloatUniform("strength", strength)
  val lens = RenderEffect.createRuntimeShaderEffect(shader, "content")
  // With no blur only the lens runs, so the backdrop stays sharp.
  if (blurRadius <= 0f) return lens
  // Lens on top of a backdrop blur: blurs the scene, then refracts the blurred image (frosted glass).
  val blur = RenderEffect.createBlurEffect(blurRadius, blurRadius, Shader.TileMode.CLAMP)
  return RenderEffect.createChainEffect(lens, blur) // outerEffect = lens, innerEffect = blur
}
