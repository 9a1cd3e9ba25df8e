/*
 * Flips watchlist membership by sending the negation of the current flag, plus the full anime. The
 * toast follows the old flag, so an unlisted anime shows "Added".
 */
package com.example.ui.home

import android.content.Context
import android.widget.Toast
import com.example.data.model.Anime
import com.example.data.repository.AnimeRepository

suspend fun toggleWatchlistFromHome(
    repository: AnimeRepository,
    target: Anime,
    context: Context
) {
    repository.toggleWatchlist(target.id, !target.isInWatchlist, target)
    Toast.makeText(context, if (!target.isInWatchlist) "Added to Watchlist" else "Removed from Watchlist", Toast.LENGTH_SHORT).show()
}
