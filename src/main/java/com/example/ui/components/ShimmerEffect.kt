/*
 * The shimmer that loading placeholders draw: a light band sliding across a dark fill, endlessly.
 * It only paints a background, so callers clip first and the band takes the clipped shape. With
 * reduced motion the fill stays still.
 */
package com.example.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import com.example.ui.theme.LocalReducedMotion

private val shimmerBase = Color(0xFF1E222B)
private val shimmerHighlight = Color(0xFF2E3442)

/**
 * Paints the shimmer over the element's bounds; the band travels 1000 px in 1.2 s and starts again.
 */
fun Modifier.shimmerEffect(): Modifier = composed {
    if (LocalReducedMotion.current) return@composed background(shimmerBase)
    val transition = rememberInfiniteTransition(label = "shimmer")
    val x by transition.animateFloat(
        initialValue = -500f,
        targetValue = 1500f,
        animationSpec = infiniteRepeatable(tween(1200, easing = LinearEasing), RepeatMode.Restart),
        label = "shimmer_x"
    )
    background(
        Brush.linearGradient(
            colors = listOf(shimmerBase, shimmerHighlight, shimmerBase),
            start = Offset(x - 500f, 0f),
            end = Offset(x, 0f)
        )
    )
}
