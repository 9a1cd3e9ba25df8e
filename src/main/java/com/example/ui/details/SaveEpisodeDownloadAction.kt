/*
 * Adds one episode to the repository's downloads and confirms with a toast, making the same
 * repository call as saveEpisodeOffline but with different message wording.
 */
package com.example.ui.details

import com.example.data.model.Anime
import com.example.data.model.Episode
import com.example.data.repository.AnimeRepository

internal suspend fun saveEpisodeDownload(repository: AnimeRepository, anime: Anime, episode: Episode, context: android.content.Context) {
    repository.addDownload(anime, episode)
    android.widget.Toast.makeText(context, "Episode ${episode.number} saved to offline downloads", android.widget.Toast.LENGTH_SHORT).show()
}
