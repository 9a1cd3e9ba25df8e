/*
 * Records an episode as watched by saving its progress through the repository with the selected
 * audio track and a true flag, then shows a toast confirming it.
 */
package com.example.ui.details

import com.example.data.model.Anime
import com.example.data.model.Episode
import com.example.data.repository.AnimeRepository

internal suspend fun markEpisodeWatched(repository: AnimeRepository, anime: Anime, episode: Episode, context: android.content.Context, selectedAudioTrack: androidx.compose.runtime.MutableState<String>) {
    // The track is read once from Compose state before the suspending save, so the saved value is
    // the one selected when the call started.
    val audioTrack = selectedAudioTrack.value
    // Progress and duration are set equal so the episode counts as fully watched
    repository.saveWatchProgress(anime, episode, 1440L, 1440L, audioTrack, true)
    android.widget.Toast.makeText(context, "Episode ${episode.number} marked as watched", android.widget.Toast.LENGTH_SHORT).show()
}
