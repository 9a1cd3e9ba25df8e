/*
 * Draws a video seek bar on a Compose Canvas (background track, buffered range, intro/outro
 * segments, the played part in one of several styles, and a thumb) and turns taps and drags into
 * positions in seconds. The bar never sets isScrubbing or scrubPositionSec itself. It only reports
 * positions through onScrubStart, onScrubChange and onScrubFinished, so the thumb follows the
 * finger only when the caller feeds those values back in. Pointer handling runs in a coroutine
 * keyed to Unit, so it reads the duration, enabled flag and callbacks through rememberUpdatedState
 * holders, and reads the canvas width from a state that onSizeChanged writes. xToSeconds maps a
 * touch x to seconds with the same 10dp inset the drawing uses, and drawChapterSegment paints the
 * intro and outro ranges.
 */
package com.example.ui.player

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.accentYellow
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Custom video seek bar drawn on a [Canvas] with its own pointer handling.
 *
 * - While scrubbing, the track grows by 2.5dp, the thumb by 3dp and a halo appears.
 * - The buffered range and optional intro/outro (OP/ED) segments are drawn on the track.
 * - A tooltip above the thumb shows the scrub position, the delta to the current time and the chapter tag.
 */
@Composable
fun ZenithVideoSeekBar(
    currentTimeSec: Long,
    durationSec: Long,
    bufferedSec: Long = 0L,
    isScrubbing: Boolean,
    scrubPositionSec: Long,
    seekbarStyle: String = "Modern",
    accentColor: Color,
    introRangeSec: LongRange? = null,
    outroRangeSec: LongRange? = null,
    enabled: Boolean = true,
    onScrubStart: (Long) -> Unit,
    onScrubChange: (Long) -> Unit,
    onScrubFinished: (Long) -> Unit,
    formatTime: (Long) -> String,
    modifier: Modifier = Modifier
) {
    // safeDuration keeps every division defined when durationSec is zero or negative; the raw
    // durationSec is still checked wherever a zero duration must show nothing.
    val safeDuration = durationSec.coerceAtLeast(1L)
    // While scrubbing, the displayed position is the caller's scrub position rather than playback
    // time; both are clamped to [0, safeDuration].
    val displayedSec = if (isScrubbing) {
        scrubPositionSec.coerceIn(0L, safeDuration)
    } else {
        currentTimeSec.coerceIn(0L, safeDuration)
    }
    // Example: 30 s of 120 s gives 0.25. With durationSec 0 the fraction is forced to 0, although
    // safeDuration would be 1.
    val progressFraction = if (durationSec > 0) {
        (displayedSec.toFloat() / safeDuration.toFloat()).coerceIn(0f, 1f)
    } else 0f
    // Buffered seconds are clamped before dividing, so a buffer reported past the end fills the
    // track exactly and never overshoots it.
    val bufferedFraction = if (durationSec > 0) {
        (bufferedSec.coerceIn(0L, safeDuration).toFloat() / safeDuration.toFloat()).coerceIn(0f, 1f)
    } else 0f

    // Read here because the pointerInput block is not composable and cannot read CompositionLocals
    // itself.
    val haptic = LocalHapticFeedback.current
    val density = LocalDensity.current

    // --- Track height and thumb radius per style, animated when scrubbing starts/stops ---
    val baseTrackHeightDp = when (seekbarStyle) {
        "Thick" -> 8.dp
        "Minimal" -> 2.5.dp
        "Neon" -> 4.5.dp
        "Wave" -> 3.5.dp
        else -> 4.dp
    }
    // Example: the default style animates from 4dp to 6.5dp over 150 ms when scrubbing starts, and
    // back when it ends.
    val activeTrackHeightDp by animateDpAsState(
        targetValue = if (isScrubbing) baseTrackHeightDp + 2.5.dp else baseTrackHeightDp,
        animationSpec = tween(durationMillis = 150),
        label = "seek_track_h"
    )
    val baseThumbRadiusDp = when (seekbarStyle) {
        "Thick" -> 9.dp
        "Minimal" -> 5.dp
        "Neon" -> 8.dp
        "Wave" -> 7.dp
        else -> 7.dp
    }
    // Example: "Thick" grows from 9dp to 12dp while scrubbing.
    val activeThumbRadiusDp by animateDpAsState(
        targetValue = if (isScrubbing) baseThumbRadiusDp + 3.dp else baseThumbRadiusDp,
        animationSpec = tween(durationMillis = 150),
        label = "seek_thumb_r"
    )
    // Halo around the thumb: stronger while scrubbing, always faintly visible for "Neon"
    val haloAlpha by animateFloatAsState(
        targetValue = when {
            // The scrubbing case is tested first, so "Neon" also gets the stronger 0.34 halo
            // during a drag.
            isScrubbing -> 0.34f
            seekbarStyle == "Neon" -> 0.22f
            else -> 0f
        },
        animationSpec = tween(durationMillis = 150),
        label = "seek_halo"
    )

    // The phase sweeps linearly from 0 to 2π every 1200 ms and restarts. Since sin is periodic,
    // the wave shifts by exactly one wavelength per cycle with no visible jump at the wrap.
    val infiniteTransition = rememberInfiniteTransition(label = "wave_seek")
    val wavePhase by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = (2 * Math.PI).toFloat(),
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1200, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "wave_phase"
    )

    // Starts at 1 so xToSeconds has a positive width before the first layout; onSizeChanged keeps
    // it at least 1.
    var canvasWidthPx by remember { mutableFloatStateOf(1f) }
    // pointerInput(Unit) is never restarted, so its coroutine would otherwise keep the values
    // captured in the first composition; these holders always return the latest ones.
    val currentDuration by rememberUpdatedState(safeDuration)
    // A zero or negative duration disables input even when enabled is true.
    val currentEnabled by rememberUpdatedState(enabled && durationSec > 0L)
    val currentOnScrubStart by rememberUpdatedState(onScrubStart)
    val currentOnScrubChange by rememberUpdatedState(onScrubChange)
    val currentOnScrubFinished by rememberUpdatedState(onScrubFinished)

    // The fixed 42dp height is the touch area; the Canvas fills it and the track is drawn at its
    // vertical center.
    BoxWithConstraints(modifier = modifier.fillMaxWidth().height(42.dp), contentAlignment = Alignment.CenterStart) {
        val trackWidthPx = with(density) { maxWidth.toPx() }
        // The 10dp inset on each side keeps the enlarged thumb and halo from being cut off at 0%
        // and 100%. xToSeconds subtracts the same inset, so a touch maps onto the drawn track.
        val padPx = with(density) { 10.dp.toPx() }

        // --- Scrub tooltip: position, delta to the current time and chapter tag ---
        if (isScrubbing && durationSec > 0L) {
            // Example: scrub 90, current 60 gives "+" and formatTime(30); scrub 40 gives "-" and
            // formatTime(20). formatTime only ever receives a non-negative value here.
            val deltaSec = scrubPositionSec - currentTimeSec
            val deltaText = if (deltaSec >= 0) "+" + formatTime(abs(deltaSec)) else "-" + formatTime(abs(deltaSec))
            // Marks whether the scrub position lies inside the intro (OP) or outro (ED)
            val chapterLabel = when {
                // LongRange membership includes both ends. The intro is tested first, so
                // overlapping ranges are tagged OP.
                introRangeSec != null && scrubPositionSec in introRangeSec -> " \u2022 OP"
                outroRangeSec != null && scrubPositionSec in outroRangeSec -> " \u2022 ED"
                else -> ""
            }
            // Centering uses this fixed width, not the measured text, so longer text extends to
            // the right of the centered spot.
            val labelWidthPx = with(density) { 116.dp.toPx() }
            // Centers the tooltip over the thumb, clamped to the bar width
            val innerWidthPx = (trackWidthPx - 2f * padPx).coerceAtLeast(1f)
            // Same formula as progX in the Canvas, with maxWidth in place of the canvas width, so
            // the tooltip centers over the thumb.
            val rawThumbX = progressFraction * innerWidthPx + padPx
            // Example: with a 120px label and the thumb at 20px, 20 - 60 = -40 clamps to 0. If the
            // bar is narrower than the label, the upper bound becomes 0 and the label stays pinned
            // to the left.
            val labelXPx = (rawThumbX - (labelWidthPx / 2f)).coerceIn(0f, (trackWidthPx - labelWidthPx).coerceAtLeast(0f))
            Box(
                modifier = Modifier
                    .offset {
                        // The Box is vertically centered by the parent's CenterStart alignment, so
                        // the -26dp lifts the tooltip above the track.
                        IntOffset(
                            labelXPx.roundToInt(),
                            with(density) { (-26).dp.roundToPx() }
                        )
                    }
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xE610141D))
                    .border(0.8f.dp, accentColor.copy(alpha = 0.65f), RoundedCornerShape(8.dp))
                    .padding(horizontal = 8.dp, vertical = 3.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = formatTime(scrubPositionSec),
                        color = Color.White,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                    Spacer(Modifier.width(5.dp))
                    // The delta in parentheses and the optional OP/ED tag share one accent-colored
                    // Text, next to the white scrub time.
                    Text(
                        text = "(" + deltaText + ")" + chapterLabel,
                        color = accentColor,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }

        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .onSizeChanged { canvasWidthPx = it.width.toFloat().coerceAtLeast(1f) }
                .pointerInput(Unit) {
                    // Tap or drag anywhere on the bar; the latest state and callbacks are read via rememberUpdatedState
                    awaitEachGesture {
                        // requireUnconsumed = false starts a scrub even if another modifier
                        // already consumed the press.
                        val down = awaitFirstDown(requireUnconsumed = false)
                        // When disabled, the gesture ends without consuming anything and without
                        // any start or finish callback.
                        if (!currentEnabled) {
                            return@awaitEachGesture
                        }
                        // Consuming the press keeps enclosing scrollables or clickables from also
                        // reacting to it.
                        down.consume()
                        // A plain tap jumps straight to the touched position and reports it as
                        // both the start and the finish value.
                        var lastSec = xToSeconds(padPx, canvasWidthPx, currentDuration, down.position.x)
                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        currentOnScrubStart(lastSec)
                        // drag returns when the pointer lifts or the gesture is cancelled, and
                        // throws if the coroutine is cancelled; the finally block reports lastSec
                        // in every case.
                        try {
                            drag(down.id) { change ->
                                change.consume()
                                val newSec = xToSeconds(padPx, canvasWidthPx, currentDuration, change.position.x)
                                // Only whole-second changes are reported, so small moves within
                                // the same second fire no callback.
                                if (newSec != lastSec) {
                                    lastSec = newSec
                                    currentOnScrubChange(newSec)
                                }
                            }
                        } finally {
                            // Always report the end of the scrub, also when the gesture is cancelled
                            currentOnScrubFinished(lastSec)
                        }
                    }
                }
        ) {
            // The animated sizes are read inside the draw block, so each animation frame redraws
            // only the Canvas.
            val trackH = activeTrackHeightDp.toPx()
            val thumbR = activeThumbRadiusDp.toPx()
            val leftX = padPx
            // Same inner width as xToSeconds; at least 1 so the fractions below still place shapes
            // on a very narrow canvas.
            val widthTrack = (size.width - 2f * padPx).coerceAtLeast(1f)
            val rightX = leftX + widthTrack
            val midY = size.height / 2f
            val progX = leftX + widthTrack * progressFraction
            val bufX = leftX + widthTrack * bufferedFraction
            val trackCorner = CornerRadius(trackH / 2f, trackH / 2f)

            // 1) Full background track
            drawRoundRect(
                color = Color(0x45FFFFFF),
                topLeft = Offset(leftX, midY - trackH / 2f),
                size = Size(widthTrack, trackH),
                cornerRadius = trackCorner
            )
            // 2) Buffered part
            if (bufX > leftX) {
                // Skipped at zero width so no rounded cap is drawn at the left edge for an empty
                // buffer.
                drawRoundRect(
                    color = Color(0x78FFFFFF),
                    topLeft = Offset(leftX, midY - trackH / 2f),
                    size = Size((bufX - leftX).coerceAtMost(widthTrack), trackH),
                    cornerRadius = trackCorner
                )
            }
            // 3) Intro/outro segments
            if (durationSec > 0L) {
                // Segments are drawn after the buffered range and before the played part, so the
                // played color covers the portion already watched.
                introRangeSec?.let { range ->
                    drawChapterSegment(
                        safeDuration,
                        leftX,
                        widthTrack,
                        midY,
                        trackH,
                        trackCorner,
                        range
                    )
                }
                outroRangeSec?.let { range ->
                    drawChapterSegment(
                        safeDuration,
                        leftX,
                        widthTrack,
                        midY,
                        trackH,
                        trackCorner,
                        range
                    )
                }
            }

            // 4) Played part, drawn per style
            val playW = (progX - leftX).coerceAtLeast(0f)
            // Nothing is drawn at position 0, which keeps a rounded cap from showing at the left
            // edge.
            if (playW > 0f) {
                when (seekbarStyle) {
                    "Wave" -> {
                        val path = Path()
                        // The amplitude is at least 3dp. Example: a scrubbing "Wave" track of 6dp
                        // gives a 5.4dp amplitude.
                        val amplitude = (trackH * 0.9f).coerceAtLeast(3.dp.toPx())
                        val wavelength = 24.dp.toPx().coerceAtLeast(12f)
                        // Samples every 3px; the last point is the last sample not past progX, so
                        // the wave can end up to 3px short of the thumb.
                        val step = 3f // sampling step in px

                        path.moveTo(leftX, midY)
                        var x = leftX
                        while (x <= progX) {
                            // Subtracting the phase moves the crests rightward as wavePhase grows;
                            // one wavelength spans 24dp of track.
                            val angle = ((x - leftX) / wavelength) * (2 * Math.PI).toFloat() - wavePhase
                            val y = midY + sin(angle) * amplitude
                            path.lineTo(x, y)
                            x += step
                        }
                        drawPath(
                            path = path,
                            color = accentColor,
                            style = Stroke(width = trackH, cap = StrokeCap.Round)
                        )
                    }
                    "Neon" -> {
                        // The glow is 2.3 track heights tall, and its top at midY - 1.15 * trackH
                        // keeps it centered on the track.
                        drawRoundRect(
                            color = accentColor.copy(alpha = 0.35f),
                            topLeft = Offset(leftX, midY - trackH * 1.15f),
                            size = Size(playW, trackH * 2.3f),
                            cornerRadius = CornerRadius(trackH, trackH)
                        )
                        drawRoundRect(
                            color = accentColor,
                            topLeft = Offset(leftX, midY - trackH / 2f),
                            size = Size(playW, trackH),
                            cornerRadius = trackCorner
                        )
                    }
                    else -> {
                        drawRoundRect(
                            color = accentColor,
                            topLeft = Offset(leftX, midY - trackH / 2f),
                            size = Size(playW, trackH),
                            cornerRadius = trackCorner
                        )
                    }
                }
            }

            // 5) Thumb at the current position, with halo
            val thumbX = progX.coerceIn(leftX, rightX)
            val thumbC = Offset(thumbX, midY)
            // Skipped when the halo alpha is zero, so styles other than "Neon" draw no invisible
            // circle when idle.
            if (haloAlpha > 0f) {
                drawCircle(
                    color = accentColor.copy(alpha = haloAlpha),
                    radius = thumbR * 1.9f,
                    center = thumbC
                )
            }
            drawCircle(
                color = accentColor,
                radius = thumbR,
                center = thumbC
            )
            // White center dot for Thick/Neon or while scrubbing
            if (seekbarStyle == "Thick" || seekbarStyle == "Neon" || isScrubbing) {
                // The dot is at least 2px so it stays visible on a small thumb.
                drawCircle(
                    color = Color.White,
                    radius = (thumbR * 0.38f).coerceAtLeast(2f),
                    center = thumbC
                )
            }
        }
    }
}

