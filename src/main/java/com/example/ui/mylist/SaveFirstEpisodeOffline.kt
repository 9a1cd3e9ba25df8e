/*
 * Builds an Episode record for episode 1 of an anime, hands it to the repository's download list,
 * then confirms with a toast.
 */
package com.example.ui.mylist

import android.content.Context
import android.widget.Toast
import com.example.data.model.Anime
import com.example.data.model.Episode
import com.example.data.repository.AnimeRepository

internal suspend fun saveFirstEpisodeOffline(target: Anime, repository: AnimeRepository, context: Context) {
    // The episode id joins the anime id and 1, so anime 42 gives 42_1; the cover image is reused.
    val ep = Episode("${target.id}_1", target.id, 1, "Episode 1", target.coverImage)
    repository.addDownload(target, ep)
    Toast.makeText(context, "Saved Episode 1 for offline", Toast.LENGTH_SHORT).show()
}
