/*
 * Suspending action that builds an episode 1 record for the captured anime itself, hands it to the
 * repository as a download, and then confirms with a toast.
 */
package com.example.ui.schedule

import android.content.Context
import android.widget.Toast

import com.example.data.model.Anime
import com.example.data.model.Episode
import com.example.data.repository.AnimeRepository

class DownloadEpisodeAction(
    private val target: Anime,
    private val repository: AnimeRepository,
    private val context: Context
) : suspend () -> Unit {
    override suspend fun invoke() {
        // The id is the anime id followed by "_1"; for example, anime "42" yields "42_1".
        val ep = Episode("${target.id}_1", target.id, 1, "Episode 1", target.coverImage)
        repository.addDownload(target, ep)
        Toast.makeText(context, "Saved Episode 1 for offline", Toast.LENGTH_SHORT).show()
    }
}
