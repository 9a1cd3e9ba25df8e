/*
 * A no-argument action bound to one episode. It hands the shared player state holders and that
 * episode's number to playEpisode. The isCurrent flag is fixed when the action is built, so each
 * episode gets its own instance.
 */
package com.example.ui.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.data.model.Episode

internal class EpisodePlayAction(
    private val isCurrent: Boolean,
    private val ep: Episode,
    private val episodes: State<List<Episode>>,
    private val currentEpNumber: MutableIntState,
    private val localPath: MutableState<String?>,
    private val localSubtitlePath: MutableState<String?>,
    private val currentTimeSec: MutableLongState,
    private val durationSec: MutableLongState,
    private val isReady: MutableState<Boolean>,
    private val autoNextCancelled: MutableState<Boolean>,
    private val introSkippedForEp: MutableState<Boolean>,
    private val outroSkippedForEp: MutableState<Boolean>,
    private val showAutoNextBanner: MutableState<Boolean>,
    private val showEpisodeSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Invoking the action for the episode already playing does nothing, so none of the shared
        // state is touched.
        if (!isCurrent) {
            playEpisode(episodes, currentEpNumber, localPath, localSubtitlePath, currentTimeSec, durationSec, isReady, autoNextCancelled, introSkippedForEp, outroSkippedForEp, showAutoNextBanner, showEpisodeSheet, ep.number)
        }
    }
}
