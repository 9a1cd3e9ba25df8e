/*
 * Handles one pointer gesture on the player surface, from first touch to release. A touch may arm
 * a delayed hold-to-speed job. Movement past a threshold becomes a horizontal seek preview, a
 * vertical volume or brightness change, or a swipe in the centre band that opens the speed dialog.
 * On release the gesture stops hold speed, commits the seek, or resolves a single or double tap;
 * while the player is locked and the lock blocks touches, taps and drags do nothing.
 * The Ref holders carry state across calls: holdGeneration invalidates stale hold jobs, and
 * lastTapTime with pendingSingleTapJob pairs taps into double taps.
 */
package com.example.ui.player

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.media3.exoplayer.ExoPlayer
import com.example.data.model.AppSettings
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun AwaitPointerEventScope.playerGestures(
    holdGeneration: Ref.IntRef,
    scope: CoroutineScope,
    player: ExoPlayer,
    embedController: EmbedPlayerController,
    activity: Activity?,
    lastTapTime: Ref.LongRef,
    pendingSingleTapJob: Ref.ObjectRef<Job>,
    videoVolume: MutableFloatState,
    brightness: MutableFloatState,
    savedSettings: State<AppSettings>,
    isLocked: MutableState<Boolean>,
    effectiveSlowMultiplier: Float,
    effectiveMultiplier: Float,
    haptic: HapticFeedback,
    holdSpeedTarget: MutableFloatState,
    isHoldingSpeed: MutableState<Boolean>,
    usingEmbedFallback: MutableState<Boolean>,
    currentTimeSec: MutableLongState,
    durationSec: MutableLongState,
    seekFeedbackText: MutableState<String?>,
    showSpeedDialog: MutableState<Boolean>,
    gestureHudType: MutableState<String?>,
    gestureHudLevel: MutableFloatState,
    gestureFeedback: MutableState<String?>,
    context: Context,
    playbackSpeed: MutableFloatState,
    lastSeekTimestampMs: MutableLongState,
    doubleTapSeekSide: MutableState<String?>,
    doubleTapSeekAccumulated: MutableIntState,
    doubleTapDismissJob: MutableState<Job?>,
    showControls: MutableState<Boolean>,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    val w = size.width.toFloat()
    val h = size.height.toFloat()
    val startX = down.position.x
    val startY = down.position.y
    // Start values are captured once, so each event sets the level from the touch-down value plus
    // the total drag rather than adding up per-event steps.
    val startVolume = videoVolume.floatValue
    val startBrightness = brightness.floatValue
    var horizontalDragPreview: Long? = null
    var gestureTriggeredMove = false
    var speedDialogOpened = false

    // Hold-to-speed arms inside the chosen hold zone. With slow-down on, the other half (opposite
    // the zone; for Anywhere, the part past 55% of the width) arms too and plays in slow motion.
    val zone = savedSettings.value.holdToSpeedZone
    val inZone = when (zone) {
        "Left Half" -> startX < w / 2f
        "Right Half" -> startX >= w / 2f
        else -> true
    }
    val slowArm = savedSettings.value.holdToSpeedSlowDown &&
        if (zone == "Left Half" || zone == "Right Half") !inZone else startX > w * 0.55f
    val heldSpeedArm = savedSettings.value.holdToSpeedEnabled && (inZone || slowArm)
    if (heldSpeedArm && !down.isConsumed && !isLocked.value) {
        // Bumping the generation makes any earlier hold job stale. The new job acts only if
        // nothing bumps it again within 350 ms, and both a move and a release do.
        holdGeneration.element++
        val gen = holdGeneration.element
        scope.launch {
            delay(350L)
            if (gen != holdGeneration.element) return@launch
            if (!savedSettings.value.holdToSpeedEnabled) return@launch
            val mult = if (slowArm) effectiveSlowMultiplier else effectiveMultiplier
            holdSpeedTarget.floatValue = mult
            isHoldingSpeed.value = true
            if (savedSettings.value.holdToSpeedHaptic) haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        }
    }
    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull { it.id == down.id }
        // The gesture ends once the first pointer is lifted or gone.
        if (change == null || !change.pressed) {
            // Releasing before 350 ms invalidates the pending hold job, so speed-up never starts
            // after the finger lifts.
            holdGeneration.element++
            if (isHoldingSpeed.value) {
                stopHoldToSpeed(context, isHoldingSpeed, savedSettings, holdSpeedTarget, playbackSpeed)
            } else if (horizontalDragPreview != null) {
                seekTo(
                    embedController,
                    player,
                    durationSec,
                    lastSeekTimestampMs,
                    currentTimeSec,
                    usingEmbedFallback,
                    horizontalDragPreview,
                )
                // Clears the drag label once the previewed position has been sent to seekTo.
                seekFeedbackText.value = null
            } else if (!gestureTriggeredMove && !(isLocked.value && savedSettings.value.lockBlocksTouches)) {
                val now = System.currentTimeMillis()
                if (savedSettings.value.doubleTapSeekEnabled) {
                    // Two releases within 280 ms count as a double tap.
                    val isSecondTap = now - lastTapTime.element < 280L
                    if (isSecondTap) {
                        pendingSingleTapJob.element?.cancel()
                        pendingSingleTapJob.element = null
                        // Resetting to 0 makes a third quick tap start a new pair instead of
                        // chaining another double tap.
                        lastTapTime.element = 0L
                        onDoubleTapAt(
                            haptic,
                            scope,
                            savedSettings,
                            doubleTapSeekSide,
                            doubleTapSeekAccumulated,
                            player,
                            usingEmbedFallback,
                            currentTimeSec,
                            embedController,
                            durationSec,
                            lastSeekTimestampMs,
                            seekFeedbackText,
                            doubleTapDismissJob,
                            showControls,
                            startX,
                            w,
                        )
                    } else {
                        lastTapTime.element = now
                        pendingSingleTapJob.element?.cancel()
                        // The single-tap action is kept in pendingSingleTapJob so that a following
                        // second tap can cancel it.
                        pendingSingleTapJob.element = scope.launch {
                            delay(280L)
                            onTapAt(showControls, savedSettings, startX, w)
                        }
                    }
                } else {
                    onTapAt(showControls, savedSettings, startX, w)
                }
            }
            // Every release path ends the gesture here, so one call handles exactly one touch.
            return
        }

        val dx = change.position.x - startX
        val dy = change.position.y - startY

        // A 24 px move on either axis marks the gesture as a drag and cancels hold arming. Once
        // holding has started, movement no longer counts.
        if (!isHoldingSpeed.value && (abs(dx) > 24f || abs(dy) > 24f)) {
            holdGeneration.element++
            gestureTriggeredMove = true
        }

        // Order matters: an active hold swallows all movement, small moves wait for the threshold,
        // and a locked player ignores drags when the lock blocks touches.
        if (isHoldingSpeed.value) continue
        if (!gestureTriggeredMove) continue
        if (isLocked.value && savedSettings.value.lockBlocksTouches) continue

        if (abs(dx) > abs(dy) && savedSettings.value.gestureHorizontalSeekEnabled) {
            // A drag across the full width is worth 120 seconds, truncated toward zero. For
            // example, w=1080 and dx=270 give 30 s.
            val secondsDelta = ((dx / w) * 120f).toLong()
            val base =
                if (usingEmbedFallback.value) currentTimeSec.longValue
                else (player.currentPosition / 1000)
            val dur = durationSec.longValue
            // With an unknown duration (0 or less), the target is clamped only at 0.
            val target = (base + secondsDelta).coerceIn(0, if (dur > 0) dur else Long.MAX_VALUE)
            horizontalDragPreview = target
            // Shows, for example, "+30s". Negative values already carry their own minus sign.
            seekFeedbackText.value = (if (secondsDelta >= 0) "+" else "") + "${secondsDelta}s"
        } else if (abs(dy) > abs(dx)) {
            // Upward drags are positive, and a drag over the full height changes the level by 1.0.
            val delta = -dy / h
            val openSettingsBand =
                savedSettings.value.swipeUpDownOpensSettings &&
                    startX in (w * 0.35f)..(w * 0.65f)
            // The centre band is checked first, so vertical swipes there never change volume or
            // brightness.
            if (openSettingsBand) {
                // Opens the dialog at most once per gesture, after 48 px of vertical travel.
                if (!speedDialogOpened && kotlin.math.abs(dy) > 48f) {
                    speedDialogOpened = true
                    showSpeedDialog.value = true
                }
            } else when {
                startX > w / 2f && savedSettings.value.gestureVolumeEnabled -> {
                    val next = (startVolume + delta).coerceIn(0f, 1f)
                    videoVolume.floatValue = next
                    player.volume = next
                    // In embed fallback, the volume is also forwarded to the embedded player.
                    if (usingEmbedFallback.value) embedController.send("setVolume", next)
                    gestureHudType.value = "volume"
                    gestureHudLevel.floatValue = next
                    gestureFeedback.value = "Volume ${(next * 100).toInt()}%"
                }
                startX <= w / 2f && savedSettings.value.gestureBrightnessEnabled -> {
                    // Brightness is kept between 0.05 and 1.
                    val next = (startBrightness + delta).coerceIn(0.05f, 1f)
                    brightness.floatValue = next
                    // Window attributes are reassigned so that the new brightness takes effect.
                    // With no activity, only the HUD values change.
                    activity?.window?.let { win ->
                        val params = win.attributes
                        params.screenBrightness = next
                        win.attributes = params
                    }
                    gestureHudType.value = "brightness"
                    gestureHudLevel.floatValue = next
                    gestureFeedback.value = "Brightness ${(next * 100).toInt()}%"
                }
            }
        }
    }
}
