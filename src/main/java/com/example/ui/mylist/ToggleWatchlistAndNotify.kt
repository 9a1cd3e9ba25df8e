/*
 * Flips an anime's watchlist membership in the repository, passing the full Anime along, then
 * shows a confirming toast.
 */
package com.example.ui.mylist

import android.content.Context
import android.widget.Toast
import com.example.data.model.Anime
import com.example.data.repository.AnimeRepository

internal suspend fun toggleWatchlistAndNotify(repository: AnimeRepository, target: Anime, context: Context) {
    repository.toggleWatchlist(target.id, !target.isInWatchlist, target)
    // The message follows the pre-toggle flag, so false yields "Added".
    Toast.makeText(context, if (!target.isInWatchlist) "Added to Watchlist" else "Removed from Watchlist", Toast.LENGTH_SHORT).show()
}
