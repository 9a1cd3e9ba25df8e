/*
 * Queues episode 1 of an anime for offline use. It builds an Episode with id "<animeId>_1", number
 * 1 and the cover image as thumbnail, passes it with the anime to the repository, and shows a
 * toast only after that call returns.
 */
package com.example.ui.home

import android.content.Context
import android.widget.Toast
import com.example.data.model.Anime
import com.example.data.model.Episode
import com.example.data.repository.AnimeRepository

suspend fun saveFirstEpisodeOffline(
    target: Anime,
    repository: AnimeRepository,
    context: Context
) {
    val ep = Episode(
        id = "${target.id}_1",
        animeId = target.id,
        number = 1,
        title = "Episode 1",
        thumbnail = target.coverImage
    )
    repository.addDownload(target, ep)
    Toast.makeText(context, "Saved Episode 1 for offline", Toast.LENGTH_SHORT).show()
}
