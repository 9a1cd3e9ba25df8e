/*
 * Adds each listed episode to the repository's downloads one at a time, suspending on each call,
 * then shows a single toast with the list size.
 */
package com.example.ui.details

import com.example.data.model.Anime
import com.example.data.model.Episode
import com.example.data.repository.AnimeRepository

internal suspend fun queueDownloads(toDownload: List<Episode>, context: android.content.Context, repository: AnimeRepository, anime: Anime) {
    toDownload.forEach { episode ->
        repository.addDownload(anime, episode)
    }
    // An empty list adds nothing but still shows the toast, reading "Queued 0 episode(s)".
    android.widget.Toast.makeText(context, "Queued ${toDownload.size} episode(s) for background download", android.widget.Toast.LENGTH_SHORT).show()
}
