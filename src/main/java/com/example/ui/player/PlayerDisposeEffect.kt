/*
 * Cleans up the video player when its composable leaves the screen. It saves watch progress,
 * resets the activity's orientation and brightness, then releases the media session and the
 * player. Progress uses the tracked seconds and falls back to the player's own position and
 * duration. The save runs on an IO coroutine, so disposal does not wait for it.
 */
package com.example.ui.player

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession

import com.example.data.model.Anime
import com.example.data.model.AppSettings
import com.example.data.model.Episode
import com.example.data.repository.AnimeRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class PlayerDisposeEffect(
    private val activity: Activity?,
    private val player: ExoPlayer,
    private val listener: Player.Listener,
    private val mediaSession: MediaSession,
    private val currentAnimeState: State<Anime?>,
    private val savedSettings: State<AppSettings>,
    private val currentTimeSec: MutableLongState,
    private val durationSec: MutableLongState,
    private val repository: AnimeRepository,
    private val currentEpisodeState: State<Episode?>,
    private val currentLanguage: MutableState<String>
) : DisposableEffectResult {
    override fun dispose() {
        val anime =
            currentAnimeState.value

        if (anime != null) {
            val display =
                anime.copy(
                    title = anime.displayTitle(savedSettings.value.titleLanguagePreference)
                )

            // A positive tracked time wins. Otherwise the player's millisecond position is divided
            // down, so 90500 ms gives 90, and a negative result becomes 0.
            val time =
                if (currentTimeSec.longValue > 0L)
                    currentTimeSec.longValue
                else
                    (player.currentPosition / 1000L).coerceAtLeast(0L)

            // The duration follows the same fallback rule, which turns an unknown negative player
            // duration into 0.
            val duration =
                if (durationSec.longValue > 0L)
                    durationSec.longValue
                else
                    (player.duration / 1000L).coerceAtLeast(0L)

            // An episode only counts as watched when the duration is known. With 1400 s and a
            // threshold of 90, any time from 1260 s counts, and the integer division truncates.
            val watched =
                duration > 0L &&
                        time >=
                        duration * savedSettings.value.markWatchedThresholdPercent / 100L

            // This is a fresh scope that is not tied to the composition, so the save can still
            // finish after disposal.
            CoroutineScope(Dispatchers.IO).launch {
                saveWatchProgress(
                    repository = repository,
                    anime = display,
                    cur = time,
                    dur = duration,
                    comp = watched,
                    currentEpisodeState = currentEpisodeState,
                    currentLanguage = currentLanguage
                )
            }
        }

        activity?.requestedOrientation =
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED

        // The window only applies the cleared brightness override once the changed attributes are
        // assigned back.
        activity?.window?.attributes?.let {
            it.screenBrightness =
                WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE

            activity.window.attributes =
                it
        }

        // The listener is removed before release so that no callbacks reach a released player.
        player.removeListener(listener)
        mediaSession.release()
        player.release()
    }
}