/** Maps an x coordinate on the canvas to a position in seconds within the duration. */
private fun xToSeconds(
    padPx: Float,
    canvasWidthPx: Float,
    currentDurationSec: Long,
    x: Float
): Long {
    // Mirrors widthTrack in the Canvas; at least 1 so a canvas narrower than both insets never
    // divides by zero.
    val inner = (canvasWidthPx - 2f * padPx).coerceAtLeast(1f)
    // Touches left of the track or past its right end clamp to 0 and 1, so dragging beyond the bar
    // pins to the start or the end.
    val t = ((x - padPx) / inner).coerceIn(0f, 1f)
    // Example: duration 600, pad 20, inner 300, x 170 gives t 0.5 and 300 s. toLong truncates, so
    // the full duration is reached only at or past the right end.
    return (currentDurationSec * t).toLong().coerceIn(0L, currentDurationSec)
}

/** Highlights the given range of seconds on the track in semi-transparent yellow. */
private fun DrawScope.drawChapterSegment(
    safeDuration: Long,
    leftX: Float,
    widthTrack: Float,
    midY: Float,
    trackH: Float,
    trackCorner: CornerRadius,
    range: LongRange
) {
    // The range ends are divided by safeDuration and clamped; range.last is the inclusive end.
    val s = (range.first.toFloat() / safeDuration).coerceIn(0f, 1f)
    val e = (range.last.toFloat() / safeDuration).coerceIn(0f, 1f)
    // Empty or reversed ranges, and ranges that clamp to the same fraction (for example, wholly
    // past the duration), draw nothing.
    if (e <= s) return
    val startX = leftX + widthTrack * s
    val w = (e - s) * widthTrack
    drawRoundRect(
        color = accentYellow.copy(alpha = 0.6f),
        topLeft = Offset(startX, midY - trackH / 2f),
        size = Size(w, trackH),
        cornerRadius = trackCorner
    )
}
