/*
 * Adds one episode of an anime to the repository's downloads, then shows a short toast naming that
 * episode number as saved offline.
 */
package com.example.ui.details

import com.example.data.model.Anime
import com.example.data.model.Episode
import com.example.data.repository.AnimeRepository

internal suspend fun saveEpisodeOffline(repository: AnimeRepository, anime: Anime, episode: Episode, context: android.content.Context) {
    repository.addDownload(anime, episode)
    android.widget.Toast.makeText(context, "Saved Episode ${episode.number} for offline", android.widget.Toast.LENGTH_SHORT).show()
}
