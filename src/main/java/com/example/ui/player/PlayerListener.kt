/*
 * Bridges an ExoPlayer to the player screen's Compose state: the player calls these callbacks, and
 * each one writes fresh values into the mutable states passed in for the UI to read. Pausing with
 * a nonzero position launches a coroutine in the given scope that saves progress through the
 * repository, using the position and duration that onEvents keeps current. A playback error sets
 * the pending-advance flag for other code to act on. Track changes rebuild the audio option list
 * and, unless the user picked a track, push an audio override back into the same player.
 */
package com.example.ui.player

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer

import com.example.data.model.Anime
import com.example.data.model.AppSettings
import com.example.data.model.Episode
import com.example.data.repository.AnimeRepository
import com.example.data.resolver.AudioTrackOption

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * [Player.Listener] that mirrors the player's state into the player screen's Compose
 * state, saves watch progress when playback pauses and applies the preferred audio track.
 */
class PlayerListener(
    private val scope: CoroutineScope,
    private val currentAnimeState: State<Anime?>,
    private val savedSettings: State<AppSettings>,
    private val currentEpisodeState: State<Episode?>,
    private val repository: AnimeRepository,
    private val currentLanguage: MutableState<String>,
    private val isBuffering: MutableState<Boolean>,
    private val isReady: MutableState<Boolean>,
    private val playbackError: MutableState<String?>,
    private val pendingAdvance: MutableState<Boolean>,
    private val player: ExoPlayer,
    private val activeExoAudioTrackId: MutableState<String?>,
    private val exoAudioTracks: MutableState<List<AudioTrackOption>>,
    private val userPickedExoAudioTrackState: State<Boolean>,
    private val audioSessionId: MutableIntState,
    private val isPlaying: MutableState<Boolean>,
    private val bufferedTimeSec: MutableLongState,
    private val durationSec: MutableLongState,
    private val currentTimeSec: MutableLongState,
    private val isScrubbing: MutableState<Boolean>,
    private val lastSeekTimestampMs: MutableLongState,
    private val videoVolume: MutableFloatState,
    private val isMuted: MutableState<Boolean>
) : Player.Listener {
    override fun onAudioSessionIdChanged(newAudioSessionId: Int) {
        audioSessionId.intValue = newAudioSessionId
    }

    override fun onIsPlayingChanged(playing: Boolean) {
        isPlaying.value = playing
        // Only a switch to not playing with some position recorded saves progress; starting or
        // resuming playback just updates the flag.
        if (!playing && currentTimeSec.longValue > 0L) {
            currentAnimeState.value?.let { liveAnime ->
                // Persist with the title resolved for the preferred title language.
                val liveAnimePersist = liveAnime.copy(
                    title = liveAnime.displayTitle(savedSettings.value.titleLanguagePreference)
                )
                val duration = durationSec.longValue
                // Completion uses integer math on whole seconds: with duration 1440 and a
                // threshold of 90, the cutoff is 1440 * 90 / 100 = 1296, so a stop at 1296 s or
                // later counts as completed; a duration of 0 never counts as completed.
                val completedAtStop = duration > 0L && currentTimeSec.longValue >=
                    duration * savedSettings.value.markWatchedThresholdPercent / 100L
                scope.launch {
                    // The saved duration falls back to 1440 while durationSec is still 0, the same
                    // fallback saveWatchProgress in this package uses.
                    repository.saveWatchProgress(
                        liveAnimePersist, currentEpisodeState.value,
                        currentTimeSec.longValue, if (durationSec.longValue > 0L) durationSec.longValue else 1440L,
                        currentLanguage.value, isCompleted = completedAtStop
                    )
                }
            }
        }
    }

    override fun onPlaybackStateChanged(state: Int) {
        // Both flags are recomputed on every state, so at most one is true; ENDED counts as ready
        // and IDLE leaves both false.
        isBuffering.value = state == Player.STATE_BUFFERING
        isReady.value = state == Player.STATE_READY || state == Player.STATE_ENDED
    }

    override fun onPlayerError(error: PlaybackException) {
        // errorCodeName is the readable name of the PlaybackException error code, kept as the
        // error text.
        playbackError.value = error.errorCodeName
        // Request advancing to the next episode after a playback error
        pendingAdvance.value = true
    }

    override fun onTracksChanged(tracks: Tracks) {
        // Scan all audio groups and tracks to build clean, labeled audio track selectors
        val newAudioOptions = mutableListOf<AudioTrackOption>()
        tracks.groups.forEachIndexed { groupIdx, group ->
            if (group.type == C.TRACK_TYPE_AUDIO) {
                for (trackIdx in 0 until group.length) {
                    val format = group.getTrackFormat(trackIdx)
                    // A blank or missing language tag becomes und, so every option has a language
                    // for the label suffix and the dub check below.
                    val lang = format.language?.takeIf { it.isNotBlank() } ?: "und"
                    // A container label wins; otherwise the label comes from the language prefix,
                    // so en-US gives English Dub (en-US), jpn gives Japanese Original (jpn), and
                    // anything else is numbered by how many audio options are already in the list
                    // across all groups.
                    val rawLabel = format.label?.takeIf { it.isNotBlank() } ?: when {
                        lang.startsWith("en", ignoreCase = true) -> "English Dub ($lang)"
                        lang.startsWith("ja", ignoreCase = true) || lang.startsWith("jp", ignoreCase = true) -> "Japanese Original ($lang)"
                        else -> "Audio Track ${newAudioOptions.size + 1} ($lang)"
                    }
                    val combinedLabel = "$rawLabel $lang".lowercase()
                    // The dub test checks label and language together in lower case: a label
                    // Dubbed with language und still counts through the dub substring, while
                    // Japanese Original (ja) ja matches neither eng nor dub.
                    val isDub = combinedLabel.contains("eng") || combinedLabel.contains("dub") || lang.startsWith("en", ignoreCase = true)
                    val isSelected = group.isTrackSelected(trackIdx)
                    // Ids encode group and track position, for example exo_2_0 for the first track
                    // of the third group, so they match only while the Tracks layout stays the
                    // same.
                    val exoId = "exo_${groupIdx}_${trackIdx}"
                    // The player's current selection is recorded before any override below, so the
                    // id comparison there can skip re-selecting the same track.
                    if (isSelected) {
                        activeExoAudioTrackId.value = exoId
                    }
                    newAudioOptions.add(
                        AudioTrackOption(
                            id = exoId,
                            label = rawLabel,
                            language = lang,
                            isDub = isDub,
                            isSelected = isSelected,
                            groupIndex = groupIdx,
                            trackIndex = trackIdx
                        )
                    )
                }
            }
        }
        // The list is replaced whole, with an empty list when the new tracks contain no audio.
        exoAudioTracks.value = newAudioOptions

        // Apply the language track override for the current language preference.
        // A manual in-player audio pick takes precedence.
        if (newAudioOptions.isNotEmpty() && !userPickedExoAudioTrackState.value) {
            // Any language value other than dub, compared case-insensitively, is treated as a
            // preference for the original audio.
            val dubPreferred = currentLanguage.value.equals("dub", ignoreCase = true)
            // With dub preferred only a dub track is accepted, and nothing is overridden without
            // one; otherwise the first non-dub track is taken, else the first track of any kind.
            // Options [English dub, Japanese] give English for dub and Japanese for any other
            // language.
            val matchingAudio = newAudioOptions.find { it.isDub == dubPreferred }
                ?: if (!dubPreferred) newAudioOptions.firstOrNull() else null
            if (matchingAudio != null && matchingAudio.id != activeExoAudioTrackId.value) {
                // Programmatic override to the preferred language
                val targetAudioGroup = tracks.groups.getOrNull(matchingAudio.groupIndex)
                if (targetAudioGroup != null) {
                    // Audio overrides are cleared first so only one audio override exists; en or
                    // ja is also set as the preferred audio language.
                    player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                        .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                        .setOverrideForType(
                            TrackSelectionOverride(
                                targetAudioGroup.mediaTrackGroup,
                                matchingAudio.trackIndex
                            )
                        )
                        .setPreferredAudioLanguage(if (dubPreferred) "en" else "ja")
                        .build()
                    // Marking the chosen id active makes the next onTracksChanged for the same
                    // option skip this block.
                    activeExoAudioTrackId.value = matchingAudio.id
                }
            }
        }
    }

    override fun onEvents(playerRef: Player, events: Player.Events) {
        // Media3 reports an unknown duration as the negative C.TIME_UNSET, so dividing and
        // clamping keeps durationSec at 0 until the length is known.
        durationSec.longValue = (playerRef.duration / 1000L).coerceAtLeast(0L)
        bufferedTimeSec.longValue = (playerRef.bufferedPosition / 1000L).coerceAtLeast(0L)
        // Don't update the position while scrubbing or within 850ms of the most recent seek.
        val justSeeked = System.currentTimeMillis() - lastSeekTimestampMs.longValue <= 850L
        if (!isScrubbing.value && !justSeeked) {
            // Positions are truncated to whole seconds: 12999 ms becomes 12.
            currentTimeSec.longValue = (playerRef.currentPosition / 1000L).coerceAtLeast(0L)
        }
        videoVolume.floatValue = playerRef.volume
        // Muted is derived from volume alone, so any volume at or below zero reads as muted.
        isMuted.value = playerRef.volume <= 0f
    }
}
