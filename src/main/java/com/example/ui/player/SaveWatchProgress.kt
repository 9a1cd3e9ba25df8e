/*
 * Saves watch progress for one anime through the repository, reading the episode and language from
 * Compose state at call time and passing 1440 when the duration is zero or less.
 */
package com.example.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.example.data.model.Anime
import com.example.data.model.Episode
import com.example.data.repository.AnimeRepository

suspend fun saveWatchProgress(
    repository: AnimeRepository,
    anime: Anime,
    cur: Long,
    dur: Long,
    comp: Boolean,
    currentEpisodeState: State<Episode?>,
    currentLanguage: MutableState<String>
) {
    repository.saveWatchProgress(
        anime, currentEpisodeState.value,
        cur, if (dur > 0L) dur else 1440L, currentLanguage.value, isCompleted = comp
    )
}
